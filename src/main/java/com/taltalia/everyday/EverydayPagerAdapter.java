/*
 * Feeds a four-page pager with lazily created PageFragment pages and builds the matching tab
 * views. getItem caches each fragment by position and asks PageFragment.createPage for the 1-based
 * page number, and deactivateFragment reaches into that cache. createTabView keeps one inflated
 * view per page and restyles its label colour and icon for the selected or normal state on each
 * call.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

public class EverydayPagerAdapter
        extends FragmentPagerAdapter {

	final String logTag = "EVERYDAY_FP_ADAPTER";
	final int pageCount = 4;

	private int[] titles = new int[]{R.string.per_day, R.string.coach, R.string.gym, R.string.my_per_day};

	private int[] icons = new int[]{R.mipmap.per_day, R.mipmap.coach, R.mipmap.gym, R.mipmap.my_per_day};

	private int[] selectedIcons = new int[]{R.mipmap.per_day_clicked, R.mipmap.coach_clicked, R.mipmap.gym_clicked,
	                                        R.mipmap.my_per_day_clicked};

	/**
	 * One slot per page, filled the first time createTabView builds that page's tab and reused
	 * afterwards.
	 */
	private View[] tabViews = {null, null, null, null};
	private PageFragment[] fragments = new PageFragment[pageCount];

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			Log.d(logTag, "action is " + action);
			// Plays the click sound on touch down and returns false, so the touch still reaches
			// the tab's normal handling.
			if (action == MotionEvent.ACTION_DOWN)
				v.playSoundEffect(SoundEffectConstants.CLICK);
			return false;
		}
	};


	private Context context;

	public EverydayPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	private void initTab(int page, View tabView) {
		tabView.setOnTouchListener(touchListener);
	}

	@Override
	public Fragment getItem(int position) {
		if (fragments[position] == null)
			fragments[position] = PageFragment.createPage(position + 1);
		return fragments[position];
	}

	public View createTabView(int page, Boolean selected) {

		titles = new int[]{R.string.per_day, R.string.coach, R.string.gym, R.string.my_per_day};

		icons = new int[]{R.mipmap.per_day, R.mipmap.coach, R.mipmap.gym, R.mipmap.my_per_day};

		selectedIcons = new int[]{R.mipmap.per_day_clicked, R.mipmap.coach_clicked, R.mipmap.gym_clicked,
		                          R.mipmap.my_per_day_clicked};


		View tabView = tabViews[page];

		// Only a newly inflated view gets the touch listener, since a reused one already has it.
		if (tabView == null) {
			tabView = LayoutInflater.from(context).inflate(R.layout.tab_element, null);
			initTab(page, tabView);
		}

		TextView text = (TextView) tabView.findViewById(R.id.tab_label);
		text.setText(titles[page]);

		if (selected)
			text.setTextColor(ContextCompat.getColor(context, R.color.tab_selected));
		else
			text.setTextColor(ContextCompat.getColor(context, R.color.tab_normal));

		ImageView iconView = (ImageView) tabView.findViewById(R.id.tab_icon);

		if (selected)
			iconView.setImageResource(selectedIcons[page]);
		else
			iconView.setImageResource(icons[page]);

		tabViews[page] = tabView;
		return tabView;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(titles[position]);
	}

	/**
	 * Pages never requested through getItem have no fragment yet and are skipped.
	 */
	public void deactivateFragment(int index) {
		if (fragments[index] != null)
			fragments[index].deactivate();
	}
}
