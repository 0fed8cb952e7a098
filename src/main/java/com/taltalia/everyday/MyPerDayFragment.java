/*
 * Builds the me page from the fragment_my_per_day layout and sends each of its six entries to its
 * screen through one shared click listener, which picks the target by view id. Only About is
 * started for a result; onActivityResult checks its request code and result before going on to
 * login.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalia.everyday.user.m7.R;

/**
 * The "me" page (page 4): the entries to about, the sports shop, member cards, my QR code,
 * change password and the profile. About returns RESULT_OK after a logout; the page then opens
 * the login screen and closes Main.
 */
public class MyPerDayFragment extends PageFragment {

    /**
     * Request code that marks the About result in onActivityResult.
     */
    private static final int REQUEST_ABOUT = 1;

    private View.OnClickListener entryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_per_day_about:
                    // Started from the fragment, not the activity, so the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(new Intent(getActivity(), AboutActivity.class), REQUEST_ABOUT);
                    break;
                case R.id.my_per_day_store:
                    startActivity(new Intent(getActivity(), StoreActivity.class));
                    break;
                case R.id.my_per_day_member_cards:
                    startActivity(new Intent(getActivity(), MyMemberCardsActivity.class));
                    break;
                case R.id.my_per_day_qr_code:
                    startActivity(new Intent(getActivity(), MyQrCodeActivity.class));
                    break;
                case R.id.my_per_day_modify_password:
                    startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
                    break;
                case R.id.my_per_day_profile:
                    startActivity(new Intent(getActivity(), UserProfileActivity.class));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_per_day, container, false);
        // Every id here needs a case in the listener's switch, or a tap on it does nothing; each
        // must also exist in the layout, since findViewById's result is used without a null check.
        int[] entries = {R.id.my_per_day_about, R.id.my_per_day_store, R.id.my_per_day_member_cards,
                R.id.my_per_day_qr_code, R.id.my_per_day_modify_password, R.id.my_per_day_profile};
        for (int id : entries) {
            view.findViewById(id).setOnClickListener(entryClickListener);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // About answers RESULT_OK only after a logout.
        if (requestCode == REQUEST_ABOUT && resultCode == Activity.RESULT_OK) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            // finish runs after startActivity, so the login screen replaces this activity instead
            // of sitting above it in the back stack.
            getActivity().finish();
        }
    }
}
