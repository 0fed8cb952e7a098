/*
 * Turns a failed request into one ErrorCode that callers compare with hasCode or show by name.
 * ApiClient.ResultHandler builds it with fromCode when a 200 body does not parse and with
 * fromResponse for any other answer.
 */
package com.taltalia.data;

import org.json.JSONException;
import org.json.JSONObject;

/** A failed request: the code the screens tell apart. */
public class ApiError {

    /**
     * The constant names double as the server's error strings: fromResponse looks them up with
     * valueOf, so renaming a constant stops that server string from matching.
     */
    public enum ErrorCode {
        DAY_DATA_FAIL,
        DAY_DATA_NETWORK_ACCESS_FAIL,
        DAY_DATA_FORMAT_INCORRECT,
        DAY_DATA_NOT_LOGIN,
        DAY_DATA_NO_MEMBER_CARD,
        DAY_DATA_ID_NOT_EXIST,
        DAY_DATA_CID_NOT_EXIST,
        DAY_DATA_EMPTY_USER,
        DAY_DATA_USER_DUPLICATE,
        DAY_DATA_USERNAME_PASSWORD_WRONG,
        DAY_DATA_OLD_PASSWORD_WRONG,
        DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT,
        DAY_DATA_PASSWORD_ERROR_MANY,
        DAY_DATA_ERROR_COACH_LOGIN_USER,
        DAY_DATA_NO_LESSON,
        DAY_DATA_NOT_BOOK,
        DAY_DATA_MY_COACH_NOT_EXIST,
        DAY_DATA_MODIFY_LESSON_FORBIDDEN,
        DAY_DATA_TWO_HOUR_NOT_BOOK,
        DAY_DATA_TOO_LATER_FORBIDDEN,
        DAY_DATA_BOOK_TIME_TOO_MANY,
        DAY_DATA_BOOK_TIME_ALREADY_HOLDING,
        DAY_DATA_ALREADY_BOOK_OF_180_DAY,
        DAY_DATA_ALREADY_ADD_LESSON
    }

    private final ErrorCode code;

    private ApiError(ErrorCode code) {
        this.code = code;
    }

    public static ApiError fromCode(ErrorCode code) {
        return new ApiError(code);
    }

    /**
     * The code a failed response names in {"result":{"error":"..."}}, else the one its HTTP status
     * maps to; any other status is a network failure.
     */
    public static ApiError fromResponse(int statusCode, String body) {
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, a RuntimeException, so
            // it falls through to the status just like a missing key. Example:
            // {"result":{"error":"DAY_DATA_NO_LESSON"}} gives DAY_DATA_NO_LESSON whatever the
            // status is.
            return fromCode(ErrorCode.valueOf(new JSONObject(body).getJSONObject("result").getString("error")));
        } catch (JSONException | RuntimeException e) {
            // No code in the body: the status tells.
        }
        // Example: 401 with a body that is not JSON gives DAY_DATA_NOT_LOGIN; 404 or 502 gives
        // DAY_DATA_NETWORK_ACCESS_FAIL.
        switch (statusCode) {
            case 400:
                return fromCode(ErrorCode.DAY_DATA_FORMAT_INCORRECT);
            case 401:
                return fromCode(ErrorCode.DAY_DATA_NOT_LOGIN);
            case 403:
                return fromCode(ErrorCode.DAY_DATA_NO_MEMBER_CARD);
            case 409:
                return fromCode(ErrorCode.DAY_DATA_ID_NOT_EXIST);
            case 500:
                return fromCode(ErrorCode.DAY_DATA_FAIL);
            default:
                return fromCode(ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL);
        }
    }

    public ErrorCode getCode() {
        return code;
    }

    public boolean hasCode(ErrorCode errorCode) {
        return code == errorCode;
    }

    /**
     * The message is the constant's name itself, e.g. "DAY_DATA_NOT_LOGIN".
     */
    public String getErrorMessage() {
        return code.name();
    }
}
