/*
 * Declares a package-private abstract type that adds nothing to StubFactory.
 */
package com.dornedor.rro.ws.chk;

abstract class ChkIncomeServiceImplBase implements io.grpc.stub.AbstractStub.StubFactory {
}
