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
                + COLUMN_MODEL_NUMBER + " TEXT)");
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
