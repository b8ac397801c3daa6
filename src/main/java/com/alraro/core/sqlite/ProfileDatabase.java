package com.alraro.core.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * SQLite store of the IdTech auto-config profile. It holds one profile: storing a new one replaces
 * the older one.
 */
public class ProfileDatabase {

    private static final String DATABASE_NAME = "unimag_profile.db";
    private static final String TABLE_PROFILE = "profile";

    private static final String COLUMN_MODEL_NUMBER = "model_number";
    private static final String COLUMN_FREQUENCE_INPUT = "frequence_input";
    private static final String COLUMN_FREQUENCE_OUTPUT = "frequence_output";
    private static final String COLUMN_BAUD_RATE = "baud_rate";
    private static final String COLUMN_HIGH_THRESHOLD = "high_threshold";
    private static final String COLUMN_LOW_THRESHOLD = "low_threshold";
    private static final String COLUMN_POWERUP_WHEN_SWIPE = "powerup_when_swipe";

    private final Context context;
    private SQLiteDatabase database;
    private StructConfigParameters profile;

    public ProfileDatabase(Context context) {
        this.context = context;
    }

    /** Opens the database file in the app's private storage, creating the table on first use. */
    public void initializeDB() {
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROFILE + " ("
                + COLUMN_MODEL_NUMBER + " TEXT, "
                + COLUMN_FREQUENCE_INPUT + " INTEGER, "
                + COLUMN_FREQUENCE_OUTPUT + " INTEGER, "
                + COLUMN_BAUD_RATE + " INTEGER, "
                + COLUMN_HIGH_THRESHOLD + " INTEGER, "
                + COLUMN_LOW_THRESHOLD + " INTEGER, "
                + COLUMN_POWERUP_WHEN_SWIPE + " INTEGER)");
    }

    /** True once a profile is stored. */
    public boolean getIsUseAutoConfigProfile() {
        return DatabaseUtils.queryNumEntries(database, TABLE_PROFILE) > 0;
    }

    /** Loads the stored profile into this object; false when none is stored. */
    public boolean updateProfileFromDB() {
        Cursor cursor = database.query(TABLE_PROFILE, null, null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst())
                return false;

            StructConfigParameters storedProfile = new StructConfigParameters();
            storedProfile.setModelNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MODEL_NUMBER)));
            storedProfile.setFrequenceInput(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FREQUENCE_INPUT)));
            storedProfile.setFrequenceOutput(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FREQUENCE_OUTPUT)));
            storedProfile.setBaudRate(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BAUD_RATE)));
            storedProfile.setHighThreshold(cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_HIGH_THRESHOLD)));
            storedProfile.setLowThreshold(cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_LOW_THRESHOLD)));
            storedProfile.setPowerupWhenSwipe((byte) cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_POWERUP_WHEN_SWIPE)));
            profile = storedProfile;
            return true;
        } finally {
            cursor.close();
        }
    }

    public StructConfigParameters getProfile() {
        return profile;
    }

    public void setProfile(StructConfigParameters profile) {
        this.profile = profile;
    }

    /** Stores the current profile in place of any older one. */
    public void insertResultIntoDB() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MODEL_NUMBER, profile.getModelNumber());
        values.put(COLUMN_FREQUENCE_INPUT, profile.getFrequenceInput());
        values.put(COLUMN_FREQUENCE_OUTPUT, profile.getFrequenceOutput());
        values.put(COLUMN_BAUD_RATE, profile.getBaudRate());
        values.put(COLUMN_HIGH_THRESHOLD, profile.getHighThreshold());
        values.put(COLUMN_LOW_THRESHOLD, profile.getLowThreshold());
        values.put(COLUMN_POWERUP_WHEN_SWIPE, profile.getPowerupWhenSwipe());

        database.beginTransaction();
        try {
            database.delete(TABLE_PROFILE, null, null);
            database.insertOrThrow(TABLE_PROFILE, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void closeDB() {
        database.close();
    }
}
