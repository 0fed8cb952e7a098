/*
 * Shows the current user's latest measure record as a score, a conclusion, a date and an
 * expandable table of body items, and starts manual or automatic measuring. onCreate sets up the
 * action bar and calls bindUser, which loads the user and latest record and hands them to
 * showLastMeasure; that fills the header and rebuilds the table through fillTable and addRow. When
 * a measuring screen returns RESULT_OK, or a delete from the action bar succeeds,
 * reloadLastMeasure reads the latest record again and redraws everything. All rows share one click
 * listener, which uses tableRows to collapse the others before expanding the clicked row.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.ApiError;
import com.taltalia.data.MeasureCallback;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.body.BodyItem;
import com.taltalia.everyday.body.BodyReport;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BodyDetailActivity extends CommonActionBarFragmentActivity {
    private ScrollView scrollView;
    private TextView nicknameText;
    private CircularImageView headImage;
    private TextView scoreText;
    private TextView conclusionText;
    private TextView dateText;
    private UserProfile user;
    private MeasureRecord lastMeasure;

    private View manualGroup;
    private View autoGroup;

    /**
     * Looked up again on every fillTable call, so it always points at the current layout's table.
     */
    TableLayout detailTable;
    /**
     * Holds every row added, so collapseAll can clear the previous
     * selection. The list is replaced on each fillTable call.
     */
    ArrayList<WeakReference<View>> tableRows;

    /**
     * Passes the user's id and height as extras; request code 1 is one of the two codes
     * onActivityResult reloads on.
     */
    private View.OnClickListener manualListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ManualMeasureActivity.class);
            intent.putExtra("measure_uid", user.getId());
            intent.putExtra("measure_user_height", user.getHeight());
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Request code 2 is the other code that triggers a reload when the measuring screen returns
     * RESULT_OK.
     */
    private View.OnClickListener autoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), AutoMeasureActivity.class);
            startActivityForResult(intent, 2);
        }
    };

    /**
     * A selected row collapses on click; any other row first collapses every row, then expands
     * itself and becomes the selected one.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideDetail(view);
            } else {
                collapseAll();
                showDetail(view);
                view.setSelected(true);
                // Posted so the check runs after the expanded row has been laid out. If the row's
                // bottom plus the scroll view's top plus 75dp passes the screen height, the row's
                // bottom is scrolled to the visible bottom: with bottom 1200, top 150 and 75dp as
                // 150px, 1500 exceeds a 1280 screen, and with a visible height of 1000 it scrolls
                // to 200.
                scrollView.post(new Runnable() {
                    public void run() {
                        final int expectedBottom = (int) (view.getBottom() + scrollView.getTop() + CommonUtils.dipToPixels(75.0f, BodyDetailActivity.this));
                        int visibleHeight = scrollView.getBottom() - scrollView.getTop();
                        if (expectedBottom > CommonUtils.getScreenHeight(BodyDetailActivity.this)) {
                            scrollView.scrollTo(0, view.getBottom() - visibleHeight);
                        }
                    }
                });
            }
        }
    };

    private void bindUser() {
        Context context = getApplicationContext();
        ActivityHelper helper = ActivityHelper.getInstance(context, null);
        BitmapCache cache = BitmapCache.getInstance();
        user = helper.getUser(context);
        headImage = (CircularImageView) findViewById(R.id.body_detail_user_head);
        cache.displayImage(user.getImgPath(), user.getImg(), context, headImage);
        nicknameText = (TextView) findViewById(R.id.body_detail_user_nickname);
        nicknameText.setText(user.getNickname());
        manualGroup = findViewById(R.id.body_detail_measure_manually_group);
        if (manualGroup != null) {
            manualGroup.setOnClickListener(manualListener);
        }
        autoGroup = findViewById(R.id.body_detail_measure_auto_group);
        if (autoGroup != null) {
            autoGroup.setOnClickListener(autoListener);
        }
        // The latest record is read here at start and again on each reload.
        lastMeasure = helper.getLatestMeasure(context);
        showLastMeasure(lastMeasure);
    }


    private void hideDetail(View view) {
        View detailArea = view.findViewById(R.id.body_detail_element_detail_area);
        detailArea.setVisibility(View.GONE);
    }

    /**
     * Only a score strictly above 80 gets the good indicator; a null record or a score of 80 or
     * less gets the problem image.
     */
    public static void setIndicatorImage(UserProfile profile, MeasureRecord record, ImageView imageView) {
        if (record == null) {
            imageView.setImageResource(R.mipmap.per_day_body_problem);
        } else {
            BodyReport report = BodyReport.fromRecord(record);
            if (report.buildConclusion(profile).getScore() > 80) {
                imageView.setImageResource(R.mipmap.body_state_good_indicator);
            } else {
                imageView.setImageResource(R.mipmap.per_day_body_problem);
            }
        }
    }

    /**
     * Uses the same above-80 threshold as setIndicatorImage, and with no record shows a
     * not-measured text in the problem color.
     */
    public static void setScoreColor(UserProfile user, MeasureRecord measureRecord, TextView scoreView, Context ctx) {
        if (measureRecord == null) {
            scoreView.setTextColor(CommonUtils.getColor(R.color.per_day_body_problem, ctx));
            scoreView.setText(R.string.body_problem_not_measure_yet);
        } else {
            BodyReport report = BodyReport.fromRecord(measureRecord);
            BodyReport.Conclusion conclusion = report.buildConclusion(user);
            if (conclusion.getScore() > 80) {
                scoreView.setTextColor(CommonUtils.getColor(R.color.per_day_body_healthy, ctx));
            } else {
                scoreView.setTextColor(CommonUtils.getColor(R.color.per_day_body_problem, ctx));
            }
            scoreView.setText(conclusion.getDescription());
        }

    }


    /**
     * The views are looked up on each call, so this works both at start and on every reload.
     */
    private void showLastMeasure(MeasureRecord lastMeasure) {
        scrollView = (ScrollView) findViewById(R.id.body_detail_scroll);
        scoreText = (TextView) findViewById(R.id.body_detail_score_number);
        conclusionText = (TextView) findViewById(R.id.body_detail_conclusion);
        dateText = (TextView) findViewById(R.id.body_detail_measure_date_time);
        dateText.setText(formatDate(lastMeasure));
        // Both callers pass the field itself, so testing this.lastMeasure matches the parameter.
        // With no record the score shows "100", the date shows the current time and there is
        // nothing to delete; a record can be deleted from the action bar.
        if (this.lastMeasure == null) {
            scoreText.setText("100");
            conclusionText.setText(R.string.body_conclusion_not_measure);
            setSaveState(View.GONE, false);
        } else {
            setSaveState(View.VISIBLE, true);
            BodyReport bodyReport = BodyReport.fromRecord(lastMeasure);
            BodyReport.Conclusion conclusion = bodyReport.buildConclusion(user);
            scoreText.setText(Integer.toString(conclusion.getScore()));
            conclusionText.setText(conclusion.getConclusion());
        }
        // A null record leaves the table empty.
        fillTable(lastMeasure);
    }

    /**
     * With no record the current time is shown; the pattern puts spaces around the separators and
     * uses 24-hour hours.
     */
    private String formatDate(MeasureRecord record) {
        Calendar calendar = Calendar.getInstance();
        if (record != null) {
            calendar.setTimeInMillis(record.getTimestamp());
        } // else use current date & time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy - MM - dd HH : mm");
        return dateFormat.format(calendar.getTime());
    }

    private void reloadLastMeasure() {

        // Skips the redraw when the context is gone or the screen is finishing, since the deletion
        // callback can arrive late.
        Context context = getBaseContext();
        if (context != null && !isFinishing()) {
            lastMeasure = ActivityHelper.getInstance(context, null).getLatestMeasure(context);
            showLastMeasure(lastMeasure);
        }
    }

    private void showDetail(View view) {
        View detailArea = view.findViewById(R.id.body_detail_element_detail_area);
        detailArea.setVisibility(View.VISIBLE);
    }

    /**
     * Rows whose references have been cleared are skipped.
     */
    private void collapseAll() {
        for (WeakReference<View> viewRef : tableRows) {
            View view = viewRef.get();
            if (view != null) {
                hideDetail(viewRef.get());
                view.setSelected(false);
            }
        }
    }

    /**
     * Old rows are removed and the list is replaced, so collapseAll only touches rows of the
     * current record.
     */
    private void fillTable(MeasureRecord record) {
        detailTable = (TableLayout) findViewById(R.id.body_detail_table);
        detailTable.removeAllViews();
        tableRows = new ArrayList<WeakReference<View>>();
        if (record != null) {
            BodyReport report = BodyReport.fromRecord(record);
            ArrayList<BodyItem> items = report.buildItems(user);
            LayoutInflater inflater = LayoutInflater.from(this);
            Context context = getBaseContext();
            for (BodyItem item : items) {
                BodyDetailView itemView = new BodyDetailView(inflater, item, context);
                addRow(itemView.getRow());
            }
            detailTable.requestLayout();
        }
    }

    /**
     * Needs fillTable to have created tableRows first.
     */
    public void addRow(TableRow row) {
        detailTable.addView(row);
        row.setOnClickListener(rowClickListener);
        tableRows.add(new WeakReference<View>(row));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled measurement leaves the shown record as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                reloadLastMeasure();
            }
        }
    }

    /**
     * The action bar button shows the delete icon; it removes the latest record by user id and
     * timestamp and does nothing when there is no record. On error the display is kept and the
     * request error is shown.
     */
    @Override
    public void onComplete(View view) {
        if (lastMeasure != null) {
            MeasureUploader.getInstance().deleteRecord(user.getId(), lastMeasure.getTimestamp(), getBaseContext(), new MeasureCallback() {
                @Override
                public void onError(ApiError err) {
                    CommonUtils.showRequestError(BodyDetailActivity.this, err);
                }

                @Override
                public void onSuccess(ArrayList<MeasureRecord> records) {
                    reloadLastMeasure();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_detail);
        setTitle(R.string.body_detail);
        setBackText(R.string.per_day);
        setSaveIconResource(R.mipmap.delete_button);
        bindUser();
    }
}
