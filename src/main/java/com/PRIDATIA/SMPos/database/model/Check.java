package com.PRIDATIA.SMPos.database.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.ProvidedTypeConverter;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A printed check kept for copies: one row of checkTable (see dao.CheckDaoImpl for the SQL). The
 * printed lines (strings) and the comments are stored as one text column each, a JSON array of
 * strings produced by {@link Converters}.
 */
@Entity(tableName = "checkTable")
@TypeConverters(Check.Converters.class)
public class Check {
    /** The check number the fiscal printer gave (the first field of the check's QR line). */
    @PrimaryKey
    public String checkId = "";
    /** The payment terminal's reference of the card payment, or null. */
    @ColumnInfo(name = "RRN")
    public String rrn;
    public String fiscalNumber;
    /** Millis of the record that began the check in the protocol. */
    public long checkDate;
    /** 0 for the first printer, 1 for the second. */
    public int printerNum;
    public byte checkType;
    public long checkSum;
    /** The protocol (shift) the check belongs to: CacheSyncer.protocolId. */
    public int protocolId;
    public List<String> comments = new ArrayList<String>();
    /** The printed lines. */
    public List<String> strings = new ArrayList<String>();
    /** True for the part printed by the first printer. */
    public boolean isMainCheck;

    public Check() {
    }

    /** Turns the string lists into a JSON array text and back; null stays null. */
    @ProvidedTypeConverter
    public static class Converters {
        @TypeConverter
        public String commentsToString(List<String> list) {
            return toText(list);
        }

        @TypeConverter
        public List<String> commentsFromString(String text) {
            return fromText(text);
        }

        @TypeConverter
        public String stringsToString(List<String> list) {
            return toText(list);
        }

        @TypeConverter
        public List<String> stringsFromString(String text) {
            return fromText(text);
        }

        private static String toText(List<String> list) {
            if (list == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String s : list) {
                array.put(s);
            }
            return array.toString();
        }

        private static List<String> fromText(String text) {
            if (text == null) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(text);
                List<String> list = new ArrayList<String>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                return list;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
