/*
 * Checks the catalogue update path from start to finish against the test backend. The helper first
 * opens the shipped catalogue at version 1. The server is then given a version-2 script with one
 * extra food, and UserManager offers that version with its download URL. The downloaded bytes are
 * written over the catalogue file, and initDatabase and openDatabase run again in the same order
 * as at the start. The searcher must then report the new version and find the added food.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltalia.TestBackend;
import com.taltalia.data.catalog.FoodItem;
import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.db.FoodSportDbHelper;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CatalogueUpdateTest {

    @Test
    public void aNewerCatalogueReplacesTheShippedOneAndKeepsItsVersion() throws Exception {
        BackendServer server = TestBackend.start();
        Context context = RuntimeEnvironment.getApplication();
        FoodSportDbHelper.initDatabase(context);
        FoodSportDbHelper.openDatabase(context);
        // Before any update, the shipped catalogue is at version 1, returns at least 30 foods for
        // an empty query and lacks the food the update adds, so the later assertions show a real
        // change.
        assertEquals(1, FoodSportDbHelper.getLocalVersion());
        assertTrue(FoodSearcher.getInstance().search("", context).size() >= 30);
        assertEquals("硬拉", FoodSearcher.getInstance().getWorkoutInfo(20004, context).getName());
        assertEquals(0, FoodSearcher.getInstance().search("藜麦", context).size());

        // The server publishes version 2: the shipped script with one more food.
        String script;
        try (InputStream in = context.getAssets().open("foodsport.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The replace only works if the shipped script contains exactly "user_version = 1".
        // Otherwise the served script still says version 1 and the version check after reopening
        // fails.
        script = script.replace("user_version = 1", "user_version = 2")
                + "INSERT INTO food VALUES (45, '藜麦', 1, 368, '');\n";
        server.files.put("FoodSportDb-2.db", script.getBytes(StandardCharsets.UTF_8));
        server.table("food_db_versions").put(new JSONObject().put("version", 2)
                .put("url", server.url() + "/files/FoodSportDb-2.db"));

        // A one-element array lets the anonymous listener pass its result out. onError records
        // nothing, so only a version offer ends the wait below.
        VersionInfo[] offered = new VersionInfo[1];
        UserManager.getInstance().checkDbVersion(FoodSportDbHelper.getLocalVersion(), context, new OnVersionListener() {
            @Override
            public void onVersion(VersionInfo versionInfo) {
                offered[0] = versionInfo;
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        TestBackend.await(() -> offered[0] != null);
        assertEquals(2, offered[0].getVersion());

        // What the download manager does: the file at the catalogue's place.
        try (InputStream in = new URL(offered[0].getUrl()).openStream()) {
            Files.write(FoodSportDbHelper.getDatabaseFile(context).toPath(), in.readAllBytes());
        }
        // Init and open run again so the helper reads the replaced file rather than the one it
        // already had open.
        FoodSportDbHelper.initDatabase(context);
        FoodSportDbHelper.openDatabase(context);
        assertEquals(2, FoodSportDbHelper.getLocalVersion());
        ArrayList<FoodItem> found = FoodSearcher.getInstance().search("藜麦", context);
        assertEquals(1, found.size());
        assertEquals(368, FoodSearcher.getInstance().getFood(45, context).getCalories());
    }
}
