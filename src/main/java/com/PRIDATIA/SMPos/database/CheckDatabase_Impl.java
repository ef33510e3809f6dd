/*
 * Creates, checks and opens the SQLite file behind CheckDatabase, and hands out its one DAO. On
 * first open the delegate creates checkTable and stores an identity hash in room_master_table. On
 * later opens Room compares that hash with IDENTITY_HASH, and onValidateSchema compares the live
 * table with the expected columns. The delegate's callbacks set mDatabase and start the
 * InvalidationTracker, which watches checkTable alone, before any registered RoomDatabase.Callback
 * runs. getCheckDao builds a single CheckDaoImpl on first use and shares it between threads.
 */
package com.PRIDATIA.SMPos.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.CheckDao;
import dao.CheckDaoImpl;

/**
 * The implementation Room's databaseBuilder loads by name (CheckDatabase + "_Impl"), written the
 * way room-compiler writes it: it creates and checks the checkTable schema that CheckDaoImpl's SQL
 * uses and hands out the tree's own CheckDaoImpl.
 */
public final class CheckDatabase_Impl extends CheckDatabase {
    private static final String CREATE_CHECK_TABLE = "CREATE TABLE IF NOT EXISTS `checkTable` ("
            + "`checkId` TEXT NOT NULL, `RRN` TEXT, `fiscalNumber` TEXT, `checkDate` INTEGER NOT NULL, "
            + "`printerNum` INTEGER NOT NULL, `checkType` INTEGER NOT NULL, `checkSum` INTEGER NOT NULL, "
            + "`protocolId` INTEGER NOT NULL, `comments` TEXT, `strings` TEXT, `isMainCheck` INTEGER NOT NULL, "
            + "PRIMARY KEY(`checkId`))";

    /**
     * The hash comes from the text of the CREATE statement, so any edit to that text, even a
     * space, changes it. A database written with the old text then no longer matches on open, and
     * Room validates or migrates it.
     */
    private static final String IDENTITY_HASH = Integer.toHexString(CREATE_CHECK_TABLE.hashCode());

    /**
     * Volatile because getCheckDao reads this without the lock, and another thread must then see a
     * fully built DAO.
     */
    private volatile CheckDao _checkDao;

    public CheckDatabase_Impl() {
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // Delegate(1) is the schema version. The hash is passed both as the identity hash and as
        // the legacy hash that Room compares with the stored one.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // The data table comes first, then the master table. The master row is written
                // last, so the hash is stored only after the schema exists.
                db.execSQL(CREATE_CHECK_TABLE);
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps a single row, so running this again on
                // an existing file overwrites the hash instead of adding a row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {IDENTITY_HASH});
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // This runs on a destructive migration. The table goes first, then each callback
                // hears of it through onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `checkTable`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // mDatabase must be set and the invalidation tracker started before the callbacks
                // run, so that a callback's queries and observers work on the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // The Column arguments are name, SQL type, NOT NULL, primary-key position and
                // default. Only checkId has position 1; every other column has 0.
                final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(11);
                _columns.put("checkId", new TableInfo.Column("checkId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("RRN", new TableInfo.Column("RRN", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("fiscalNumber", new TableInfo.Column("fiscalNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("checkDate", new TableInfo.Column("checkDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("printerNum", new TableInfo.Column("printerNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("checkType", new TableInfo.Column("checkType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("checkSum", new TableInfo.Column("checkSum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("protocolId", new TableInfo.Column("protocolId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("comments", new TableInfo.Column("comments", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("strings", new TableInfo.Column("strings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("isMainCheck", new TableInfo.Column("isMainCheck", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(0);
                final TableInfo _info = new TableInfo("checkTable", _columns, _foreignKeys, _indices);
                final TableInfo _existing = TableInfo.read(db, "checkTable");
                // TableInfo.equals compares columns, foreign keys and indices. For example, a file
                // whose checkTable lacks the RRN column reads back with 10 columns instead of 11,
                // so it fails here and Room rejects the open with this Expected/Found text.
                if (!_info.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "checkTable(com.PRIDATIA.SMPos.database.model.Check).\n"
                            + " Expected:\n" + _info + "\n"
                            + " Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        // The file name comes from the builder's config, and the open callback above drives
        // create, upgrade and open.
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow or view tables, so observers are told only of writes to checkTable.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "checkTable");
    }

    @Override
    public void clearAllTables() {
        // This throws on the main thread, since the DELETE and the VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `checkTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and the VACUUM sit in finally, so they run even if the DELETE fails.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped while an outer transaction is
            // still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks at build time that each converter listed for CheckDao was supplied to the
        // builder. This matters because Check.Converters is a provided converter.
        _typeConvertersMap.put(CheckDao.class, CheckDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public CheckDao getCheckDao() {
        // Double-checked locking: the fast path skips the monitor once the DAO exists, and the
        // second null check inside the lock stops two threads from each building one.
        if (_checkDao != null) {
            return _checkDao;
        }
        synchronized (this) {
            if (_checkDao == null) {
                _checkDao = new CheckDaoImpl(this);
            }
            return _checkDao;
        }
    }
}
