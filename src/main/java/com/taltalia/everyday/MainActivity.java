/*
 * Hosts the app's tabbed main screen: a view pager of page fragments with a tab bar whose custom
 * tab views are rebuilt on each selection. The launching intent picks a first level page and a
 * second level sub-page, and onNewIntent applies the same pair to a running instance. The screen
 * also starts the push service and uploads its client id with the saved gym id. It checks for a
 * newer app version and offers a download, showing that offer at most once a day. A download
 * completion receiver is registered only between onResume and onPause.
 */
package com.taltalia.everyday;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.CancelBookingCallback;
import com.taltalia.data.PushRegistry;
import com.taltalia.data.UpdateCallback;
import com.taltalia.data.UpdateChecker;
import com.taltalia.data.UpdateInfo;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.receiver.DownloadReceiver;
import com.taltalia.everyday.getui.IntentService;
import com.taltalia.everyday.getui.PushService;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

public class MainActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EverydayPagerAdapter pagerAdapter;
    /**
     * Index of the top level page, read from the "show_one_level_pager" extra. Each switch maps 0
     * to 3 to that page and any other value to page 0.
     */
    public int firstLevelPager;
    /**
     * Sub-page index passed to the page fragment's onPageSelected.
     */
    public int secondLevelPager;

    private DownloadReceiver downloadReceiver;

    /**
     * Starts the push service and the custom intent service. It then sends the push client id with
     * the saved gym id, but only when that id is non-empty. Both callbacks ignore the result, so a
     * failed upload goes unreported.
     */
    private void initPush() {
        /*
         * 启动推送服务
         */
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        /**
         * 注册自定义的Intent Service
         */
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), IntentService.class);
        /**
         * 上传客户端id
         */
        String clientId = PushManager.getInstance().getClientid(this);
        if (clientId != null && !clientId.isEmpty()) {
            int gymId = AccountManager.getInstance().getGymId(this);
            PushRegistry.getInstance().uploadClientId(clientId, gymId, this, new CancelBookingCallback() {
                @Override
                public void onSuccess(String msg) {
                }
                @Override
                public void onFailure(ApiError apiError) {
                }
            });
        }
    }

    /**
     * Replaces the custom view of every tab and asks the adapter for a selected view only at the
     * given position, so the old highlight is cleared in the same pass. A position outside the tab
     * range leaves every tab unselected.
     */
    private void selectTab(int position) {
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            Boolean selected = false;
            if(i == position) {
                selected = true;
            }
            TabLayout.Tab tab
                    = tabLayout.getTabAt(i);
            if(tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(i, selected));
            }
        }
    }

    /**
     * Selecting a tab jumps to its page without animation and redraws the tabs. Unselecting a tab
     * deactivates that page's fragment. After the listener is added, the tab for firstLevelPager
     * is drawn as selected, and values outside 0 to 3 map to tab 0.
     */
    private void bindTabListener(final ViewPager viewPager) {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // 切换到相应的Page
                viewPager.setCurrentItem(tab.getPosition(), false);
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.deactivateFragment(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        switch (firstLevelPager) {
            case 0:
                selectTab(0);
                break;
            case 1:
                selectTab(1);
                break;
            case 2:
                selectTab(2);
                break;
            case 3:
                selectTab(3);
                break;
            default:
                selectTab(0);
        }
    }

    /**
     * The file is saved as "<name>_<version>.apk" in the app's external Downloads folder. The
     * download id is kept in preferences under "download_new_apk"/"downloadId".
     */
    private void downloadApk(UpdateInfo updateInfo) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.getUrl()));
        String localFilename = String.format("%s_%s.apk",
                updateInfo.getName(), updateInfo.getVersion());
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, localFilename);
        request.allowScanningByMediaScanner();
        request.setTitle(getString(R.string.app_name));
        request.setDescription(getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = downloadManager.enqueue(request);
        getSharedPreferences("download_new_apk", MODE_PRIVATE).edit()
                .putLong("downloadId", downloadId)
                .apply();
    }

    /**
     * Compares only the major and minor numbers, turning each version into major * 100 + minor.
     * For example, an installed "1.2.5" gives 102 and an offered "1.3.0" gives 103, so the result
     * is true. An offered "1.2.9" against "1.2.5" gives 102 both times and returns false. Both
     * strings are expected to have at least three dot-separated numeric parts.
     */
    private boolean isNewerVersion(UpdateInfo updateInfo, Context context) {
        String[] split = new String[3];
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pInfo  = pm.getPackageInfo(packageName, 0);
            split = pInfo.versionName.split("\\.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String[] newVersionArray = updateInfo.getVersion().split("\\.");
        int newBigVersion = Integer.parseInt(newVersionArray[0]);
        int newMidVersion = Integer.parseInt(newVersionArray[1]);
        int newSmallVersion = Integer.parseInt(newVersionArray[2]);
        int appBigVersion = Integer.parseInt(split[0]);
        int appMidVersion = Integer.parseInt(split[1]);
        int appSmallVersion = Integer.parseInt(split[2]);
        int newVersionCode = newBigVersion * 100 + newMidVersion * 1;
        int appVersionCode = appBigVersion * 100 + appMidVersion * 1;
        int checkNewVersion = newVersionCode - appVersionCode;
        if(checkNewVersion > 0) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Missing extras default to 0, which selects the first page and its first sub-page.
     */
    private void readIntentExtras() {
        // 从intent里面获取页面id
        Intent intent = this.getIntent();
        firstLevelPager = intent.getIntExtra("show_one_level_pager", 0);
        secondLevelPager = intent.getIntExtra("show_two_level_pager", 0);
    }

    /**
     * Sets the adapter and attaches the page listener before setCurrentItem, so the start page is
     * chosen on a pager that already has its pages and listener.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new EverydayPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        switch (firstLevelPager) {
            case 0:
                viewPager.setCurrentItem(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
            case 3:
                viewPager.setCurrentItem(3);
                break;
            default:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    /**
     * Links the tabs to the pager only when the tab bar exists in the layout. The tab listener is
     * added after that link.
     */
    private void setupTabLayout() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        if(tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
        bindTabListener(viewPager);
    }

    /**
     * The stored value is the start of the day on which an update dialog was last shown, or 0 when
     * none has been saved, so the first launch always checks. The timestamp is saved only when a
     * newer version is offered. Days with no newer version therefore check again on every launch.
     */
    private void checkUpdateIfDue() {
        long lastCheckVersionTimestamp
                = getSharedPreferences("user_version_dialog", MODE_PRIVATE)
                .getLong("check_version_timestamp", 0);
        long todayTimestamp = CommonUtils.getTodayStartMillis();
        if(todayTimestamp > lastCheckVersionTimestamp) {
            showUpdateDialog();
        }
    }

    private void initDownloadReceiver() {
        downloadReceiver = new DownloadReceiver();
    }

    /**
     * Asks the update service about the package named in the string resources. A null result, an
     * error, or an offered version that is not newer shows nothing. The dialog's message and
     * window background are set after show. Confirming dismisses the dialog and starts the
     * download.
     */
    private void showUpdateDialog() {
        String packageName = this.getString(R.string.text_install_package_name);
        UpdateChecker.getInstance().checkUpdate(this, packageName, new UpdateCallback() {
            @Override
            public void onSuccess(final UpdateInfo updateInfo) {
                if(updateInfo != null) {
                    if(isNewerVersion(updateInfo, MainActivity.this)) {
                        final UpdateDialog dialog = new UpdateDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog.create();
                        }
                        dialog.show();
                        dialog.setMessage(R.string.text_is_update_new_version);
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
                        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                downloadApk(updateInfo);
                            }
                        });
                        saveCheckTimestamp();
                    }
                }
            }

            @Override
            public void onError(ApiError apiError) {

            }
        });
    }

    /**
     * Stores the start of the current day rather than the current time, so checkUpdateIfDue
     * becomes due again at the next day's start.
     */
    private void saveCheckTimestamp() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "user_version_dialog", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long todayTimestamp = CommonUtils.getTodayStartMillis();
        editor.putLong("check_version_timestamp", todayTimestamp);
        editor.apply();
    }

    /**
     * Keeps the previously selected page in lastPosition, which starts at 0, so each change
     * deactivates the old page fragment before activating the new one.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastPosition = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // 页面切换的回调
            ((PageFragment) pagerAdapter.getItem(lastPosition)).deactivate();

            ((PageFragment) pagerAdapter.getItem(position)).activate();

            this.lastPosition = position;
        }
    };

    /**
     * readIntentExtras must run before setupViewPager and setupTabLayout, which read
     * firstLevelPager. The pager must exist before the tab bar is linked to it. The download
     * receiver is created here, before the first onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initPush();
        readIntentExtras();
        setupViewPager();
        setupTabLayout();
        // The page's sub-tab, once the pager has built the page's view; a restored page keeps its own.
        if (savedInstanceState == null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ((PageFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).onPageSelected(secondLevelPager);
                }
            });
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initDownloadReceiver();
        checkUpdateIfDue();
    }

    /**
     * Handles a new intent delivered to this running instance. getIntent still returns the
     * launching intent, so the extras are read from the argument. The sub-page is passed straight
     * to the page fragment, without posting.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // 从intent里面获取页面id
        firstLevelPager = intent.getIntExtra("show_one_level_pager", 0);
        secondLevelPager = intent.getIntExtra("show_two_level_pager", 0);
        Log.d("MAIN", "Intent Received: " + firstLevelPager + "-" + secondLevelPager);
        switch (firstLevelPager) {
            case 0:
                viewPager.setCurrentItem(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
            case 3:
                viewPager.setCurrentItem(3);
                break;
            default:
                viewPager.setCurrentItem(0);
        }

        selectTab(firstLevelPager);
        ((PageFragment) pagerAdapter.getItem(firstLevelPager)).onPageSelected(secondLevelPager);
    }

    /**
     * Unregisters the receiver registered in onResume, so each registration is paired with one
     * removal.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }

    /**
     * The receiver hears the system's download complete broadcast only while the screen is in the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

}
