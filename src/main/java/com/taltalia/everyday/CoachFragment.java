/*
 * Builds the coaching page, picking at creation between a member layout with three toolbar tabs,
 * swapped in as child fragments, and a non-member layout that lists star coaches and the remaining
 * coaches with trial-booking buttons. On the non-member path the lists cached by ActivityHelper
 * are shown at once, then replaced when its loader calls back; each pass sorts by id, derives the
 * non-star list and resets which list is visible. Trial info follows the same cached-then-fetched
 * pattern, and both adapters redraw when it changes so each booking button reflects the current
 * trial. A booking tap either asks the user to complete their profile or opens the confirm screen
 * with request code 1, whose OK result reloads the trial info.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.Coach;
import com.taltalia.data.TrialInfo;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.BookingChecker;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CoachFragment extends PageFragment {

    // Lists
    private ListView starCoachList;
    /**
     * Shown instead of starCoachList when the other-coach selector is checked or when there are no
     * star coaches.
     */
    private ListView professionCoachList;

    /**
     * Full list from ActivityHelper, sorted by id in place; computeOtherCoaches reads it and
     * expects it non-null.
     */
    private ArrayList<Coach> allCoaches;
    /**
     * Star subset, also sorted by id; a null or empty list hides the selector and leaves only the
     * other list visible.
     */
    private ArrayList<Coach> starCoaches;
    /**
     * allCoaches minus every coach whose id appears in starCoaches, kept in allCoaches' id order;
     * rebuilt on each load.
     */
    private ArrayList<Coach> otherCoaches;

    // Trial coach
    private TrialInfo trialCoach;

    // Adapters
    private StarCoachAdapter starCoachAdapter;
    /**
     * Backs professionCoachList and renders otherCoaches.
     */
    private OtherCoachAdapter professionCoachAdapter;

    // multi-panel UI
    private RadioGroup toolBarRadio;

    // Persitent top subcategory radio group
    private RadioGroup coachTypeRadio;
    private TextView coachTitleText;

    /**
     * Records which selector the user last picked; set only by the coachTypeRadio listener.
     */
    boolean isStarSelected = true;
    private TextView coachTitle;

    // Fragments
    private Fragment[] tabFragments = new Fragment[3];

    // Tabs
    private enum TabType { MY_COACH, MY_COURSE, MY_WORKOUT_PLAN }
    /**
     * Picks which tabFragments slot showSelectedTab puts in the container; slot 0, 1 and 2 follow
     * the enum order.
     */
    private TabType currentTab = TabType.MY_COACH;

    /**
     * Each check builds a fresh fragment for the chosen slot before showing it, so a tab's earlier
     * state is not kept between switches.
     */
    RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // create the fragments
            switch (checkedId) {
                case R.id.fragment_coach2_tool_bar_radio_1:
                    tabFragments[0] = new CoachMyCoachFragment();
                    currentTab = TabType.MY_COACH;
                    break;
                case R.id.fragment_coach2_tool_bar_radio_2:
                    tabFragments[1] = new LessonRecordFragment();
                    currentTab = TabType.MY_COURSE;
                    break;
                case R.id.fragment_coach2_tool_bar_radio_3:
                    tabFragments[2] = new CoachTeamFragment();
                    currentTab = TabType.MY_WORKOUT_PLAN;
                    break;
            }

            // show the fragment
            showSelectedTab();
        }
    };

    /**
     * Only logs the tap; the actual tab or list change comes from the RadioGroup's checked-change
     * listeners.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("FRAGMENT_COACH", "Radio group item clicked");
        }
    };

    /**
     * Maps pager positions 0 to 2 onto the toolbar buttons, and any other position onto the first.
     * Checking a button fires tabCheckListener, which swaps the shown fragment. toolBarRadio is
     * assigned only by initMemberView: the non-member layout has no tabs to pick.
     */
    @Override
    public void onPageSelected(int position) {
        if (toolBarRadio == null) return;
        // check the corresponding button
        switch(position) {
            case 0: toolBarRadio.check(R.id.fragment_coach2_tool_bar_radio_1); break;
            case 1: toolBarRadio.check(R.id.fragment_coach2_tool_bar_radio_2); break;
            case 2: toolBarRadio.check(R.id.fragment_coach2_tool_bar_radio_3); break;
            default: toolBarRadio.check(R.id.fragment_coach2_tool_bar_radio_1); break;
        }

    }

    /*
        Called from confirm activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passing the result to the superclass first keeps the base fragment's handling intact.
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed confirmations leave the trial info and buttons as they are.
        if (resultCode != Activity.RESULT_OK) return; // We only care that result is ok

        switch (requestCode) {
            // Request code 1 is the one openConfirmReserve uses, so this runs after a booking is
            // confirmed.
            case 1:

                // Make sure to refresh latest trial coach
                ActivityHelper helper = ActivityHelper.getInstance(getContext(), null);
                // The cached value updates the buttons right away; the fetch below replaces it
                // once the fresh value arrives.
                this.trialCoach = helper.getTrialInfo(getContext());
                // Both lists redraw so every row's button re-runs updateTryButton against the new
                // trial coach id.
                starCoachAdapter.notifyDataSetChanged();
                professionCoachAdapter.notifyDataSetChanged();

                // Refresh trial info again through the callback
                helper.fetchTrialInfo(getContext(), new ActivityHelper.CoachCallback() {
                    @Override
                    public void onTrialInfoLoaded(TrialInfo trialInfo) {
                        // The fetched value overwrites the cached one, and the adapters are
                        // notified again to pick it up.
                        CoachFragment.this.trialCoach = trialInfo;
                        starCoachAdapter.notifyDataSetChanged();
                        professionCoachAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    /**
     * Chooses the layout, which fills the inherited container field, and returns that view as the
     * fragment's root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // Must run after the superclass call, because it replaces container with the inflated
        // layout returned below.
        initContentView(inflater, parent);
        return container;
    }

    /**
     * Reads the cached trial info for the first render and starts a fetch whose callback stores
     * the result and redraws any existing adapters.
     */
    private void loadTrialAndAdapters(final LayoutInflater inflater) {

        // Get trial info
        ActivityHelper helper = ActivityHelper.getInstance(getContext(), null);

        // current value first
        this.trialCoach = helper.getTrialInfo(getContext());

        // then refresh through the callback
        helper.fetchTrialInfo(getContext(), new ActivityHelper.CoachCallback() {
            @Override
            public void onTrialInfoLoaded(TrialInfo trialInfo) {
                // update trialCoach when refreshed
                CoachFragment.this.trialCoach = trialInfo;
                // If the callback arrives before initNonMemberView has built the adapters, one is
                // created here; otherwise the existing one is just notified.
                if (starCoachAdapter == null) {
                    starCoachAdapter = new StarCoachAdapter(inflater);
                } else {
                    starCoachAdapter.notifyDataSetChanged();
                }
                if (professionCoachAdapter == null) {
                    professionCoachAdapter = new OtherCoachAdapter(inflater);
                } else {
                    professionCoachAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Determines whether it's a coach member or not.
     * According to different scenarios, display different layout and content
     */
    private void initContentView(final LayoutInflater inflater, final ViewGroup parent) {

        // Check coach member tag
        boolean isMember = ActivityHelper.getInstance(getContext(), null).isCoachMember(getContext());

        // Init different views as needed
        if (isMember) {
            // Members see tabs only, so no coach lists or trial info are loaded on this path.
            initMemberView(inflater, parent);
        } else {
            // Trial info is loaded first so the adapters built in initNonMemberView can already
            // mark the booked coach.
            loadTrialAndAdapters(inflater);
            initNonMemberView(inflater, parent);
        }
    }

    /**
     * Called for every bound row, so the button's state and click listener are reset each time a
     * recycled row shows a new coach.
     */
    private void setupTryButton(Button tryNowBtn, final int coachId) {
        if (tryNowBtn == null) return;

        // Sets text and enabled state before the listener is attached; a disabled button for the
        // trial coach takes no taps.
        updateTryButton(tryNowBtn, coachId);
        final ActivityHelper helper = ActivityHelper.getInstance(getContext(), null);
        tryNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Require a photo and a valid id card, otherwise offer to open the profile page

                UserProfile up = helper.getUser(getContext());
                // Booking needs both a non-empty profile image path and an id card that
                // BookingChecker accepts; failing either shows the prompt instead.
                if (up.getImg().isEmpty() || !new BookingChecker().isValidIdCard(up.getIdCard())) {

                    // The dialog is styled after show(), so message size, width and background are
                    // applied to the already-shown window.
                    final UpdateDialog dialog = new UpdateDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog.create();
                    }
                    dialog.show();
                    dialog.setMessage(R.string.text_must_be_download_photo);

                    // Replaces the default dialog window background with the rounded white
                    // drawable.
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);     //设置窗口背景

                    // Text size 20 and at most 12 ems per line keep the prompt readable inside the
                    // dialog.
                    dialog.getMessageView().setTextSize(20);
                    dialog.getMessageView().setMaxEms(12);


                    // The confirm button is relabelled to lead to the profile settings, while
                    // cancel simply closes the dialog.
                    dialog.getConfirmButton().setText(R.string.go_to_setting);
                    dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The dialog is dismissed first so it does not stay open behind the
                            // profile screen.
                            startActivity(new Intent(getActivity(), UserProfileActivity.class));

                        }
                    });
                    dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                } else {
                    // Open the reservation confirmation
                    openConfirmReserve(coachId);
                }
            }
        });
    }


    /**
     * true pulls the other-coach list up by 3 dp converted to pixels (a negative top margin);
     * false puts it back at zero.
     */
    private void setListTopMargin(Boolean margin) {

        RelativeLayout.LayoutParams layoutParams;

        // The list's layout params are changed in place and set again so the new margin takes
        // effect.
        layoutParams = (RelativeLayout.LayoutParams) professionCoachList.getLayoutParams();

        if (margin) {
            // Used only when the star selector is hidden, so the list sits closer to the plain
            // title text shown above it.
            layoutParams.setMargins(0, (int) CommonUtils.dipToPixels(-3, getContext()), 0, 0);
            professionCoachList.setLayoutParams(layoutParams);

        } else {
            layoutParams.setMargins(0, 0, 0, 0);
            professionCoachList.setLayoutParams(layoutParams);

        }

    }

    /**
     * Sort by coach id, from small to large
     */
    private void sortByOrder(ArrayList<Coach> coaches) {
        // Sorts in place, so the lists held by ActivityHelper are reordered too.
        Collections.sort(coaches, new Comparator() {
            public int compareCoaches(Coach o1, Coach o2) {
                // Ascending by id: for ids 7 and 3 the result is 4, so the coach with id 3 comes
                // first.
                return o1.getId() - o2.getId();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCoaches((Coach) o1, (Coach) o2);
            }
        });
    }

    /**
     * Init coach member UI with tabs, tab header and tab fragments
     */
    private void initMemberView(LayoutInflater inflater, ViewGroup parent) {
        Log.d("FRAGMENT_COACH", "init as coach member");
        // The member layout replaces any previous container and holds the toolbar and the fragment
        // container.
        container = (ViewGroup) inflater.inflate(R.layout.fragment_coach_with_coach, parent, false);

        // attach tabs listeners
        toolBarRadio = (RadioGroup) container.findViewById(R.id.fragment_coach2_tool_bar_radio);
        // Checking a toolbar button, by tap or from onPageSelected, goes through tabCheckListener
        // to swap the fragment.
        toolBarRadio.setOnCheckedChangeListener(tabCheckListener);

        // attach button listeners
        container.findViewById(R.id.fragment_coach2_tool_bar_radio_1).setOnClickListener(tabClickListener);
        container.findViewById(R.id.fragment_coach2_tool_bar_radio_2).setOnClickListener(tabClickListener);
        // All three buttons share the logging click listener.
        container.findViewById(R.id.fragment_coach2_tool_bar_radio_3).setOnClickListener(tabClickListener);

        // add default fragment
        addDefaultTab();
    }


    /**
     * Only the coach matching trialCoach.getCid() is disabled; its text shows whether the trial
     * has been taken or only booked, while every other coach, or all of them when trialCoach is
     * null, stays bookable.
     */
    private void updateTryButton(Button tryNowBtn, int coachId) {
        if (trialCoach != null && trialCoach.getCid() == coachId) {
            tryNowBtn.setEnabled(false);
            // isExperienced distinguishes a trial already taken from one only booked.
            if (trialCoach.isExperienced()) {
                tryNowBtn.setText(R.string.text_try_already_experience);
            } else {
                tryNowBtn.setText(R.string.text_try_already_book);
            }
        } else {
            // Re-enables the button explicitly, since a recycled row may previously have shown the
            // disabled trial coach.
            tryNowBtn.setEnabled(true);
            tryNowBtn.setText(R.string.text_try_book_coach);
        }
    }

    /**
     * Add My Coach fragment when initializing the tab content view
     */
    private void addDefaultTab() {
        Log.d("FRAGMENT_COACH", "add default fragment: my_coach");
        // Fills the container with My Coach at first display; tabFragments[0] stays unset until
        // the first toolbar check.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes whatever fragment is already in the container before adding the new one.
        transaction.replace(R.id.fragment_coach2_container, new CoachMyCoachFragment());
        transaction.commit();
    }

    /**
     * Show corresponding tab fragment based on tab type clicked
     */
    private void showSelectedTab() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The slot read here is the one tabCheckListener has just filled for the same tab.
        switch (currentTab) {
            case MY_COACH:
                transaction.replace(R.id.fragment_coach2_container, tabFragments[0]);
                break;
            case MY_COURSE:
                transaction.replace(R.id.fragment_coach2_container, tabFragments[1]);
                break;
            case MY_WORKOUT_PLAN:
                Log.d("FRAGMENT_COACH", "showing workout plan");
                transaction.replace(R.id.fragment_coach2_container, tabFragments[2]);
                break;
        }

        // The swap only happens once the transaction is committed.
        transaction.commit();
    }


    /**
     * Fills one row from coachList.get(position); a null list leaves the row's views as they were.
     */
    private void bindCoachItem(int position, ArrayList<Coach> coachList, ImageView coachPhoto,
                               CircularImageView coachHeadPhoto, TextView coachNameBig,
                               TextView coachTypeTitle, TextView coachDesc, Button bookNowBtn) {

        if (coachList != null) {

            // Get coach object
            Coach coach = coachList.get(position);

            // The placeholder is set first so a reused row shows it, not the previous coach's
            // picture, until displayImageDefault sets the new image.
            coachPhoto.setImageResource(R.mipmap.iv_not_rectangle_loading_image);

            // Coach photo
            BitmapCache.getInstance().displayImageDefault(coach.getImagePath(), coach.getImageUri(), getContext(), coachPhoto);

            // Setup coach head photo
            coachHeadPhoto.setImageResource(R.mipmap.mei_splash);
            // The head photo follows the same placeholder-then-load order as the main photo.
            BitmapCache.getInstance().displayImageDefault(coach.getHeadPath(), coach.getHeadUri(), getContext(), coachHeadPhoto);

            // Set coach name
            coachNameBig.setText(coach.getName());

            // Set coach type
            coachTypeTitle.setText(coach.getTitle());

            // Set desc
            coachDesc.setText(coach.getInfo());

            // Setup try now button
            setupTryButton(bookNowBtn, coach.getId());
        }
    }


    /*
        Opens the reservation confirmation for the given coach
     */
    private void openConfirmReserve(int id) {
        // The confirm screen receives a target type of 2, the chosen coach id and the current
        // trial info as extras.
        Intent i = new Intent(getContext(), ConfirmReserveActivity.class);
        i.putExtra("confirm_target", 2);
        i.putExtra("confirm_coach_id", id);
        i.putExtra("confirm_try", this.trialCoach);
        // Request code 1 routes the result back to onActivityResult, which refreshes the trial
        // info.
        startActivityForResult(i, 1);
    }


    /**
     * Init coach UI without member (not bound with coach),
     * displaying star coaches and profession coaches list
     */
    private void initNonMemberView(LayoutInflater inflater, ViewGroup parent) {
        Log.d("FRAGMENT_COACH", "init as no coach member");
        // Inflate container
        container = (ViewGroup) inflater.inflate(R.layout.fragment_coach, parent, false);

        // Log clicks on the star and other coach selectors
        container.findViewById(R.id.coach_star_selector).setOnClickListener(tabClickListener);

        container.findViewById(R.id.coach_other_selector).setOnClickListener(tabClickListener);

        // Create list view for star and profession coaches and attach adapter
        starCoachList = (ListView) container.findViewById(R.id.lv_start_coach);
        // Both lists share one row layout; only the data source in their adapters differs.
        professionCoachList = (ListView) container.findViewById(R.id.lv_profession_coach);
        // Fresh adapters are attached here even if loadTrialAndAdapters' callback already created
        // some; later calls notify whichever are stored.
        starCoachAdapter = new StarCoachAdapter(inflater);
        starCoachList.setAdapter(starCoachAdapter);
        professionCoachAdapter = new OtherCoachAdapter(inflater);
        professionCoachList.setAdapter(professionCoachAdapter);

        coachTitle = (TextView) container.findViewById(R.id.coach_title);

        // The selector toggles between the two lists; refreshCoachVisibility hides it when there
        // are no star coaches.
        coachTypeRadio = (RadioGroup) container.findViewById(R.id.coach_type_radio);

        coachTitleText = (TextView) container.findViewById(R.id.coach_title_text);

        // Tab selections

        coachTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                Log.d("FRAGMENT_COACH", "checked id is: " + id);
                // Star selected: the star title and list show and the other list hides; the other
                // selector does the reverse.
                if (R.id.coach_star_selector == id) {
                    Log.d("FRAGMENT_COACH", "star coach selected");
                    isStarSelected = true;
                    coachTitle.setText(R.string.star_coach);
                    starCoachList.setVisibility(View.VISIBLE);
                    professionCoachList.setVisibility(View.GONE);
                } else if (R.id.coach_other_selector == id) {
                    Log.d("FRAGMENT_COACH", "other coach selected");

                    isStarSelected = false;
                    coachTitle.setText(R.string.other_coach);
                    starCoachList.setVisibility(View.GONE);
                    professionCoachList.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs last because it touches coachTypeRadio, coachTitle, coachTitleText and both lists,
        // all found above.
        loadCoachLists();
    }

    /**
     * Loads coach list for all coaches and star coaches
     * Updates the view
     */
    private void loadCoachLists() {
        // Captured once so the callback can check whether this same activity is still alive.
        final Context activity = getActivity();
        ActivityHelper helper = ActivityHelper.getInstance(activity, null);

        // Current lists first
        allCoaches = helper.getCoaches(activity);
        // Cached lists are shown at once; the loadCoaches callback below replaces them.
        starCoaches = helper.getStarCoaches(activity);
        // Both lists are sorted before computeOtherCoaches, so otherCoaches inherits the ascending
        // id order.
        sortByOrder(allCoaches);
        sortByOrder(starCoaches);
        // Must precede refreshCoachVisibility, whose adapter notify reads otherCoaches.
        computeOtherCoaches();
        // Chooses between the selector layout and the single list based on whether starCoaches is
        // empty.
        refreshCoachVisibility();

        // Then refreshed lists through the callback
        helper.loadCoaches(getActivity(),
                new ActivityHelper.CoachListCallback() {
                    @Override
                    public void onCoachesLoaded(ArrayList<Coach> newCoachList, ArrayList<Coach> newStarCoaches) {
                        // Skips the update when the captured context is null or its activity is
                        // closing, so views of a closing screen are not touched.
                        if (activity == null || ((Activity)activity).isFinishing())
                            return; // Activity gone or finishing

                        // Refresh view with updated lists
                        allCoaches = newCoachList;
                        // Each new list is sorted as soon as it is stored, then the derived list
                        // and visibility are rebuilt in the same order as above.
                        sortByOrder(allCoaches);
                        starCoaches = newStarCoaches;
                        sortByOrder(starCoaches);
                        // Recomputed because both source lists have been replaced.
                        computeOtherCoaches();
                        refreshCoachVisibility();
                    }
                });
    }

    /**
     * Shows the star/other selector or only the other coaches list,
     * depending on whether there are star coaches
     */
    private void refreshCoachVisibility() {
        // Null and empty are treated alike: no star coaches to show.
        boolean isStarListEmpty = starCoaches == null || starCoaches.size() == 0;

        // With no star coaches, the selector and its title hide, the plain title shows and only
        // the other list remains.
        if (isStarListEmpty) {
            coachTypeRadio.setVisibility(View.GONE);
            coachTitle.setVisibility(View.GONE);

            coachTitleText.setVisibility(View.VISIBLE);
            // The margin is adjusted to the plain-title layout; the else branch resets it to zero.
            setListTopMargin(true);

            starCoachList.setVisibility(View.GONE);
            professionCoachList.setVisibility(View.VISIBLE);
            professionCoachAdapter.notifyDataSetChanged();
            // Returns the list to its top so a refreshed list is not left scrolled partway down.
            professionCoachList.setSelectionAfterHeaderView(); // Scroll back to top

        } else {
            // With star coaches, the selector is shown and the visible list follows whichever
            // button is checked.
            setListTopMargin(false);
            coachTitle.setVisibility(View.VISIBLE);
            coachTitleText.setVisibility(View.GONE);
            coachTypeRadio.setVisibility(View.VISIBLE);
            // If neither selector button is checked, no case matches and both lists keep their
            // current visibility.
            switch (coachTypeRadio.getCheckedRadioButtonId()) {
                case R.id.coach_star_selector:
                    starCoachList.setVisibility(View.VISIBLE);
                    professionCoachList.setVisibility(View.GONE);
                    // Update view accordingly
                    starCoachAdapter.notifyDataSetChanged();
                    // Scrolls the refreshed star list back to its first row.
                    starCoachList.setSelectionAfterHeaderView(); // Scroll back to top
                    break;
                case R.id.coach_other_selector:
                    starCoachList.setVisibility(View.GONE);
                    professionCoachList.setVisibility(View.VISIBLE);
                    // Update view accordingly
                    professionCoachAdapter.notifyDataSetChanged();
                    professionCoachList.setSelectionAfterHeaderView(); // Scroll back to top
                    break;
            }
        }
    }

    /**
     * Copy the complete coach list without the star coaches, and set the result as other coaches
     */
    private void computeOtherCoaches() {

        // The copy holds the same Coach references as allCoaches, so remove(Object) below finds
        // the very instance even by identity.
        this.otherCoaches = new ArrayList<>(this.allCoaches);
        // Compares every coach with every star coach by id, so cost grows with the product of both
        // sizes; both lists must be non-null.
        for (int i = 0; i < allCoaches.size(); ++i) {
            for (int j = 0; j < starCoaches.size(); ++j) {
                // Matching is by id, not by object; for all ids 1, 2, 3 and star id 2,
                // otherCoaches ends as 1, 3.
                if (allCoaches.get(i).getId() == starCoaches.get(j).getId()) {
                    // Removes from the copy only, so the indexes used on allCoaches stay valid
                    // while looping.
                    otherCoaches.remove(allCoaches.get(i));

                }
            }

        }

    }

    /**
     * Caches one row's child views in the view's tag so recycled rows skip findViewById.
     */
    private class CoachViewHolder {
        ImageView photo;
        CircularImageView headPhoto;
        TextView nameText;
        TextView typeText;
        TextView descText;
        Button tryButton;
    }

    /**
     * Renders starCoaches; it reads the field on each call, so replacing the list and notifying is
     * enough to refresh.
     */
    private class StarCoachAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private StarCoachAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of failing.
            return starCoaches == null ? 0 : starCoaches.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position - 1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            CoachViewHolder holder;
            // A new row is inflated only when the ListView has no view to recycle; its holder is
            // stored as the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.coach_list_element, parent, false);
                holder = new CoachViewHolder();
                holder.photo = (ImageView) view.findViewById(R.id.coach_photo);
                holder.headPhoto = (CircularImageView) view.findViewById(R.id.coach_head_photo);
                holder.nameText = (TextView) view.findViewById(R.id.coach_name_big);
                holder.typeText = (TextView) view.findViewById(R.id.coach_type_title);
                holder.descText = (TextView) view.findViewById(R.id.coach_desc);
                holder.tryButton = (Button) view.findViewById(R.id.btn_coach_free_try);
                view.setTag(holder);
            } else {
                view = convertView;
                // A recycled view already carries the holder set when it was first inflated.
                holder = (CoachViewHolder) convertView.getTag();
            }
            // Binding goes through the shared bindCoachItem with the star list as its source.
            bindCoachItem(position, starCoaches, holder.photo, holder.headPhoto, holder.nameText, holder.typeText, holder.descText, holder.tryButton);
            return view;
        }
    }

    /**
     * Same row handling as StarCoachAdapter, but sourced from otherCoaches.
     */
    private class OtherCoachAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private OtherCoachAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list, as before the first computeOtherCoaches, yields an empty list view.
            return otherCoaches == null ? 0 : otherCoaches.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            CoachViewHolder holder;
            // Views are built and their holder tagged exactly as in StarCoachAdapter.
            if (convertView == null) {
                view = inflater.inflate(R.layout.coach_list_element, parent, false);
                holder = new CoachViewHolder();
                holder.photo = (ImageView) view.findViewById(R.id.coach_photo);
                holder.headPhoto = (CircularImageView) view.findViewById(R.id.coach_head_photo);
                holder.nameText = (TextView) view.findViewById(R.id.coach_name_big);
                holder.typeText = (TextView) view.findViewById(R.id.coach_type_title);
                holder.descText = (TextView) view.findViewById(R.id.coach_desc);
                holder.tryButton = (Button) view.findViewById(R.id.btn_coach_free_try);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CoachViewHolder) convertView.getTag();
            }
            // Binding uses otherCoaches, so positions index into the derived list, not allCoaches.
            bindCoachItem(position, otherCoaches, holder.photo, holder.headPhoto, holder.nameText, holder.typeText, holder.descText, holder.tryButton);
            return view;
        }
    }


}
