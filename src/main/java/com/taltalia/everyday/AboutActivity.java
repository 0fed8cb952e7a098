/*
 * A settings-style screen that offers logout, an app info page, a user agreement web page and a
 * manual update check. Tapping the check item asks the update service for the latest release and
 * compares its dotted version with the installed one. If the release is newer, a confirm dialog
 * appears, and confirming queues the APK with the system download manager. A download-complete
 * receiver is created once in onCreate and is registered only while the screen is resumed.
 */
package com.taltalia.everyday;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UpdateCallback;
import com.taltalia.data.UpdateChecker;
import com.taltalia.data.UpdateInfo;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.receiver.DownloadReceiver;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

public class AboutActivity extends CommonActionBarFragmentActivity {

    private View logoutButton;
    private View appMenuView;
    private View userAgreementView;
    private View checkVersionView;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it listens only
     * while this screen is in the foreground.
     */
    private DownloadReceiver downloadReceiver;

    private View.OnClickListener openAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AboutActivity.this, AboutAppActivity.class);
            AboutActivity.this.     startActivity(intent);
        }
    };
    /**
     * Clears login state, cached activities and bitmaps, and stops the push service. It then
     * returns RESULT_OK, so the caller can tell a logout apart from onBack, which returns
     * RESULT_CANCELED.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logout(getApplicationContext());
            ActivityHelper.clear();
            BitmapCache.clearAll();
            //个推停止服务
            PushManager.getInstance().stopService(getBaseContext());
            AboutActivity.this.setResult(RESULT_OK);
            finish();
        }
    };
    private View.OnClickListener agreementListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AboutActivity.this.openWebPage("agreement",R.string.user_agreement);
        }
    };

    /**
     * Only installs the click listener; no request is made until the user taps the check item.
     */
    private void initVersionCheck(){
        checkVersion();
    }
    //下载对应的版本，并且提示用户
    private void downloadApk(final UpdateInfo info){
        //下载最新的版本
        DownloadManager manager =(DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getUrl()));
        // The file name is built as name_version.apk: name "app" and version "1.3.0" give
        // app_1.3.0.apk, saved under this app's external Downloads directory.
        String fileName = String.format("%s_%s.apk",info.getName(),info.getVersion());
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,fileName);
        request.allowScanningByMediaScanner();
        request.setTitle(getString(R.string.app_name));
        request.setDescription(getString(R.string.app_name));
        // The system notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = manager.enqueue(request);
        // The queue id returned by enqueue is kept in private preferences under downloadId, so it
        // is still available after this screen is gone.
        SharedPreferences sharedPreferences = getSharedPreferences("download_new_apk", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("downloadId",id).apply();
    }

    private void openWebPage(String path,int title){
        Intent intent = new Intent();
        // The target is a fixed base address with path appended; title and from are string
        // resource ids passed as ints, not text.
        intent.putExtra("url","https://gym.fitness.example/statics/"+path);
        intent.putExtra("title", title);
        intent.putExtra("from",R.string.about);
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);
    }
    //判断是否是新版本
    private boolean isNewerVersion(UpdateInfo info,Context context){
        String[] vStrArry = new String[3];
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            // Both version strings are split on dots, and each needs at least three numeric parts
            // for the array access and parseInt below to succeed.
            vStrArry = packageInfo.versionName.split("\\.");
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        String[] vServerStrArry = info.getVersion().split("\\.");
        // Parts are weighted 100000, 1000 and 1. For example, server 1.10.0 gives 110000 and
        // installed 1.2.3 gives 102003, so the difference of 7997 is positive and an update is
        // offered. The ordering holds only while the middle part stays below 100 and the last
        // below 1000.
        int serverVersion =   Integer.parseInt(vServerStrArry[0])*100*1000  + Integer.parseInt(vServerStrArry[1])* 1000 + Integer.parseInt(vServerStrArry[2]);
        int appVersion =   Integer.parseInt(vStrArry[0])*100*1000 + Integer.parseInt(vStrArry[1])*1000 + Integer.parseInt(vStrArry[2]);
        int val  =   serverVersion - appVersion;
        if(val > 0){
            return true;
        }
        return  false;
    }
    //初始化广播接收器
    private void initDownloadReceiver(){
        downloadReceiver = new DownloadReceiver();
    }
    private void bindViews() {
        logoutButton = findViewById(R.id.about_logout);
        logoutButton.setOnClickListener(logoutListener);
        appMenuView = findViewById(R.id.about_menu_app);
        appMenuView.setOnClickListener(openAppListener);
        userAgreementView = findViewById(R.id.about_menu_user_agreement);
        userAgreementView.setOnClickListener(agreementListener);
        checkVersionView = findViewById(R.id.about_menu_check_version);
    }
    //检查更新
    private  void  checkVersion(){
        // Each tap starts a new check, and its result arrives through the callback below.
        checkVersionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name sent to the update service comes from a string resource, not
                // from the running package.
                final String pckName = getString(R.string.text_install_package_name);
                UpdateChecker.getInstance().checkUpdate(getBaseContext(), pckName, new UpdateCallback() {
                    @Override
                    public void onSuccess( final UpdateInfo info) {
                        // A null result counts as a failed check and shows the same toast as
                        // onError.
                        if(info!=null) {
                            //需要提示用户下载更新的安装包
                            if (isNewerVersion(info,getBaseContext())) {
                                // A screen left before the answer came can no longer show a dialog.
                                if (isFinishing()) {
                                    return;
                                }
                                final UpdateDialog updateDialog = new UpdateDialog(AboutActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) updateDialog.create();
                                updateDialog.show();
                                updateDialog.setMessage(R.string.text_is_update_new_version);
                                updateDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_13dp_dialog_bg_white));
                                updateDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateDialog.dismiss();
                                    }
                                });
                                updateDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateDialog.dismiss();
                                        // The dialog is dismissed before the download is queued;
                                        // the cancel button only dismisses it.
                                        downloadApk(info);
                                    }
                                });

                            }else {
                                CommonUtils.showToast(getBaseContext(),R.string.text_check_not_new_version);
                            }
                        }else{
                            CommonUtils.showToast(getBaseContext(),R.string.text_check_fail);
                        }
                    }
                    @Override
                    public void onError(ApiError apiErr) {
                        //弹出提示信息
                        CommonUtils.showToast(getBaseContext(),R.string.text_check_fail);
                    }
                });
            }
        });
    }
    @Override
    public void onBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        setBackText(R.string.my_per_day);
        // bindViews must run before initVersionCheck, which attaches a listener to
        // checkVersionView and would hit null otherwise. The receiver must also exist before
        // onResume registers it.
        bindViews();
        initVersionCheck();
        initDownloadReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; each resume registers the same receiver again.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
