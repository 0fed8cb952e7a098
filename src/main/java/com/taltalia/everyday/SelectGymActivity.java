/*
 * Fetches the gym list from the server when the screen is created and shows the gym names in a
 * list, which shows the empty view until any gyms arrive. A tap saves that gym for the logged-in
 * user, then waits for its card purchases before finishing. The gyms field and the adapter's rows
 * stay matched by position, because showGyms builds the name list in the order of the list it
 * stores. The click listener relies on that match to map a row back to its GymInfo.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

/**
 * Lists the user's gyms. The one tapped is stored for the user and its card purchases are loaded,
 * then RESULT_OK; Back returns RESULT_CANCELED.
 */
public class SelectGymActivity extends CommonActionBarFragmentActivity {

    private ListView gymList;
    /**
     * Starts empty rather than null. showGyms replaces it with the fetched list, and the rows
     * follow that list's order.
     */
    private ArrayList<GymInfo> gyms = new ArrayList<GymInfo>();

    private final AdapterView.OnItemClickListener gymClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into gyms because the adapter's rows were built from
            // this list in the same order.
            int gymId = gyms.get(position).getId();
            int userId = LoginManager.getInstance().getUser(getApplicationContext()).getId();
            // The gym is saved before the card fetch starts, so it stays chosen even when that
            // fetch fails.
            AccountManager.getInstance().saveGym(userId, gymId, getApplicationContext());
            // The cards are loaded before leaving; a failure does not keep the user here.
            DeviceBinder.getInstance().fetchCardPurchases(gymId, SelectGymActivity.this, new DeviceListCallback() {
                @Override
                public void onSuccess(ArrayList<CardPurchase> cardPurchases) {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    };

    private void showGyms(ArrayList<GymInfo> list) {
        gyms = list;
        ArrayList<String> names = new ArrayList<String>();
        for (GymInfo gym : gyms) {
            names.add(gym.getName());
        }
        // simple_list_item_1 shows one line per gym. With no gyms, the list falls back to the
        // empty view set in onCreate.
        gymList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gym);
        setTitle(R.string.select_gym);

        gymList = (ListView) findViewById(R.id.select_gym_list);
        gymList.setEmptyView(findViewById(R.id.select_gym_empty));
        gymList.setOnItemClickListener(gymClickListener);
        // On failure no adapter is set, so the empty view stays and the request error is shown
        // over it.
        AccountManager.getInstance().fetchGyms(getApplicationContext(), new GymListCallback() {
            @Override
            public void onSuccess(ArrayList<GymInfo> list) {
                showGyms(list);
            }

            @Override
            public void onError(ApiError error) {
                CommonUtils.showRequestError(SelectGymActivity.this, error);
            }
        });
    }
}
