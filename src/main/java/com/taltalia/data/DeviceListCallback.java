/*
 * Answer of a card request: the cards, or the error.
 */
package com.taltalia.data;

import java.util.ArrayList;

/** The user's member-card purchases. */
public interface DeviceListCallback {
    void onSuccess(ArrayList<CardPurchase> cards);

    void onError(ApiError error);
}
