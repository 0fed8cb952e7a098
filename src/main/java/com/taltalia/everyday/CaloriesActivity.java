/*
 * Hosts two calorie views, consumption and intake, in one fragment container, switched by a radio
 * group placed in the action bar. onCreate inflates that group as the title and adds a consumption
 * fragment; each checked change creates a fresh fragment for the chosen mode and replaces the
 * container's content. The action bar button is shown only in intake mode and opens
 * FoodRecordActivity.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.taltalia.everyday.user.m7.R;

/**
 *  为用户提供卡路里消耗，以及日志记录等功能
 */
public class CaloriesActivity extends CommonActionBarFragmentActivity {
    private final String logTag = "CALORIES";

    RadioGroup radioGroup;
    /**
     * Index 0 holds the consumption fragment and index 1 the intake one; each slot is filled only
     * when its radio button is checked.
     */
    private Fragment[] fragments = new Fragment[2];

    private Mode currentMode = Mode.CONSUME;

    enum Mode {
        CONSUME,
        INCOME
    }

    /**
     * An unmatched id keeps the current mode, and switchFragment still runs for it.
     */
    RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d(logTag, "radio group changed");
            switch (checkedId) {
                case R.id.calories_consume_today:
                    fragments[0] = new CalorieConsumeFragment();
                    currentMode = Mode.CONSUME;
                    break;
                case R.id.calories_income_today:
                    fragments[1] = new CaloriesIncomeFragment();
                    currentMode = Mode.INCOME;
                    break;
                default:
                    break;
            }
            switchFragment();
        }
    };

    /**
     * The first fragment is added directly and is not stored in fragments.
     */
    private void addInitialFragment() {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        CalorieConsumeFragment fragment = new CalorieConsumeFragment();
        transaction.add(R.id.fragment_calories_container, fragment);
        transaction.commit();
    }

    /**
     * Each mode also sets the action bar button: hidden for consumption, visible and enabled for
     * intake.
     */
    private void switchFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (currentMode) {
            case CONSUME:
                transaction.replace(R.id.fragment_calories_container, fragments[0]);
                setSaveState(View.GONE, false);
                break;
            case INCOME:
                transaction.replace(R.id.fragment_calories_container, fragments[1]);
                setSaveState(View.VISIBLE,true);
                break;
            default:
                break;
        }
        transaction.commit();
    }


    @Override
    public void onComplete(View v) {
        startActivity(new Intent(getBaseContext(), FoodRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calories);
        View title = View.inflate(this, R.layout.calories_action_bar, null);
        setTitle(title);
        // The inflated title view is itself the RadioGroup.
        radioGroup = (RadioGroup) title;
        radioGroup.setOnCheckedChangeListener(checkListener);
        setBackText(R.string.per_day);
        addInitialFragment();
    }


}
