/*
 * Static helpers shared across the app: date math and formatting with Calendar and
 * SimpleDateFormat in the device's default time zone and locale, screen and density measurements,
 * network type detection, and user-facing error reporting. Each format method builds a fresh
 * SimpleDateFormat per call from one of the pattern fields, so no formatter instance is held
 * between calls. The week-day helpers index weekDayNames with Calendar.DAY_OF_WEEK values.
 * showRequestError ends in either showToast or, for a not-logged-in error, a dialog whose button
 * calls restartApp to log out and relaunch the app.
 */
package com.taltalia.everyday.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginManager;
import com.taltalia.everyday.user.m7.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtils {
    /**
     * Patterns passed to SimpleDateFormat by the format methods; timeFormat and hourMinuteFormat
     * hold the same 24-hour pattern.
     */
    private static String timeFormat = "HH:mm";
    private static String fullDateFormat = "yyyy年M月d日";
    private static String dotDateFormat = "yyyy.M.d";
    private static String yearMonthFormat = "yyyy年M月";
    private static String monthDayFormat = "M月d日";
    private static String dayFormat = "d";
    private static String hourMinuteFormat = "HH:mm";

    /**
     * String resources ordered so that Calendar.DAY_OF_WEEK minus one indexes them: Sunday (1)
     * maps to slot 0 and Saturday (7) to slot 6.
     */
    static int[] weekDayNames = new int[] {
            R.string.str_week_day_1, R.string.str_week_day_2, R.string.str_week_day_3,
            R.string.str_week_day_4, R.string.str_week_day_5, R.string.str_week_day_6,
            R.string.str_week_day_7
    };

    /**
     * Converts density-independent pixels to physical pixels, returned unrounded; e.g. 16dp at
     * density 2.0 gives 32.0px.
     */
    public static float dipToPixels(float dipValue, Context context) {
        float scale = getDensity(context);
        return dipValue * scale;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getColor(int resId, Context context) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Picks a BitmapFactory subsampling factor that is a power of two. options must already hold
     * outWidth and outHeight, for example from a bounds-only decode. A zero requested width or
     * height skips the calculation and returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if(reqWidth != 0 && reqHeight != 0) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and width
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            Log.d("UTILS", String.format("inSampleSize is: %d", inSampleSize));
        }

        return inSampleSize;
    }

    public static Long getCurrentTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * Parses a year-month-day string with unpadded month and day in the default time zone, giving
     * epoch millis at local midnight. Unparseable input is only logged and yields 0L rather than
     * an exception.
     */
    public static Long parseDateToMillis(String dateString) {
        DateFormat formatter;
        Date date = null;
        formatter = new SimpleDateFormat("yyyy-M-d");
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? date.getTime() : 0L;
    }

    /**
     * Steps back exactly 24 hours and indexes weekDayNames with that day's DAY_OF_WEEK. E.g. a
     * Monday input lands on Sunday, DAY_OF_WEEK 1, so slot 1 is used.
     */
    public static String getPreviousWeekDayName(Context context, Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec - (24 * 3600 * 1000));

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Saturday (7) has no slot 7 in the seven-entry array, so it wraps to slot 0; e.g. a
        // Sunday input lands on Saturday and uses slot 0.
        if (dayOfWeek == 7) {
            dayOfWeek = 0;
        }

        return context.getString(weekDayNames[dayOfWeek]);
    }

    public static String formatTime(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.format(calendar.getTime());
    }

    /**
     * Subtracts one from DAY_OF_WEEK (1..7) to reach weekDayNames slots 0..6.
     */
    public static String getWeekDayName(Long millisec, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        int index = calendar.get(Calendar.DAY_OF_WEEK);
        return context.getString(weekDayNames[index - 1]);
    }

    /**
     * Nothing is shown when either argument is null or the activity is finishing, because the
     * dialog below needs a live activity window.
     */
    public static void showRequestError(final Activity activity, ApiError error) {
        if (error == null || activity == null || activity.isFinishing()) {
            return;
        }

        Log.d("UTILS", "Error is: " + error.getCode());

        // Any error code not matched below keeps the network-failure message.
        int resId = R.string.str_err_network_failure;
        switch (error.getCode()) {
            case DAY_DATA_FORMAT_INCORRECT:
                resId = R.string.str_err_data_format_error;
                break;
            case DAY_DATA_USER_DUPLICATE:
                resId = R.string.str_err_duplicate_user;
                break;
            case DAY_DATA_USERNAME_PASSWORD_WRONG:
                resId = R.string.str_err_username_password_wrong;
                break;
            case DAY_DATA_OLD_PASSWORD_WRONG:
                resId = R.string.str_err_old_password_wrong;
                break;
            case DAY_DATA_NOT_LOGIN:
                resId = R.string.str_err_not_login;
                break;
            case DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT:
                resId = R.string.reg_name_error_format;
                break;
            case DAY_DATA_PASSWORD_ERROR_MANY:
                resId = R.string.text_password_error_many;
                break;
            case DAY_DATA_ERROR_COACH_LOGIN_USER:
                resId = R.string.text_error_coach_login_user;
                break;
        }

        // A not-logged-in error shows a dialog instead of a toast. Because it is not cancelable,
        // the only way out is the confirm button, which stops the push service and then calls
        // restartApp.
        if(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN == error.getCode()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("");
            builder.setMessage(R.string.str_err_not_login);
            builder.setPositiveButton(
                    R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            PushManager.getInstance().stopService(activity);
                            restartApp(activity);

                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            showToast(activity, resId);
        }
        Log.d("UTILS", "showErrorByToast: " + error.getErrorMessage());
    }
    /**
     * Shows a short toast centered on screen rather than at the default position.
     */
    public static void showToast(Context context, int resid) {
        Toast toast = Toast.makeText(context,
                context.getResources().getText(resid), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Sets a ListView's height to the total height of all its rows plus the dividers between them,
     * so the list lays out every row at full height instead of scrolling. It returns without
     * change when no adapter is set.
     */
    public static void setListViewHeightByChildren(ListView listView){
//获取listView的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
//定义高度
        int height = 0;
//循环逐个测量item的高度，并累加得到总高度
        View item = null;
        // Only the list's width goes into this spec, with UNSPECIFIED mode, so rows are not held
        // to that width while measuring.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The row built in the previous pass is handed back as the convert view, so the
            // adapter can reuse one view for every measurement.
            item = listAdapter.getView(i, item, listView);

            if (i == 0) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT);
                item.setLayoutParams(layoutParams);
            }

            // Passing MeasureSpec.UNSPECIFIED as the height spec lets each row report its full
            // natural height.
            item.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
//设置listView对应的布局参数的高度
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

    /**
     * Width in pixels of the default display, read from WindowManager's metrics.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Local midnight at the start of today: the hour is set to 0 and minutes, seconds and
     * milliseconds are cleared.
     */
    public static Long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);

        return c.getTimeInMillis();
    }

    /**
     * Applies the same midnight truncation, then moves to the locale's first day of the week,
     * which is Sunday in some locales and Monday in others.
     */
    public static Long getWeekStartMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        // Setting DAY_OF_WEEK keeps the current week, so the result is the start of the week that
        // contains today.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        return c.getTimeInMillis();
    }

    /**
     * Same as getWeekStartMillis but for a given instant, so any two instants in the same week
     * give the same result.
     */
    public static Long getWeekStartMillisOf(Long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        return c.getTimeInMillis();
    }

    public static String formatFullDate(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(fullDateFormat);
        return sdf.format(calendar.getTime());
    }

    /**
     * Joins the full date and the week-day name with two spaces.
     */
    public static String formatDateWithWeekDay(Long millisec, Context context) {
        return formatFullDate(millisec) + "  " + getWeekDayName(millisec, context);
    }

    /**
     * Height counterpart of getScreenWidth, from the default display's metrics.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static String formatDotDate(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(dotDateFormat);
        return sdf.format(calendar.getTime());
    }


    /**
     * Current time rendered as the full date plus the week-day name.
     */
    public static String getNowDateTimeString(Context context) {
        Calendar calendar = Calendar.getInstance();
        long millisec = calendar.getTimeInMillis();
        return formatDateWithWeekDay(millisec, context);
    }

    public static String formatYearMonth(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(yearMonthFormat);
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile data, and 0 both when nothing is connected and when the
     * active connection is any other type.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        int netWorkType = 0;
        if(activeNetInfo != null
                && activeNetInfo.isConnected()){
            if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // WIFI
                netWorkType = 1;
                Log.d("UTILS", "WIFI connected");
            } else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile network
                netWorkType = 2;
                Log.d("UTILS", "Mobile connected");
            } else {
                netWorkType = 0;
                Log.d("UTILS", "Unknown connected: " + activeNetInfo.getType());
            }
        } else {
            // No network
            netWorkType = 0;
            Log.d("UTILS", "No Network Connected");
        }

        return netWorkType;
    }

    public static String formatMonthDay(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(monthDayFormat);
        return sdf.format(calendar.getTime());
    }

    public static String formatDay(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(dayFormat);
        return sdf.format(calendar.getTime());
    }

    public static String formatHourMinute(Long millisec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);

        DateFormat sdf = new SimpleDateFormat(hourMinuteFormat);
        return sdf.format(calendar.getTime());
    }

    /**
     * Logs the user out, schedules the app's launch activity to start 100 ms later through
     * AlarmManager, and finishes every activity in the current task, so the app comes back up from
     * its launch screen. Any exception, including a ClassCastException when context is not an
     * Activity, is caught and only logged.
     */
    private static void restartApp(Context context) {
        try {

            LoginManager.getInstance().logout(context);
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    //需要做下判断，有些时候有可能出现Intent为空的情况，这时候无法进行重启
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());

                    if (mStartActivity != null) {
                        // FLAG_CANCEL_CURRENT replaces any pending intent still held under the
                        // same request code; FLAG_IMMUTABLE stops the scheduled intent from being
                        // altered.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 123457;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,
                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The short delay lets finishAffinity close the current activities before
                        // the relaunch fires; RTC alarms do not wake a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                        android.support.v4.app.ActivityCompat.finishAffinity((Activity) context);
                    } else {
                        Log.e("UTILS", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("UTILS", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("UTILS", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("UTILS", "Was not able to restart application");
        }
    }
}
