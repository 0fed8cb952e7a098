package com.taltalia.everyday.body;

import android.content.Context;

import java.util.ArrayList;

/**
 * One measured item of a body report, as a row of the body detail table shows it.
 */
public interface BodyItem {
    /** Indicator image (mipmap id) for the item's stage. */
    int getIconRes();

    String getValueText(Context context);

    /** Title string id. */
    int getTitleRes();

    /** Where normal, high and very high begin, or null when the item has no range. */
    ArrayList<String> getDetails(Context context);

    RangeStage getRangeStage();

    /** Conclusion string id. */
    int getConclusionRes();
}
