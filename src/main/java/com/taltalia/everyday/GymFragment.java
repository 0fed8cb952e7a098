/*
 * Hosts three tabs (introduction, schedule and notices) in one fragment container and switches
 * between them through a RadioGroup. A checked change on the group sets currentTab, and showTab
 * then replaces the container's content with a newly created fragment for that tab. onCreateView
 * inflates the layout, wires the listeners and shows the introduction fragment directly, without
 * checking a radio button. onPageSelected maps a page position to a radio button, so paging drives
 * tab changes through the same checked-change listener.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.taltalia.everyday.user.m7.R;

public class GymFragment extends PageFragment {

    /**
     * The declaration order matches the fragments slots 0 to 2 used by showTab.
     */
    private enum Tab {
        INTRODUCTION, SCHEDULE, NOTICES
    }

    private Tab currentTab;
    /**
     * Holds one slot per Tab. A slot is overwritten with a new instance each time its tab is
     * shown, so it holds only the most recent one.
     */
    private android.support.v4.app.Fragment[] fragments = new android
            .support.v4.app.Fragment[3];
    private RadioGroup tabGroup;
    /**
     * Created only on the first onCreateView; the null check keeps the same Handler when the view
     * is recreated.
     */
    private Handler handler;

    private void showTab() {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        switch (currentTab) {
            case INTRODUCTION:
                Log.d("FRAG_GYM", "replace fragment to introduction fragment");
                // Each switch creates a new fragment, so a tab shown again starts with a fresh
                // instance.
                fragments[0] = new IntroductionFragment();
                transaction.replace(R.id.fragment_container, fragments[0]);
                break;
            case SCHEDULE:
                Log.d("FRAG_GYM", "replace fragment to schedule fragment");
                fragments[1] = new ScheduleFragment();
                transaction.replace(R.id.fragment_container, fragments[1]);
                break;
            case NOTICES:
                fragments[2] = new NoticesFragment();
                transaction.replace(R.id.fragment_container, fragments[2]);
                break;
        }
        // commit schedules the replacement to run later on the main thread rather than at once.
        transaction.commit();
    }

    private void showDefaultTab() {
        Log.d("FRAG_GYM", "add default fragment");
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        // The fragment placed here is not stored in fragments, and currentTab and the radio
        // selection are left unchanged.
        transaction.replace(R.id.fragment_container, new IntroductionFragment());
        transaction.commit();
    }

    /**
     * Only logs; tab switching comes from checkedChangeListener.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("FRAG_GYM", "Radio group item clicked");
        }
    };

    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d("FRAG_GYM", "radio group changed");
            // An id outside the three buttons leaves currentTab unchanged, so showTab shows the
            // previously set tab again.
            switch (checkedId) {
                case R.id.fragment_tool_bar_radio_1:
                    currentTab = Tab.INTRODUCTION;
                    break;
                case R.id.fragment_tool_bar_radio_2:
                    currentTab = Tab.SCHEDULE;
                    break;
                case R.id.fragment_tool_bar_radio_3:
                    currentTab = Tab.NOTICES;
                    break;
            }
            showTab();
        }
    };

    @Override
    public void onPageSelected(int position) {
        // Positions 0 to 2 pick the matching button, and any other position falls back to the
        // first. RadioGroup.check fires the checked-change listener only when the checked id
        // changes, so reselecting the current tab does not rebuild its fragment.
        switch (position) {
            case 0:
                tabGroup.check(R.id.fragment_tool_bar_radio_1); break;
            case 1:
                tabGroup.check(R.id.fragment_tool_bar_radio_2); break;
            case 2:
                tabGroup.check(R.id.fragment_tool_bar_radio_3); break;
            default:
                tabGroup.check(R.id.fragment_tool_bar_radio_1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("FRAG_GYM", "on create view");
        // The result of super is discarded, and this.container is reassigned to the gym layout
        // below.
        super.onCreateView(inflater, container, savedInstanceState);
        if (handler == null) {
            handler = new Handler();
        }
        this.container = (ViewGroup) inflater.inflate(
                R.layout.fragment_gym, container, false);

        tabGroup = (RadioGroup) this.container.findViewById(
                R.id.fragment_tool_bar_radio);
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);

        this.container.findViewById(R.id.fragment_tool_bar_radio_1)
                .setOnClickListener(toolbarClickListener);
        this.container.findViewById(R.id.fragment_tool_bar_radio_2)
                .setOnClickListener(toolbarClickListener);
        this.container.findViewById(R.id.fragment_tool_bar_radio_3)
                .setOnClickListener(toolbarClickListener);

        // Runs on every view creation, so a recreated view also starts on the introduction tab.
        showDefaultTab();

        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FRAG_GYM", "on destroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("FRAG_GYM", "on stop");
    }
}
