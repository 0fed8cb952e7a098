/*
 * Runs the startup flow: it prepares the local databases, checks the FoodSportDbHelper database
 * version with the server, and downloads a newer copy when one exists. It then refreshes the login
 * and routes to login, profile completion, gym selection or the main screen. A newer database is
 * fetched by DownloadManager and watched two ways: DownloadPollTask polls its state every second,
 * and CatalogDownloadReceiver reports completion. Both share pollTask.downloadId, where zero means
 * no download is pending. The steps run in a fixed order: initDatabase, checkDatabaseVersion,
 * either the download and its receiver or checkLogin directly, then ensureProfileComplete and
 * routeAfterLogin. Screens opened for a result come back through onActivityResult, which reruns
 * the profile checks.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.DatabaseHelper;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.OnVersionListener;
import com.taltalia.data.UserManager;
import com.taltalia.data.UserProfile;
import com.taltalia.data.VersionInfo;
import com.taltalia.data.db.FoodSportDbHelper;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.download.CatalogDownloadReceiver;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;

public class Splash extends AppCompatActivity {

    private RelativeLayout progressArea;
    private TextView progressText;
    private DownloadManager downloadManager;

    /**
     * Used only to post pollTask onto the thread that created the activity; messages get default
     * handling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Its downloadId is the state shared by polling, the receiver and onResume. It is set when a
     * download is enqueued and reset to zero on completion.
     */
    DownloadPollTask pollTask = new DownloadPollTask();
    /**
     * Delay in milliseconds before the first poll and between later polls.
     */
    int delayMillis = 1000;

    private CatalogDownloadReceiver downloadReceiver;

    /**
     * With exactly one gym, it is saved for the user and card purchases are fetched, which then
     * opens the main screen. With zero gyms, several gyms, or a failed request, the user picks one
     * on the selection screen (request code 5).
     */
    private void chooseGym(final int userId) {
        AccountManager manager = AccountManager.getInstance();
        Context context = getBaseContext();
        manager.fetchGyms(context, new GymListCallback() {
            @Override
            public void onSuccess(ArrayList<GymInfo> gyms) {
                if (gyms.size() == 1) {
                    final int gymId = gyms.get(0).getId();
                    AccountManager.getInstance().saveGym(userId, gymId, getBaseContext());
                    fetchCardPurchases(gymId);
                } else {
                    openSelectGym();
                }
            }

            @Override
            public void onError(ApiError error) {
                openSelectGym();
            }
        });
    }

    /**
     * Compares the server version with the stored local version. For example, server 5 against
     * local 4 starts a download, and 4 against 4 opens the local copy and moves on to checkLogin.
     * If the check fails, it goes on to login with whatever database is already there.
     */
    private void checkDatabaseVersion(final int localVersion, final Context context) {
        UserManager.getInstance().checkDbVersion(localVersion, context, new OnVersionListener() {
            @Override
            public void onVersion(VersionInfo v) {
                int version = v.getVersion();
                FoodSportDbHelper.setLatestVersion(version);
                // The local version is reloaded from storage so the comparison does not use a
                // stale value.
                FoodSportDbHelper.loadLocalVersion(getApplicationContext());

                if (FoodSportDbHelper.latestVersion > FoodSportDbHelper.getLocalVersion()) {
                    String url = v.getUrl();
                    startDownload(url);
                } else {
                    try {
                        FoodSportDbHelper.openDatabase(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    checkLogin();
                }
            }

            @Override
            public void onError(ApiError error) {
                checkLogin();
            }
        });

    }

    /**
     * A zero id counts as no download, so nothing is scheduled. Otherwise the first poll runs
     * delayMillis after this call.
     */
    private void schedulePolling(long downloadId) {
        if(downloadId != 0) {
            pollTask.downloadId = downloadId;
            handler.postDelayed(pollTask, delayMillis);
        }
    }

    /**
     * Makes the progress area visible and enqueues the file into the app's external files
     * directory as foodSportDb/FoodSportDb.db. The download is hidden from the Downloads UI and
     * from notifications.
     */
    private void startDownload(String url) {
        progressArea.setVisibility(View.VISIBLE);
        // downloadManager is assigned only here, and queryDownloadState depends on it. Polling is
        // therefore scheduled only after this assignment.
        downloadManager = (DownloadManager) getBaseContext().getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(getApplicationContext(), "foodSportDb", "FoodSportDb.db");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        long downloadId = downloadManager.enqueue(request);
        schedulePolling(downloadId);

        // The id is also written to private preferences under "downloadId", so it outlives this
        // activity instance.
        SharedPreferences preferences = this.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE);
        preferences.edit().putLong("downloadId", downloadId).apply();
    }

    /**
     * Both outcomes open the main screen; the purchase list only needs to be fetched, not checked.
     */
    private void fetchCardPurchases(int gymId) {
        DeviceBinder.getInstance().fetchCardPurchases(gymId, this, new DeviceListCallback() {
            @Override
            public void onSuccess(ArrayList<CardPurchase> cardPurchases) {
                openMain();
            }

            @Override
            public void onError(ApiError error) {
                openMain();
            }
        });
    }

    /**
     * A null cursor is only logged. A cursor with no rows is closed without action. Otherwise the
     * reason column is checked for the two network-pause cases and the status column for failure,
     * and each shows its message in progressText. Running and successful downloads show nothing
     * here; success is handled by the receiver.
     */
    private void queryDownloadState(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            Log.d("[Splash]:", "queryState: Download not found!");

        } else if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);

            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);

            // The reason column holds pause reasons only while the download is paused; other
            // values match no case and leave the text unchanged.
            switch (reason) {
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    showStatus("更新暂停，请检查网络");
                    break;
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    showStatus("更新暂停，请检查网络");
                    break;
            }

            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    showStatus("更新失败，请重新启动软件");
                    break;
            }
            cursor.close();
        }

    }

    private void showStatus(String status) {
        progressText.setText(status);
    }

    /**
     * Each run queries the state and posts itself again, so polling repeats every delayMillis
     * until cancelPolling removes it.
     */
    class DownloadPollTask implements Runnable {
        long downloadId;

        @Override
        public void run() {
            queryDownloadState(downloadId);
            handler.postDelayed(pollTask, delayMillis);
        }
    }

    /**
     * The DatabaseHelper database is opened for reading and closed at once, before the catalog
     * database is initialised and opened. The version check then runs against the local version
     * found after opening.
     */
    private void initDatabase() {
        DatabaseHelper.getInstance(getApplicationContext())
                .getReadableDatabase()
                .close();

        FoodSportDbHelper.initDatabase(getApplicationContext());
        try {
            FoodSportDbHelper.openDatabase(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        checkDatabaseVersion(FoodSportDbHelper.getLocalVersion(), getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressArea = (RelativeLayout) findViewById(R.id.rl_download_progress_area);
        progressText = (TextView) findViewById(R.id.tv_download_progress);

        // The listener is set before initDatabase, so a download started during the version check
        // already has its completion route to checkLogin.
        downloadReceiver = new CatalogDownloadReceiver();
        downloadReceiver.setOnDownloadCompleteListener(new CatalogDownloadReceiver.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete() {
                // Done: onResume neither polls nor checks this download again.
                pollTask.downloadId = 0;
                showStatus("更新成功");
                checkLogin();
            }
        });
        // Starts the chain that ends in a screen being opened; nothing else in onCreate depends on
        // its result.
        initDatabase();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with registerReceiver in onResume. Completion broadcasts that arrive while paused
        // do not reach this receiver, so onResume checks the download again.
        unregisterReceiver(downloadReceiver);
        cancelPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A download started before the pause is polled again, and one that ended meanwhile is
        // handed to the receiver as its missed broadcast would have been.
        schedulePolling(pollTask.downloadId);
        if (pollTask.downloadId != 0) {
            downloadReceiver.onReceive(this, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pollTask.downloadId));
        }
    }

    private void cancelPolling() {
        handler.removeCallbacks(pollTask);
    }

    /**
     * A successful refresh goes to the profile checks and then routing. An empty-user or
     * not-logged-in error opens login. Any other error falls back to the locally stored profile:
     * if one exists, routing continues offline, otherwise login opens.
     */
    public void checkLogin() {
        LoginManager manager = LoginManager.getInstance();
        Context context = getApplicationContext();
        manager.refreshUser(context, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                if (!ensureProfileComplete()) {
                    routeAfterLogin();
                }
            }

            @Override
            public void onError(ApiError error) {
                if (error.hasCode(ApiError.ErrorCode.DAY_DATA_EMPTY_USER)) {
                    handleEmptyUser();
                } else if(error.hasCode(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN)) {
                    openLogin();
                } else {
                    UserProfile localProfile = LoginManager.getInstance().getUser(getBaseContext());
                    if(localProfile != null) {
                        if (!ensureProfileComplete()) {
                            routeAfterLogin();
                        }
                    }
                    else {
                        openLogin();
                    }
                }
            }
        });
    }

    public void handleEmptyUser() {
        openLogin();
    }

    /**
     * A negative gym id means no gym has been saved yet, so the user's gyms are fetched. Any other
     * id goes straight to the main screen.
     */
    private void routeAfterLogin() {
        AccountManager manager = AccountManager.getInstance();
        int gymId = manager.getGymId(this);
        if (gymId < 0) {
            ActivityHelper helper = ActivityHelper.getInstance(getApplicationContext(), null);
            UserProfile profile = helper.getUser(getApplicationContext());
            int userId = profile.getId();
            chooseGym(userId);
        } else {
            openMain();
        }
    }

    /**
     * Checks run in order: verification, then nickname, then avatar prefetch. Only the first unmet
     * step is acted on per call; true when it opened a screen, whose result routes on.
     */
    private boolean ensureProfileComplete() {
        UserProfile profile = ActivityHelper.getInstance(getApplicationContext(), null).getUser(getApplicationContext());
        if(!profile.getVerified()) {
            // A failed code request shows its error; the verify screen opens either way.
            LoginManager.getInstance().sendAuthCode(profile.getPhone(), getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                }

                @Override
                public void onError(ApiError error) {
                    CommonUtils.showRequestError(Splash.this, error);
                }
            });

            // The verify screen gets the phone number as the username and auth type 3; its result
            // returns with request code 4.
            Intent intent = new Intent(Splash.this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", profile.getPhone());
            intent.putExtra("auth_type", 3);
            this.startActivityForResult(intent, 4);
            return true;
        }
        else if(profile.getNickname().isEmpty()) {
            // Its result returns with request code 3.
            Intent intent = new Intent(Splash.this, UserProfileActivity.class);
            this.startActivityForResult(intent, 3);
            return true;
        }
        else if(!profile.getImg().isEmpty()) {
            // The avatar is only loaded into the bitmap cache ahead of later screens; both
            // callbacks ignore the outcome and routing does not wait.
            BitmapCache.getInstance().loadBitmap(profile.getImgPath(), profile.getImg(), getApplicationContext(), new BitmapCache.LoadCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {

                }

                @Override
                public void onFailure() {

                }
            });
        }
        return false;
    }

    /**
     * Unlike login and main, this keeps Splash open so the choice returns to onActivityResult with
     * code 5.
     */
    private void openSelectGym() {
        Intent intent = new Intent(getBaseContext(), SelectGymActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * finish removes Splash from the back stack, so Back from login does not return here.
     */
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * finish removes Splash, so Back from the main screen does not return to it.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * An OK result from the profile, verify or gym screen reruns the checks, which continue from
     * the next unmet step. For example, after verification with an empty nickname, the profile
     * screen opens with code 3. Any other result from profile or verify opens login. For gym
     * selection only RESULT_CANCELED opens login, and other result codes leave Splash as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 3) {
            // Profile
            if (Activity.RESULT_OK == resultCode) {
                if (!ensureProfileComplete()) {
                    routeAfterLogin();
                }
            }
            else {
                openLogin();
            }
        }

        if(requestCode == 4) {
            // Verify

            if (Activity.RESULT_OK == resultCode) {
                if (!ensureProfileComplete()) {
                    routeAfterLogin();
                }
            }
            else {
                openLogin();
            }
        }

        if(requestCode == 5) {
            // Select gym
            if (Activity.RESULT_OK == resultCode) {
                if (!ensureProfileComplete()) {
                    routeAfterLogin();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED){
                openLogin();
            }
        }
    }
}
