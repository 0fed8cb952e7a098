/*
 * Lists the shop's goods fetched through ShopManager. The goods list starts empty and is replaced
 * as a whole when the fetch returns. The adapter is created on the first successful load and
 * notified on later ones, and its getCount shows or hides the empty-state image. Tapping a row
 * reports the click with the saved gym id, then opens the goods URL with an ACTION_VIEW intent.
 */
package com.taltalia.everyday;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.Goods;
import com.taltalia.data.OnGoodsListListener;
import com.taltalia.data.ShopManager;
import com.taltalia.data.util.ImageStore;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class StoreActivity extends CommonActionBarFragmentActivity {
    private ListView goodsList;
    private GoodsAdapter adapter;
    /**
     * Set to an empty list before the request; afterwards only the fetch result replaces it.
     */
    private ArrayList<Goods> goods;
    /**
     * Shown when the fetch fails or the loaded list is empty, and hidden while there are goods to
     * list.
     */
    private ImageView emptyView;

    private void initViews() {
        setupTitle();
        initGoodsList();
        findEmptyView();
    }

    /**
     * The list is created before the request, so it is non-empty only after a successful load.
     */
    private void loadData() {
        initGoodsData();
        requestGoods();
    }

    private void setupTitle() {
        setTitle(R.string.sport_shop);
        setBackText(R.string.my_per_day);
    }

    private void initGoodsList() {
        findGoodsList();
    }

    private void findEmptyView() {
        emptyView = (ImageView)findViewById(R.id.iv_not_data);
    }

    private void setEmptyVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    private void initGoodsData() {
        goods = new ArrayList<>();
    }

    /**
     * A failed request only shows the empty image. No adapter is created then, so the list stays
     * blank.
     */
    private void requestGoods() {
        ShopManager manager = ShopManager.getInstance();
        Context context = getBaseContext();
        manager.fetchGoods(context, new OnGoodsListListener() {
            @Override
            public void onGoodsLoaded(ArrayList<Goods> goodses) {
                goods = goodses;
                refreshGoodsAdapter();
            }

            @Override
            public void onError(ApiError error) {
                setEmptyVisibility(View.VISIBLE);
            }
        });
    }

    private void findGoodsList() {
        goodsList = (ListView) findViewById(R.id.lv_goods);
    }

    /**
     * The adapter is created on the first successful load; later loads just notify it of the
     * replaced list.
     */
    private void refreshGoodsAdapter() {
        if (adapter == null) {
            adapter = new GoodsAdapter();
            goodsList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_shop);

        initViews();
        loadData();
    }

    private class GoodsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Each count query also sets the empty image: visible for zero goods and gone
            // otherwise, so it follows every refresh of the list.
            if (goods.size() > 0) {
                setEmptyVisibility(View.GONE);
                return goods.size();
            } else {
                setEmptyVisibility(View.VISIBLE);
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Goods good = goods.get(position);

            GoodsViewHolder holder;
            // A new row is inflated and its holder stored as the tag; a recycled row reuses its
            // holder, which saves the view lookups.
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_store_godds_lv, null);
                holder = new GoodsViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            // Cleared first, so a recycled row keeps no image of the goods it showed before.
            holder.icon.setImageDrawable(null);
            if (!good.getIcon().isEmpty()) {
                BitmapCache.getInstance().displayImageDefault(ImageStore.getCachePath(getBaseContext(), good.getIcon()), good.getIcon(), getBaseContext(), holder.icon);
            }
            holder.name.setText(good.getName());
            // The price is inserted as a decimal integer into the formatted price string.
            holder.price.setText(String.format(getString(R.string.text_store_goods_price), Integer.toString(good.getPrice())));

            // The listener is replaced on every bind and captures this position's goods, so a
            // recycled row opens the goods it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager accountManager = AccountManager.getInstance();
                    Context context = getBaseContext();
                    int gymId = accountManager.getGymId(context);
                    // The click is reported before the viewer is started, so it is sent even if no
                    // app can open the URL.
                    ShopManager.getInstance().reportClick(gymId,
                            good.getId(),
                            getBaseContext());

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(good.getUrl()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }

    private class GoodsViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView price;

        GoodsViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.iv_goods_icon);
            name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            price = (TextView) convertView.findViewById(R.id.tv_goods_price);
        }
    }
}
