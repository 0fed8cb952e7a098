/*
 * Builds one table row that shows a single body measurement from a BodyItem: its icon, title,
 * value text, three range boundary labels, a conclusion text and a marker placed over the range
 * stage. The constructor inflates the row, fills the texts and images in bindViews, then moves the
 * marker in bindRange, which needs the marker view that bindViews looks up. Callers take the
 * finished row from getRow and add it to their own layout.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taltalia.everyday.body.BodyItem;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class BodyDetailView {
    private TextView titleText;
    private TextView valueText;
    private TextView normalBeginText;
    private TextView highBeginText;
    private TextView veryHighBeginText;
    private ImageView indicatorIcon;
    private ImageView positionIndicator;
    private TextView descriptionText;
    private TableRow row;
    /**
     * The item whose data fills the views; it is read only during construction.
     */
    private BodyItem element;

    /**
     * 构造一行身体详情View
     *
     * @param inflater 填充器
     * @param element  每一项的数据
     * @param context  上下文
     */
    public BodyDetailView(LayoutInflater inflater, BodyItem element, Context context) {
        // Inflated with no parent, so the row is not attached anywhere until a caller adds what
        // getRow returns.
        this.row = (TableRow) inflater.inflate(R.layout.body_detail_element, null);
        this.element = element;
        bindViews(context);
        // Must run after bindViews, because positionIndicator is still null until it is looked up
        // there.
        bindRange(context);
    }

    /**
     * 注册View
     *
     * @param context 上下文
     */
    private void bindViews(Context context) {
        indicatorIcon = (ImageView) row.findViewById(R.id.body_detail_item_indicator);
        indicatorIcon.setImageResource(element.getIconRes());

        titleText = (TextView) row.findViewById(R.id.body_detail_item_title);
        titleText.setText(element.getTitleRes());

        valueText = (TextView) row.findViewById(R.id.body_detail_item_value);
        valueText.setText(element.getValueText(context));

        normalBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_normal_begin);
        highBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_high_begin);
        veryHighBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_very_high_begin);

        positionIndicator = (ImageView) row.findViewById(R.id.body_detail_element_indicator_position);
        // When present, the list is read at indexes 0, 1 and 2 for the normal, high and very high
        // start labels, so it needs at least three entries.
        ArrayList<String> descriptionItems = element.getDetails(context);
        if (null == descriptionItems) {
            // With no details the whole indicator area is hidden; the lookup is checked for null
            // so a row layout without this view is tolerated.
            View view = row.findViewById(R.id.body_detail_element_indicator_area);
            if (null != view) {
                view.setVisibility(View.GONE);
            }
        }
        else {
            normalBeginText.setText(descriptionItems.get(0));
            highBeginText.setText(descriptionItems.get(1));
            veryHighBeginText.setText(descriptionItems.get(2));
        }
        descriptionText = (TextView) row.findViewById(R.id.body_detail_element_description);
        descriptionText.setText(element.getConclusionRes());
    }

    private void bindRange(Context context) {
        // Copies the marker's current layout params so only the start margin changes when they are
        // applied.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(positionIndicator.getLayoutParams());
        switch (element.getRangeStage()) {
            case RANGE_STAGE_LOW:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_low);
                // Each stage sits further right: 35, 120, 205 and 294 dp from the start, converted
                // to pixels for this context.
                params.setMarginStart((int) CommonUtils.dipToPixels(35f, context));
                positionIndicator.setLayoutParams(params);
                break;

            case RANGE_STAGE_NORMAL:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_normal);
                params.setMarginStart((int) CommonUtils.dipToPixels(120f, context));
                positionIndicator.setLayoutParams(params);
                break;

            case RANGE_STAGE_HIGH:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_high);
                params.setMarginStart((int) CommonUtils.dipToPixels(205f, context));
                positionIndicator.setLayoutParams(params);
                break;

            case RANGE_STAGE_VERY_HIGH:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_very_high);
                params.setMarginStart((int) CommonUtils.dipToPixels(294f, context));
                positionIndicator.setLayoutParams(params);
                break;

            // Any other stage keeps the marker image and position given by the layout.
            default:break;
        }
    }

    /**
     * Returns the row built in the constructor, the same instance on each call.
     */
    public TableRow getRow() {
        return row;
    }
}
