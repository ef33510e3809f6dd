/*
 * Stores Check objects in checkTable and reads them back through a Room database. It can read by
 * checkId, by protocolId for rows whose checkType is 4, and by protocolId with an exact checkDate,
 * and it writes one row at a time inside a transaction. Every read binds its parameters to a
 * pooled RoomSQLiteQuery, resolves the column indexes once, and then copies each row field by
 * field into a new Check. The cursor and the query are released in a finally block. The comments
 * and strings fields are stored as text through one Check.Converters instance, which is fetched
 * lazily from the database and shared by the insert path and all reads.
 */
package dao;

import android.database.Cursor;

import com.PRIDATIA.SMPos.database.model.Check;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CheckDaoImpl implements CheckDao {
    /**
     * Every query, transaction and type-converter lookup in this class goes through this database.
     */
    private final RoomDatabase database;

    /**
     * Built once in the constructor and reused for every insert, so the INSERT statement is not
     * rebuilt for each call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCheck;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCheck;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Starts as null and is filled on first use by get__check_Converters(), so read it only
     * through that method.
     */
    private Check.Converters __check_Converters;

    /**
     * Only the adapters and statements are built here and nothing touches the database yet, so
     * constructing the object is cheap.
     */
    public CheckDaoImpl(RoomDatabase database) {
        this.database = database;
        this.__insertionAdapterOfCheck = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation fail this statement and throw, instead of
                // replacing or ignoring the row. The eleven placeholders are bound by position, so
                // their order must match the column list exactly.
                return "INSERT OR ABORT INTO `checkTable` (`checkId`,`RRN`,`fiscalNumber`,`checkDate`,`printerNum`,`checkType`,`checkSum`,`protocolId`,`comments`,`strings`,`isMainCheck`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                // Room calls this untyped overload; it casts to Check and passes the value to the
                // typed overload below.
                bind(statement, (Check) value);
            }

            public void bind(SupportSQLiteStatement statement, Check value) {
                // Each nullable text column gets an explicit bindNull, because bindString cannot
                // take a null value.
                if (value.checkId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.checkId);
                }
                if (value.rrn == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.rrn);
                }
                if (value.fiscalNumber == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.fiscalNumber);
                }
                statement.bindLong(4, value.checkDate);
                statement.bindLong(5, value.printerNum);
                // checkType is a byte that widens to a long when bound, so a negative byte is
                // stored as a negative number.
                statement.bindLong(6, value.checkType);
                statement.bindLong(7, value.checkSum);
                statement.bindLong(8, value.protocolId);
                final String _tmp;
                // The converter turns the comments field into a single string. A null result is
                // stored as SQL NULL.
                _tmp = get__check_Converters().commentsToString(value.comments);
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = get__check_Converters().stringsToString(value.strings);
                if (_tmp_1 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, _tmp_1);
                }
                final int _tmp_2;
                // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
                _tmp_2 = value.isMainCheck ? 1 : 0;
                statement.bindLong(11, _tmp_2);
            }
        };
        this.__deletionAdapterOfCheck = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `checkTable` WHERE ";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                // The query above has no placeholders, so there is nothing to bind.
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM checkTable";
                return _query;
            }
        };
    }

    // Lazily obtains the type converter instance registered with the database.
    private synchronized Check.Converters get__check_Converters() {
        // The method is synchronized, so threads that bind or read at the same time see a single
        // converter instance. The first call asks the database for it, and later calls return the
        // cached value.
        if (__check_Converters == null) {
            __check_Converters = database.getTypeConverter(Check.Converters.class);
        }
        return __check_Converters;
    }

    /**
     * Lists the converter classes that get__check_Converters() asks the database for.
     */
    public static List getRequiredConverters() {
        return Arrays.asList(Check.Converters.class);
    }

    @Override
    public Check findById(String checkId) {
        // A null checkId is bound as NULL. Because `checkId = NULL` is never true in SQL, a null
        // argument always returns null. LIMIT 1 stops the scan at the first match.
        final String _sql = "SELECT * FROM checkTable WHERE checkId = ? LIMIT 1";
        // The query object comes from a shared pool and is sized for one argument. It must be
        // returned to the pool with release(), which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (checkId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, checkId);
        }
        // Room throws here if the call is made inside a suspending transaction, which this
        // blocking read cannot join.
        database.assertNotSuspendingTransaction();
        // The false argument asks for the live cursor rather than a copied one, and null means the
        // query cannot be cancelled.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Each column index is looked up once before any row is read. If a column name is
            // missing from the result, the method throws instead of reading the wrong column.
            final int _cursorIndexOfCheckId = CursorUtil.getColumnIndexOrThrow(_cursor, "checkId");
            final int _cursorIndexOfRrn = CursorUtil.getColumnIndexOrThrow(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = CursorUtil.getColumnIndexOrThrow(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolId");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfStrings = CursorUtil.getColumnIndexOrThrow(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "isMainCheck");
            final Check _result;
            // When no row matches, moveToFirst() returns false and the method returns null instead
            // of an empty Check.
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
                // The value is read as a short and narrowed to a byte, so anything outside
                // -128..127 wraps. For example, a stored 300 becomes 44.
                _result.checkType = (byte) _cursor.getShort(_cursorIndexOfCheckType);
                _result.checkSum = _cursor.getLong(_cursorIndexOfCheckSum);
                _result.protocolId = _cursor.getInt(_cursorIndexOfProtocolId);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfComments)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfComments);
                }
                // The converter receives null when the column is NULL; what it returns for null is
                // up to Check.Converters.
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
                // Any nonzero value reads as true, so a stored 2 becomes true, just as 1 does.
                _result.isMainCheck = _tmp_2 != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released, and both run on every path,
            // including when an index lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List findByProtocolId(int protocolId) {
        // Only rows whose checkType equals 4 are returned, and the type filter is fixed in the SQL
        // rather than passed in. With no ORDER BY, the list order is whatever SQLite returns.
        final String _sql = "SELECT * FROM checkTable WHERE protocolId = ? AND checkType = 4";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, protocolId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfCheckId = CursorUtil.getColumnIndexOrThrow(_cursor, "checkId");
            final int _cursorIndexOfRrn = CursorUtil.getColumnIndexOrThrow(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = CursorUtil.getColumnIndexOrThrow(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolId");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfStrings = CursorUtil.getColumnIndexOrThrow(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "isMainCheck");
            // The list is presized to the cursor's row count, and an empty result gives an empty
            // list, never null.
            final List _result = new ArrayList(_cursor.getCount());
            // moveToNext() moves the cursor from before the first row onto each row in turn, so
            // the loop covers every row, including the first.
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
                // The same byte narrowing as in findById applies, so a stored 300 becomes 44.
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
            _statement.release();
        }
    }

    @Override
    public List findByProtocolIdAndDate(int protocolId, long checkDate) {
        // The match on checkDate is exact, down to the stored long value. LIMIT 2 caps the list at
        // two checks, and with no ORDER BY it is not fixed which two are returned when more match.
        final String _sql = "SELECT * FROM checkTable WHERE protocolId = ? AND checkDate = ? LIMIT 2";
        // Two placeholders need two argument slots. Slot 1 takes protocolId and slot 2 takes
        // checkDate, in the order they appear in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, protocolId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, checkDate);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfCheckId = CursorUtil.getColumnIndexOrThrow(_cursor, "checkId");
            final int _cursorIndexOfRrn = CursorUtil.getColumnIndexOrThrow(_cursor, "RRN");
            final int _cursorIndexOfFiscalNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalNumber");
            final int _cursorIndexOfCheckDate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkDate");
            final int _cursorIndexOfPrinterNum = CursorUtil.getColumnIndexOrThrow(_cursor, "printerNum");
            final int _cursorIndexOfCheckType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkType");
            final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
            final int _cursorIndexOfProtocolId = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolId");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfStrings = CursorUtil.getColumnIndexOrThrow(_cursor, "strings");
            final int _cursorIndexOfIsMainCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "isMainCheck");
            // The list holds zero, one or two items, because of the LIMIT in the query.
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
                // The comments and strings fields each pass through their own converter method, so
                // the two columns can use different text formats.
                _item.strings = get__check_Converters().stringsFromString(_tmp_1);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsMainCheck);
                _item.isMainCheck = _tmp_2 != 0;
                _result.add(_item);
            }
            // An empty list is returned when nothing matches; the caller must check the size
            // rather than test for null.
            return  _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(Check check) {
        // The insertion runs inside try/finally. setTransactionSuccessful() is reached only if the
        // adapter did not throw, while endTransaction() runs on every path, including a duplicate-key
        // abort.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The adapter binds the eleven columns through the typed bind() above, runs the INSERT
            // OR ABORT statement, and then resets the statement so it can be used again.
            __insertionAdapterOfCheck.insert(check);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
