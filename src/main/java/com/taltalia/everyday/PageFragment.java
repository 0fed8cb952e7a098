package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for the four main pages. createPage maps page numbers 1 to 4 to their subclasses.
 */
public class PageFragment extends Fragment {

	/**
	 * The fragment's page number, read from the "ARG_PAGE" argument.
	 */
	protected int pageNumber;

	protected ViewGroup container;

	protected boolean active = false;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static PageFragment createPage(int pageNumber) {

		final Bundle args = new Bundle();
		final PageFragment fragment;

		args.putInt("ARG_PAGE", pageNumber);

		if (pageNumber == 1) {
			fragment = new PerDayFragment();
			// Page 1 is the first shown, so it starts active; the other pages wait for activate.
			fragment.active = true;
		}
		else if (pageNumber == 2)
			fragment = new CoachFragment();
		else if (pageNumber == 3)
			fragment = new GymFragment();
		else if (pageNumber == 4)
			fragment = new MyPerDayFragment();
		else
			fragment = null;

		// Set directly and also stored in the arguments, so onCreate can restore it when the
		// fragment is recreated.
		fragment.pageNumber = pageNumber;
		fragment.setArguments(args);

		return fragment;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public void onPageSelected(int page) {

	}

	/* Standard call back functions of fragment. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNumber = getArguments().getInt("ARG_PAGE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


}
