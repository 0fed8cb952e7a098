package com.taltalia.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The food-and-sport catalogue. Its file, foodSportDb/FoodSportDb.db under the app's external
 * files directory, is an SQL script (tables food, workout_type, workout; the version as
 * PRAGMA user_version). The app ships version 1 as the asset foodsport.sql, copied there on
 * first start; a newer script downloaded to the same file replaces it. The script is run into
 * an in-memory database when the catalogue is opened.
 */
public class FoodSportDbHelper {
    /** The newest version the server offers. */
    public static int latestVersion = 0;
    private static int localVersion = 0;
    private static SQLiteDatabase database;

    private FoodSportDbHelper() {
    }

    public static File getDatabaseFile(Context context) {
        return new File(context.getExternalFilesDir("foodSportDb"), "FoodSportDb.db");
    }

    /** Installs the shipped catalogue when there is none yet. */
    public static void initDatabase(Context context) {
        File file = getDatabaseFile(context);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("foodsport.sql");
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("FOOD_SPORT_DB", "catalogue not installed", e);
        }
    }

    /** (Re)opens the catalogue file, so a downloaded one takes the old one's place. */
    public static synchronized void openDatabase(Context context) throws IOException {
        String script = new String(Files.readAllBytes(getDatabaseFile(context).toPath()), StandardCharsets.UTF_8);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String statement : script.split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        if (database != null) {
            database.close();
        }
        database = db;
        localVersion = db.getVersion();
    }

    /** The open catalogue; installed and opened first if it is not yet. */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            initDatabase(context);
            try {
                openDatabase(context);
            } catch (IOException e) {
                Log.e("FOOD_SPORT_DB", "catalogue not opened", e);
            }
        }
        return database;
    }

    public static int getLocalVersion() {
        return localVersion;
    }

    /** Reads the version of the catalogue on this device. */
    public static void loadLocalVersion(Context context) {
        SQLiteDatabase db = getDatabase(context);
        localVersion = db == null ? 0 : db.getVersion();
    }

    public static void setLatestVersion(int version) {
        latestVersion = version;
    }
}
