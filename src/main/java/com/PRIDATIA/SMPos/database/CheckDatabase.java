package com.PRIDATIA.SMPos.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.PRIDATIA.SMPos.database.model.Check;

import dao.CheckDao;

/**
 * The database of printed checks ("checkDB", one table checkTable). Built in AppContext with
 * Room.databaseBuilder, which loads {@link CheckDatabase_Impl} by name.
 */
@Database(entities = {Check.class}, version = 1, exportSchema = false)
public abstract class CheckDatabase extends RoomDatabase {
    public abstract CheckDao getCheckDao();
}
