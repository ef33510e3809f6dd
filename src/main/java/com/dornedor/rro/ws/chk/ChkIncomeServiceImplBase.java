package com.dornedor.rro.ws.chk;

abstract class ChkIncomeServiceImplBase implements io.grpc.stub.b_2.a_2 {
}
