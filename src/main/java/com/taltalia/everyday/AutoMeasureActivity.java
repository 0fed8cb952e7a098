package com.taltalia.everyday;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.ApiError;
import com.taltalia.data.MeasureCallback;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.body.BodyReport;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.profile.LogListener;
import com.taltalia.everyday.profile.ScaleCallback;
import com.taltalia.everyday.profile.ScaleController;
import com.taltalia.everyday.profile.ScaleDevice;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

/**
 * Activity that connects to the scale and measures weight and body fat automatically.
 * <p/>
 * While connecting, a background Thread blinks the indicator dots. Measure events from the scale
 * are passed to the Handler, which updates the UI. Measuring ends early when the cancel button
 * is clicked or the screen is left.
 * <p/>
 * When measurement finishes, the record is saved and the activity finishes.
 */
public class AutoMeasureActivity extends AppCompatActivity implements ScaleCallback {

    //--------fields--------//

    //logger tag and request code
    private final static String LOG_TAG = "BLE_MEASURE";

    /**
     * Request code for the enable-Bluetooth prompt. onActivityResult only acts on results carrying
     * this code.
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 1;

    private View connectingPart;
    private View measurePart;
    private TextView welcomeText;
    private TextView measuringInfo;
    private TextView weightUnit;
    private CircularImageView headImage;
    private View cancelButton;
    private View indicatorDot1;
    private View indicatorDot2;
    private View indicatorDot3;
    private TextView weightNumber;

    //thread blinking the connecting indicator dots
    private DotBlinker dotBlinker;
    private ScaleController measureController;

    //data model
    private UserProfile user;
    private BodyReport measureResult;
    /**
     * Boxed Booleans: resetState must run before any message reaches onMeasureDone, because
     * "!weightReady" unboxes and would throw on null.
     */
    private Boolean weightReady; // weight measurement is done
    private Boolean fatReady; // fat measurement is done
    /**
     * Guards against saving twice. FAT_READY, STAGE_OK and a disconnect can each reach
     * onMeasureDone for the same reading.
     */
    private Boolean uploaded; // record saving has started


    public AutoMeasureActivity() {
        super();
    }

    //cancel button click event listener
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopMeasuring();
            measureResult = null;
            setResult(RESULT_CANCELED);
            finish();
        }
    };


    //--------Measure state messages--------//

    /**
     * message for scale connection timeout
     */
    private final int MSG_TIMEOUT = 3;

    /**
     * message for get weight measure result
     */
    private final int MSG_WEIGHT = 4;

    /**
     * message for get fat measure result
     */
    private final int MSG_FAT_READY = 5;

    /**
     * message for body fat result not available yet
     */
    private final int MSG_NO_FAT = 6;

    /**
     * message for measure stage ended or failed
     */
    private final int MSG_MEASURE_FAILED = 7;

    /**
     * message for measurement is done and ready to show the result.
     */
    private final int MSG_DONE = 8;


    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread. Scale
     * callbacks post here so that UI updates and flag checks run on that thread.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "Got Message " + msg.what);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    Log.d(LOG_TAG, "MESSAGE_STATE_CHANGE: TIMEOUT");
                    // A connection timeout ends the activity at once, with no attempt to save a
                    // partial reading.
                    dotBlinker.stopBlinking();
                    CommonUtils.showToast(AutoMeasureActivity.this, R.string.connect_time_out);
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case MSG_WEIGHT:
                    // obj is the autoboxed int from onWeightReported, already multiplied by the unit
                    // factor.
                    int weightValue = (Integer) msg.obj;
                    showWeight(weightValue);
                    break;
                // Both cases fall through to onMeasureDone. It decides between failing, saving
                // with fat and saving weight only from the flags alone.
                case MSG_MEASURE_FAILED:
                case MSG_FAT_READY:
                    onMeasureDone();
                    break;
                case MSG_DONE:
                    onMeasureFinished();
                    break;
                case MSG_NO_FAT:
                    showScanningHint();
                    break;
                default:
                    Log.e(LOG_TAG, "MESSAGE_STATE_CHANGE: UNKNOWN MESSAGE");
            }
        }

    };

    private void showWeight(int weightValue) {
        String formattedValue = WeightFormatter.getInstance().formatValue(weightValue, this);
        weightNumber.setText(formattedValue);
        weightUnit.setText(WeightFormatter.getInstance().getUnitLabelRes());
    }

    /**
     * The user is loaded first because onDeviceType and onWeightReported read age, sex and height from
     * it. resetState comes before startMeasure so the flags are non-null when callbacks arrive.
     */
    private void initMeasure() {
        // fetch user info
        user = ActivityHelper.getInstance(this, null).getUser(this);
        resetState();

        //auto measure functions
        measureController = new ScaleController(this);

        // The enable prompt is asynchronous. startMeasure runs right after it without waiting; a
        // refusal is handled later in onActivityResult.
        checkBluetooth();

        measureController.startMeasure();

        dotBlinker = new DotBlinker();
        dotBlinker.start();
    }

    private void resetState() {
        measureResult = null;
        weightReady = false;
        fatReady = false;
        uploaded = false;
    }


    /**
     * Assumes a stored user profile exists, since nickname and avatar are read without a null
     * check. Only the welcome text and cancel button are null-checked.
     */
    private void bindViews() {
        Context applicationContext = getApplicationContext();
        ActivityHelper helper = ActivityHelper.getInstance(applicationContext, null);
        BitmapCache cache = BitmapCache.getInstance();
        UserProfile profile = helper.getUser(applicationContext);
        headImage = (CircularImageView) findViewById(R.id.scale_con_user_head);
        welcomeText = (TextView) findViewById(R.id.scale_con_welcome_text);
        cancelButton = findViewById(R.id.scale_con_cancel);
        if (welcomeText != null) {
            //noinspection ResourceType
            welcomeText.setText(String.format(getString(R.string.scale_con_welcome),
                    profile.getNickname()));
        }
        //noinspection ResourceType
        cache.displayImage(profile.getImgPath(), profile.getImg(), applicationContext,
                headImage);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelListener);
        }
        indicatorDot1 = findViewById(R.id.scale_con_indicator_dot_1);
        indicatorDot2 = findViewById(R.id.scale_con_indicator_dot_2);
        indicatorDot3 = findViewById(R.id.scale_con_indicator_dot_3);
        connectingPart = findViewById(R.id.scale_connecting_view_part);
        measurePart = findViewById(R.id.scale_measure_part);
        measuringInfo = (TextView) findViewById(R.id.scale_measuring_info);
        weightNumber = (TextView) findViewById(R.id.scale_measure_weight_number);
        weightUnit = (TextView) findViewById(R.id.scale_measure_weight_unit);
    }

    /**
     * unified handler method for when measurement is done.
     * <p/>
     * since there can be either three cases when measurement finishes:
     * <p/>
     * 1. weight only
     * 2. weight and body fat
     * 3. try both and body fat measurement failed.
     */
    private void onMeasureDone() {
        Log.d(LOG_TAG, "measure done with fat ready: " + fatReady + " uploaded: " + uploaded
                + " weight ready: " + weightReady);
        // A reading counts only if onWeightReported created measureResult and weightReady was then set by
        // onBodyFatInfo or STAGE_OK. The 1800 ms delay keeps the failure toast visible before the
        // activity closes.
        if (measureResult == null || !weightReady) {
            CommonUtils.showToast(this, R.string.measure_failed);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, 1800);
        } else if (!uploaded) {
            uploaded = true;
            if (fatReady) {
                measuringInfo.setText(R.string.measure_done_saving);
            } else {
                measuringInfo.setText(R.string.measure_done_saving_without_fat);
            }
            // The record is tagged with the current user's id and sent to the same user's store.
            final MeasureRecord record = measureResult.toRecord(user.getId());
            MeasureUploader.getInstance().uploadRecord(user.getId(), record, getBaseContext(),
                    new MeasureCallback() {
                        @Override
                        public void onError(ApiError error) {
                            // Still finish activity even if storing the measurement failed.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onSuccess(ArrayList<MeasureRecord> records) {
                            // Both upload outcomes return RESULT_OK, which makes the caller reload
                            // its last measurement.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        }
    }

    /**
     * last step of measurement.
     * <p/>
     * handles the measure result, then resets the measure state.
     */
    private void onMeasureFinished() {
        // After this the flags are cleared again, so a later done event with no new weight is
        // reported as a failure.
        onMeasureDone();
        resetState();
    }


    /**
     * Called on connect: stops the dots and swaps the connecting view for the measuring view.
     */
    private void startMeasuring() {
        dotBlinker.stopBlinking();
        connectingPart.setVisibility(View.GONE);
        measurePart.setVisibility(View.VISIBLE);
        measuringInfo.setText(R.string.measure_started);
    }

    private void showScanningHint() {
        measuringInfo.setText(R.string.scanning_body_fat);
    }


    /**
     * if bluetooth is off, ask the user to enable it
     */
    public void checkBluetooth() {
        // Only prompts when the adapter is off; an enabled adapter leaves measuring untouched.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (!bluetoothManager.getAdapter().isEnabled()) {
            Log.d(LOG_TAG, "Opening Bluetooth");

            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }


    @Override
    public void onWeightReported(float weight, ScaleController.WeightUnit unit) {
        // Rounded to the nearest unit: with a factor of 100, 65.378 becomes 6538. Each reading
        // replaces measureResult, which drops any body fat set on an earlier report.
        int unitWeight = (int) Math.round(weight * WeightFormatter.getInstance().getUnitFactor());
        measureResult = new BodyReport(measureController.getDeviceAddress(),
                unitWeight, user.getHeight());
        handler.obtainMessage(MSG_WEIGHT, unitWeight).sendToTarget();
    }

    @Override
    public void onBodyFatInfo(BodyFatInfo info) {
        // Weight is confirmed whether or not a usable fat ratio arrived.
        weightReady = true;
        // The ratio is scaled to thousandths and truncated: 0.2345 becomes 234. Anything below
        // 0.001, including zero or negative, becomes 0 and is treated as no fat. applyMeasurement needs
        // onWeightReported to have run first, or measureResult is null.
        int fatRatio = (int) (info.fatRatio * 1000.0f);
        Log.d(LOG_TAG, "fat ratio is: " + fatRatio);
        if (fatRatio > 0) {
            fatReady = true;
            measureResult.applyMeasurement(info);
            handler.obtainMessage(MSG_FAT_READY).sendToTarget();
        } else {
            // Only updates the hint; measuring keeps going until STAGE_OK, a failure or a
            // disconnect.
            handler.obtainMessage(MSG_NO_FAT).sendToTarget();
        }
    }

    @Override
    public void onDeviceType(ScaleController.DeviceType deviceType) {
        // Unit and user data are pushed to the scale before the mode is chosen. Users under 10 get
        // weight only.
        if (deviceType == ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE) {
            measureController.setWeightUnitValue(WeightFormatter.getInstance().getUnit());
            measureController.storeUserInfo(user.getAge(), user.isMale(), user.getHeight());
            if (user.getAge() >= 10) {
                measureController.setMeasureMode(ScaleController.MeasureMode.MEASURE_WEIGHT_AND_BODY_FAT);
            } else {
                measureController.setMeasureMode(ScaleController.MeasureMode.MEASURE_WEIGHT_ONLY);
            }
        } else {
            // onError has no branch for this value, so it is only logged.
            onError(ScaleDevice.DeviceError.JHJK_DEV_NOT_SUPPORT);
        }

    }

    @Override
    public boolean confirmWeightUnit(float weight, ScaleController.WeightUnit unit) {
        return false;
    }

    @Override
    public void onError(ScaleDevice.DeviceError err) {
        Log.d(LOG_TAG, "errNo is: " + err);

        // Timeout and bad length end the stage. onMeasureDone then saves if weight was already
        // confirmed, otherwise it reports failure.
        if (err == ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT) {
            handler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        } else if (err == ScaleDevice.DeviceError.JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT) {
            // unit setting not applied, nothing to do

        } else if (err == ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH) {
            handler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();

        } else if (err == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            // Marks weight as confirmed so a weight-only result can be saved even when no fat
            // reading came.
            weightReady = true;
            handler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            startMeasuring();
            measureController.queryProfile();
        } else {
            // A disconnect runs the same done logic. After a save has started it does nothing;
            // with a confirmed weight it still saves.
            handler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        }
    }

    public void stopMeasuring() {
        measureController.abortWithError(ScaleDevice.DeviceError.JHJK_DEV_CONNECTION_LOST);
    }

    /**
     * handle timeout message
     */
    @Override
    public void onConnectionTimeout() {
        // Connection-stage timeout; the handler closes the activity with RESULT_CANCELED.
        handler.obtainMessage(MSG_TIMEOUT).sendToTarget();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public LogListener getLogListener() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_ENABLE_BLUETOOTH == requestCode) {
            Log.e(LOG_TAG, "enable bluetooth result: " + resultCode);
            // Any result other than RESULT_OK, including the user declining, aborts measuring and
            // closes the activity.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // bluetooth enabled, measuring goes on
                    break;
                default:
                    CommonUtils.showToast(this, R.string.str_bluetooth_open_failure);
                    stopMeasuring();
                    dotBlinker.stopBlinking();
                    setResult(RESULT_CANCELED);
                    finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_scale);
        bindViews();
        // Views must be bound first, since the dot blinker and scale callbacks update them.
        initMeasure();
    }

    @Override
    protected void onDestroy() {
        // However the screen is left, the dots stop and the scale search or link is released.
        dotBlinker.stopBlinking();
        stopMeasuring();
        super.onDestroy();
    }

    /**
     * Each step lasts 500 ms and the pattern repeats every 4 steps, 2 s in all: dot 3 only, then
     * dots 3 and 2, then all three, then none.
     */
    private class DotBlinker extends Thread {
        // Set before start, so a stop that comes before run begins is kept.
        private volatile boolean running = true;

        public void stopBlinking() {
            this.running = false;
        }

        @Override
        public void run() {
            int count = 1;
            // count > 0 also ends the loop when count overflows, after about 2^31 steps, roughly
            // 34 years at 500 ms each.
            while (running && count > 0) {
                if (count % 4 == 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.INVISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (count % 4 == 2) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.VISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (count % 4 == 3) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.VISIBLE);
                            indicatorDot1.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.INVISIBLE);
                            indicatorDot2.setVisibility(View.INVISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                try {
                    // An interrupted sleep skips the increment, so the same pattern is shown again
                    // rather than the loop ending.
                    Thread.sleep(500);
                    ++count;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            running = false;
        }
    }
}
