package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltalia.TestBackend;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The account and card rules the managers rest on, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private BackendServer server;
    private Context context;
    /**
     * One slot that every callback writes into; a non-null value means the current request has
     * answered.
     */
    private final Object[] result = new Object[1];

    @Before
    public void start() throws Exception {
        // Also drops the app singletons an earlier test left behind, so its user and cached cards
        // cannot leak in.
        server = TestBackend.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the request and waits for its callback; returns the profile or the error code. */
    private Object await(Runnable request) throws InterruptedException {
        // Cleared first, or the previous request's answer would end the wait at once.
        result[0] = null;
        request.run();
        TestBackend.await(() -> result[0] != null);
        return result[0];
    }

    private LoginCallback into() {
        return new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                // A success with no profile, as sendAuthCode gives here, becomes "ok", because
                // null would keep await waiting until its ten-second timeout.
                result[0] = profile == null ? "ok" : profile;
            }

            @Override
            public void onError(ApiError error) {
                // Errors are stored as their code, so assertions compare them directly with
                // ApiError.ErrorCode values.
                result[0] = error.getCode();
            }
        };
    }

    @Test
    public void registerLoginAndSmsCodeRefuseWhatIsWrong() throws Exception {
        LoginManager login = LoginManager.getInstance();
        // The seeded phone is already registered, so a second registration is refused as a
        // duplicate.
        assertEquals(ApiError.ErrorCode.DAY_DATA_USER_DUPLICATE,
                await(() -> login.register("13800000000", "secret", context, into())));
        // A five-digit number fails the phone format check before any account is made.
        assertEquals(ApiError.ErrorCode.DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT,
                await(() -> login.register("12345", "secret", context, into())));
        assertEquals(ApiError.ErrorCode.DAY_DATA_USERNAME_PASSWORD_WRONG,
                await(() -> login.login("13800000000", "wrong", context, into())));

        // A new phone registers and becomes the manager's current user at once, still unverified.
        UserProfile fresh = (UserProfile) await(() -> login.register("13900001111", "secret", context, into()));
        assertEquals(fresh.getId(), login.getUser(context).getId());
        assertEquals(Boolean.FALSE, fresh.getVerified());

        assertEquals("ok", await(() -> login.sendAuthCode("13900001111", context, into())));
        String code = server.find("sms", "phone", "13900001111").getString("code");
        // Surely differs from the real code: if that is 000000, the wrong one is 000001.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT,
                await(() -> login.checkAuthCode("13900001111", wrong, context, into())));
        UserProfile verified = (UserProfile) await(() -> login.checkAuthCode("13900001111", code, context, into()));
        assertTrue(verified.getVerified());

        // The account's password is "secret", so "wrong" as the old password is refused.
        assertEquals(ApiError.ErrorCode.DAY_DATA_OLD_PASSWORD_WRONG,
                await(() -> login.changePassword("wrong", "other", context, into())));
    }

    @Test
    public void anExpiredSessionIsNotLoginAndNoUserIsEmptyUser() throws Exception {
        LoginManager login = LoginManager.getInstance();
        // With no one signed in there is no user at all, which gives the empty-user code.
        assertEquals(ApiError.ErrorCode.DAY_DATA_EMPTY_USER, await(() -> login.refreshUser(context, into())));
        await(() -> login.login("13800000000", "123456", context, into()));
        // Clearing only the session keeps the stored user, so the refresh now fails as not logged
        // in instead.
        ApiClient.getInstance(context).clearSession();
        assertEquals(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN, await(() -> login.refreshUser(context, into())));
    }

    @Test
    public void theCardUsableNowAndTheCardsForABooking() throws Exception {
        await(() -> LoginManager.getInstance().login("13800000000", "123456", context, into()));
        AccountManager.getInstance().saveGym(1, 1, context);
        DeviceBinder binder = DeviceBinder.getInstance();
        DeviceListCallback cards = new DeviceListCallback() {
            @Override
            public void onSuccess(ArrayList<CardPurchase> list) {
                result[0] = list;
            }

            @Override
            public void onError(ApiError error) {
                result[0] = error.getCode();
            }
        };
        // Member 1 holds a lesson card till 2100 and a stored-value card that ended in 2020.
        await(() -> binder.fetchCardPurchases(1, context, cards));
        // fetchCardPurchases caches the list that getCardPurchases returns: both of member 1's
        // seeded cards.
        assertEquals(2, binder.getCardPurchases(context).size());
        // For the current time only the lesson card, id 1, is running; an empty list gives null.
        assertEquals(1, DeviceBinder.findCurrentCard(binder.getCardPurchases(context), System.currentTimeMillis()).getId());
        assertNull(DeviceBinder.findCurrentCard(new ArrayList<>(), System.currentTimeMillis()));

        long nextWeek = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
        // A week ahead only the lesson card is in date; at the in2019 instant the stored-value
        // card had not yet ended, so both count.
        assertEquals(1, ((ArrayList<?>) await(() -> binder.requestMemberCards(1, 1, nextWeek, context, cards))).size());
        long in2019 = 1561939200000L;
        assertEquals(2, ((ArrayList<?>) await(() -> binder.requestMemberCards(1, 1, in2019, context, cards))).size());
        // No card at the other gym's coach; the lesson card runs out once all lessons are learnt.
        assertEquals(0, ((ArrayList<?>) await(() -> binder.requestMemberCards(5, 1, nextWeek, context, cards))).size());
        JSONObject lessonCard = server.find("card_purchases", "id", 1);
        lessonCard.put("learnt", lessonCard.getInt("total"));
        assertEquals(0, ((ArrayList<?>) await(() -> binder.requestMemberCards(1, 1, nextWeek, context, cards))).size());
    }
}
