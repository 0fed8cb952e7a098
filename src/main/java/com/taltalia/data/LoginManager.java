package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The account: register, log in and out, the SMS code, passwords and the avatar. Every request
 * that answers with the user's profile makes it the current user in DayDataCenter.
 */
public class LoginManager {
    private static LoginManager instance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Creates the account; a taken phone or a malformed one is refused by the server. */
    public void register(String phone, String password, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", password);
        requestUser("/users/register", params, context, callback);
    }

    public void login(String phone, String password, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", password);
        requestUser("/users/login", params, context, callback);
    }

    /** Reloads the current user from the server; with no user saved here, DAY_DATA_EMPTY_USER. */
    public void refreshUser(Context context, LoginCallback callback) {
        if (DayDataCenter.getInstance().getCurrentUid(context) == 0) {
            callback.onError(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_EMPTY_USER));
            return;
        }
        requestUser("/users/get", new RequestParams(), context, callback);
    }

    /** The current user as cached here, or null when nobody is logged in. */
    public UserProfile getUser(Context context) {
        return DayDataCenter.getInstance().getCurrentUser(context);
    }

    /** Asks the server to text a code to the phone; success carries no profile. */
    public void sendAuthCode(String phone, Context context, final LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/sms/send", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Checks the code texted to the phone. The server then marks the user verified and signs
     * them in, so a password reset can follow.
     */
    public void checkAuthCode(String phone, String code, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("code", code);
        requestUser("/sms/check", params, context, callback);
    }

    /** Sets a new password for the signed-in user (after the SMS code was checked). */
    public void resetPassword(String password, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("password", password);
        requestUser("/users/resetPassword", params, context, callback);
    }

    public void changePassword(String oldPassword, String newPassword, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("old_password", oldPassword);
        params.put("password", newPassword);
        requestUser("/users/changePassword", params, context, callback);
    }

    /** Sends the profile's editable fields and keeps what the server answers. */
    public void updateProfile(UserProfile profile, Context context, LoginCallback callback) {
        RequestParams params = new RequestParams();
        params.put("nickname", profile.getNickname());
        params.put("ismale", profile.isMale());
        params.put("height", profile.getHeight());
        params.put("birthday", profile.getBirthday() / 1000);
        params.put("occupation", profile.getOccupation());
        params.put("target", profile.getTarget());
        params.put("target_Addition", profile.getTargetAddition());
        params.put("id_card", profile.getIdCard());
        requestUser("/users/update", params, context, callback);
    }

    /** Forgets the session and the current user; the local data stay for the next login. */
    public void logout(Context context) {
        ApiClient.getInstance(context).clearSession();
        DayDataCenter.getInstance().clearCurrentUid(context);
    }

    /**
     * Uploads the avatar. The file is copied to the local path of the new image, so the profile
     * returned can be shown at once without downloading it again.
     */
    public void uploadImage(final File image, final Context context, final LoginCallback callback) {
        RequestParams params = new RequestParams();
        try {
            params.put("img", image);
        } catch (FileNotFoundException e) {
            callback.onError(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT));
            return;
        }
        requestUser("/users/uploadImg", params, context, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                try {
                    Files.copy(image.toPath(), new File(profile.getImgPath()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    Log.d("DAY_LOGIN_MODULE", "avatar not kept: " + e.getMessage());
                }
                callback.onSuccess(profile);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    private void requestUser(String path, RequestParams params, final Context context,
                             final LoginCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + path, params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        UserProfile user = new UserProfile(result.getJSONObject("data"));
                        user.resolveImgPath(context);
                        DayDataCenter.getInstance().setCurrentUser(user, context);
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d("DAY_LOGIN_MODULE", "request failed: " + error.getErrorMessage());
                        callback.onError(error);
                    }
                });
    }
}
