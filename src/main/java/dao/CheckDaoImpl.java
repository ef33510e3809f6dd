package dao;

import android.database.Cursor;

import com.PRIDATIA.SMPos.database.model.Check;

import g.h_2;
import g.i_2;
import g.t_2;
import g.w_2;
import g.z_2;

import i.a_2;
import i.b_2;

import j.q_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps Check objects to checkTable rows and back. All three readers and the insert binding convert
 * columns the same way, so a schema change must be made in all four places.
 */
public final class CheckDaoImpl implements CheckDao {
    private final t_2 database;

    private final i_2 __insertionAdapterOfCheck;

    private final h_2 __deletionAdapterOfCheck;

    private final z_2 __preparedStmtOfDeleteAll;

    private Check.Converters __check_Converters;

    public CheckDaoImpl(t_2 database) {
        this.database = database;
        this.__insertionAdapterOfCheck = new i_2(database) {
            @Override
            public String e() {
                // Placeholders 1 to 11 follow this column list, and bind below must use the same
                // numbering. OR ABORT makes a duplicate key fail the insert instead of replacing
                // the existing row.
                return "INSERT OR ABORT INTO `checkTable` (`checkId`,`RRN`,`fiscalNumber`,`checkDate`,`printerNum`,`checkType`,`checkSum`,`protocolId`,`comments`,`strings`,`isMainCheck`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void i(q_2 statement, Object value) {
                bind(statement, (Check) value);
            }

            public void bind(q_2 statement, Check value) {
                // A null text field takes a separate call instead of being bound as text.
                if (value.checkId == null) {
                    statement.K(1);
                } else {
                    statement.r(1, value.checkId);
                }
                if (value.rrn == null) {
                    statement.K(2);
                } else {
                    statement.r(2, value.rrn);
                }
                if (value.fiscalNumber == null) {
                    statement.K(3);
                } else {
                    statement.r(3, value.fiscalNumber);
                }
                statement.v(4, value.checkDate);
                statement.v(5, value.printerNum);
                statement.v(6, value.checkType);
                statement.v(7, value.checkSum);
                statement.v(8, value.protocolId);
                final String _tmp;
                // comments and strings are each stored as one text column produced by the
                // converter. A null result from the converter is written as a null column.
                _tmp = get__check_Converters().commentsToString(value.comments);
                if (_tmp == null) {
                    statement.K(9);
                } else {
                    statement.r(9, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = get__check_Converters().stringsToString(value.strings);
                if (_tmp_1 == null) {
                    statement.K(10);
                } else {
                    statement.r(10, _tmp_1);
                }
                final int _tmp_2;
                // The boolean is stored as 1 or 0. Readers treat any nonzero value as true.
                _tmp_2 = value.isMainCheck ? 1 : 0;
                statement.v(11, _tmp_2);
            }
        };
        this.__deletionAdapterOfCheck = new h_2(database) {
            @Override
            public String e() {
                return "DELETE FROM `checkTable` WHERE ";
            }
        };
        this.__preparedStmtOfDeleteAll = new z_2(database) {
            @Override
            public String e() {
                final String _query = "DELETE FROM checkTable";
                return _query;
            }
        };
    }

    // Lazily obtains the type converter instance registered with the database.
    private synchronized Check.Converters get__check_Converters() {
        // Because the method is synchronized, concurrent readers and the insert path share one
        // cached converter instance.
        if (__check_Converters == null) {
            __check_Converters = (Check.Converters) database.q(Check.Converters.class);
        }
        return __check_Converters;
    }

    /**
     * Lists the converter class that this DAO fetches from the database at run time.
     */
    public static List getRequiredConverters() {
        return Arrays.asList(Check.Converters.class);
    }

    @Override
    public Check findById(String checkId) {
        // Returns the first matching row, or null when none matches. A null checkId never matches,
        // because SQL equality with NULL is never true.
        final String _sql = "SELECT * FROM checkTable WHERE checkId = ? LIMIT 1";
        final w_2 _statement = w_2.t(_sql, 1);
        int _argIndex = 1;
        if (checkId == null) {
            _statement.K(_argIndex);
        } else {
            _statement.r(_argIndex, checkId);
        }
        database.d();
        final Cursor _cursor = b_2.b(database, _statement, false, null);
        try {
            // Column positions are looked up by name once per query, so the column order produced
            // by SELECT * does not matter.
            final int _cursorIndexOfCheckId = a_2.e(_cursor, "checkId");
            final int _cursorIndexOfRrn = a_2.e(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = a_2.e(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = a_2.e(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = a_2.e(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = a_2.e(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = a_2.e(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = a_2.e(_cursor, "protocolId");
            final int _cursorIndexOfComments = a_2.e(_cursor, "comments");
            final int _cursorIndexOfStrings = a_2.e(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = a_2.e(_cursor, "isMainCheck");
            final Check _result;
            if(_cursor.moveToFirst()) {
                _result = new Check();
                if (_cursor.isNull(_cursorIndexOfCheckId)) {
                    _result.checkId = null;
                } else {
                    _result.checkId = _cursor.getString(_cursorIndexOfCheckId);
                }
                if (_cursor.isNull(_cursorIndexOfRrn)) {
                    _result.rrn = null;
                } else {
                    _result.rrn = _cursor.getString(_cursorIndexOfRrn);
                }
                if (_cursor.isNull(_cursorIndexOfFiscalNumber)) {
                    _result.fiscalNumber = null;
                } else {
                    _result.fiscalNumber = _cursor.getString(_cursorIndexOfFiscalNumber);
                }
                _result.checkDate = _cursor.getLong(_cursorIndexOfCheckDate);
                _result.printerNum = _cursor.getInt(_cursorIndexOfPrinterNum);
                // checkType is read as a short and narrowed to byte. A stored value outside
                // -128..127 wraps, so 300 reads back as 44.
                _result.checkType = (byte) _cursor.getShort(_cursorIndexOfCheckType);
                _result.checkSum = _cursor.getLong(_cursorIndexOfCheckSum);
                _result.protocolId = _cursor.getInt(_cursorIndexOfProtocolId);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfComments)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfComments);
                }
                // A null column reaches the converter as null, so the converter decides what an
                // absent value becomes.
                _result.comments = get__check_Converters().commentsFromString(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfStrings)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfStrings);
                }
                _result.strings = get__check_Converters().stringsFromString(_tmp_1);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsMainCheck);
                _result.isMainCheck = _tmp_2 != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.i0();
        }
    }

    @Override
    public List findByProtocolId(int protocolId) {
        // Returns only rows with checkType 4. Other rows with the same protocolId are skipped. No
        // match gives an empty list, not null.
        final String _sql = "SELECT * FROM checkTable WHERE protocolId = ? AND checkType = 4";
        final w_2 _statement = w_2.t(_sql, 1);
        int _argIndex = 1;
        _statement.v(_argIndex, protocolId);
        database.d();
        final Cursor _cursor = b_2.b(database, _statement, false, null);
        try {
            final int _cursorIndexOfCheckId = a_2.e(_cursor, "checkId");
            final int _cursorIndexOfRrn = a_2.e(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = a_2.e(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = a_2.e(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = a_2.e(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = a_2.e(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = a_2.e(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = a_2.e(_cursor, "protocolId");
            final int _cursorIndexOfComments = a_2.e(_cursor, "comments");
            final int _cursorIndexOfStrings = a_2.e(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = a_2.e(_cursor, "isMainCheck");
            final List _result = new ArrayList(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Check _item;
                _item = new Check();
                if (_cursor.isNull(_cursorIndexOfCheckId)) {
                    _item.checkId = null;
                } else {
                    _item.checkId = _cursor.getString(_cursorIndexOfCheckId);
                }
                if (_cursor.isNull(_cursorIndexOfRrn)) {
                    _item.rrn = null;
                } else {
                    _item.rrn = _cursor.getString(_cursorIndexOfRrn);
                }
                if (_cursor.isNull(_cursorIndexOfFiscalNumber)) {
                    _item.fiscalNumber = null;
                } else {
                    _item.fiscalNumber = _cursor.getString(_cursorIndexOfFiscalNumber);
                }
                _item.checkDate = _cursor.getLong(_cursorIndexOfCheckDate);
                _item.printerNum = _cursor.getInt(_cursorIndexOfPrinterNum);
                _item.checkType = (byte) _cursor.getShort(_cursorIndexOfCheckType);
                _item.checkSum = _cursor.getLong(_cursorIndexOfCheckSum);
                _item.protocolId = _cursor.getInt(_cursorIndexOfProtocolId);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfComments)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfComments);
                }
                _item.comments = get__check_Converters().commentsFromString(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfStrings)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfStrings);
                }
                _item.strings = get__check_Converters().stringsFromString(_tmp_1);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsMainCheck);
                _item.isMainCheck = _tmp_2 != 0;
                _result.add(_item);
            }
            return  _result;
        } finally {
            _cursor.close();
            _statement.i0();
        }
    }

    @Override
    public List findByProtocolIdAndDate(int protocolId, long checkDate) {
        // LIMIT 2 caps the result at two rows. A list of size 2 shows that the protocolId and date
        // pair matches more than one row, without reading every match.
        final String _sql = "SELECT * FROM checkTable WHERE protocolId = ? AND checkDate = ? LIMIT 2";
        final w_2 _statement = w_2.t(_sql, 2);
        int _argIndex = 1;
        _statement.v(_argIndex, protocolId);
        // Index 2 must stay bound to the second placeholder, checkDate. Swapping the indices would
        // compare protocolId against dates.
        _argIndex = 2;
        _statement.v(_argIndex, checkDate);
        database.d();
        final Cursor _cursor = b_2.b(database, _statement, false, null);
        try {
            final int _cursorIndexOfCheckId = a_2.e(_cursor, "checkId");
            final int _cursorIndexOfRrn = a_2.e(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = a_2.e(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = a_2.e(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = a_2.e(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = a_2.e(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = a_2.e(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = a_2.e(_cursor, "protocolId");
            final int _cursorIndexOfComments = a_2.e(_cursor, "comments");
            final int _cursorIndexOfStrings = a_2.e(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = a_2.e(_cursor, "isMainCheck");
            final List _result = new ArrayList(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Check _item;
                _item = new Check();
                if (_cursor.isNull(_cursorIndexOfCheckId)) {
                    _item.checkId = null;
                } else {
                    _item.checkId = _cursor.getString(_cursorIndexOfCheckId);
                }
                if (_cursor.isNull(_cursorIndexOfRrn)) {
                    _item.rrn = null;
                } else {
                    _item.rrn = _cursor.getString(_cursorIndexOfRrn);
                }
                if (_cursor.isNull(_cursorIndexOfFiscalNumber)) {
                    _item.fiscalNumber = null;
                } else {
                    _item.fiscalNumber = _cursor.getString(_cursorIndexOfFiscalNumber);
                }
                _item.checkDate = _cursor.getLong(_cursorIndexOfCheckDate);
                _item.printerNum = _cursor.getInt(_cursorIndexOfPrinterNum);
                _item.checkType = (byte) _cursor.getShort(_cursorIndexOfCheckType);
                _item.checkSum = _cursor.getLong(_cursorIndexOfCheckSum);
                _item.protocolId = _cursor.getInt(_cursorIndexOfProtocolId);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfComments)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfComments);
                }
                _item.comments = get__check_Converters().commentsFromString(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfStrings)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfStrings);
                }
                _item.strings = get__check_Converters().stringsFromString(_tmp_1);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsMainCheck);
                _item.isMainCheck = _tmp_2 != 0;
                _result.add(_item);
            }
            return  _result;
        } finally {
            _cursor.close();
            _statement.i0();
        }
    }

    @Override
    public void insert(Check check) {
        // The insertion runs inside try/finally. A() is reached only if the adapter did not throw,
        // while i() runs on every path, including a duplicate-key abort.
        database.d();
        database.e();
        try {
            __insertionAdapterOfCheck.j(check);
            database.A();
        } finally {
            database.i();
        }
    }
}
