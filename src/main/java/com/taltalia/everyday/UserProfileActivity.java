/*
 * Edits the logged-in user's profile. onCreate fills the form from the stored profile, and the
 * birthday picker writes the birthday field through showBirthday. Save builds a new UserProfile
 * from the form plus the profile fields the form does not show. The avatar goes through two
 * activity results, picking an image and then cropping it. The cropped file is then uploaded, and
 * the returned profile replaces the held one, so a later Save carries the new image. The profile
 * and birthday fields are the state these steps share.
 */
package com.taltalia.everyday;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.bitmap.callback.ProfileCallback;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Calendar;

/**
 * The user's own profile: nickname (required), gender, birthday, height, occupation, ID-card
 * number and avatar. The avatar is uploaded as soon as it is cropped; Save sends the rest to the
 * server, which keeps it locally too, and returns RESULT_OK. Back returns RESULT_CANCELED.
 */
public class UserProfileActivity extends CommonActionBarFragmentActivity {

    /**
     * onActivityResult uses these request codes to tell the pick result from the crop result.
     */
    private static final int PICK_IMAGE_REQUEST = 200;
    private static final int CROP_IMAGE_REQUEST = 203;

    private UserProfile profile;
    /**
     * Milliseconds of the chosen birthday, 0 when none is set. Save sends this value unchanged.
     */
    private long birthday;
    private ImageView avatar;
    private EditText nicknameInput;
    private RadioGroup genderGroup;
    private TextView birthdayText;
    private EditText heightInput;
    private Spinner occupationSpinner;
    private EditText idCardInput;

    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser offers the image sources that CropImage gathers. Its result returns
            // under PICK_IMAGE_REQUEST.
            startActivityForResult(Intent.createChooser(CropImage.getPickImageChooserIntent(getApplicationContext()), ""),
                    PICK_IMAGE_REQUEST);
        }
    };

    private final View.OnClickListener birthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            // With birthday 0, the picker opens at the local date of epoch time 0.
            calendar.setTimeInMillis(birthday);
            new DatePickerDialog(UserProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar picked = Calendar.getInstance();
                    // clear() zeroes every field, including the time of day. The stored birthday
                    // is therefore midnight of the picked day, not the current time carried over.
                    picked.clear();
                    picked.set(year, month, day);
                    showBirthday(picked.getTimeInMillis());
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String nickname = nicknameInput.getText().toString().trim();
            // Only the nickname is required; the other fields may be left empty.
            if (nickname.isEmpty()) {
                CommonUtils.showToast(getApplicationContext(), R.string.user_profile_nickname_empty);
                return;
            }
            String height = heightInput.getText().toString();
            // The id, phone, verified state, target, target addition and image come from the held
            // profile, which after an avatar upload is the uploaded one. Gender is 1 when the male
            // button is checked and 0 otherwise. An empty height is sent as 0.
            UserProfile edited = new UserProfile(profile.getId(), profile.getPhone(), profile.getVerified(), birthday,
                    genderGroup.getCheckedRadioButtonId() == R.id.user_profile_male ? 1 : 0,
                    height.isEmpty() ? 0 : Integer.parseInt(height), nickname,
                    occupationSpinner.getSelectedItemPosition(), profile.getTarget(), profile.getTargetAddition(),
                    profile.getImg(), profile.getImgPath(), idCardInput.getText().toString().trim());
            LoginManager.getInstance().updateProfile(edited, getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(UserProfile saved) {
                    // The result is returned only after the server accepts. On failure the screen
                    // stays open so the user can try again.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    CommonUtils.showRequestError(UserProfileActivity.this, error);
                }
            });
        }
    };

    private void showBirthday(long millis) {
        birthday = millis;
        // A zero birthday leaves the text as the layout set it.
        if (millis != 0) {
            birthdayText.setText(CommonUtils.formatFullDate(millis));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends the flow with nothing changed.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PICK_IMAGE_REQUEST) {
            // A square crop, as the avatar is shown.
            startActivityForResult(CropImage.activity(CropImage.getPickImageResultUri(this, data))
                            .setAspectRatio(1, 1)
                            .setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .getIntent(this),
                    CROP_IMAGE_REQUEST);
        } else if (requestCode == CROP_IMAGE_REQUEST) {
            // The cropped file's path is handed to requestImageFile, which calls back with the
            // profile as it stands after the upload.
            String path = CropImage.getActivityResult(data).getUri().getPath();
            BitmapCache.getInstance().requestImageFile(path, this, new ProfileCallback() {
                @Override
                public void onLoaded(UserProfile uploaded) {
                    // Replacing profile here lets a later Save keep the new image instead of
                    // writing back the old one.
                    profile = uploaded;
                    BitmapCache.getInstance().displayImage(profile.getImgPath(), profile.getImg(), getApplicationContext(), avatar);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setTitle(R.string.user_profile);

        avatar = (ImageView) findViewById(R.id.user_profile_avatar);
        nicknameInput = (EditText) findViewById(R.id.user_profile_nickname);
        genderGroup = (RadioGroup) findViewById(R.id.user_profile_gender);
        birthdayText = (TextView) findViewById(R.id.user_profile_birthday);
        heightInput = (EditText) findViewById(R.id.user_profile_height);
        occupationSpinner = (Spinner) findViewById(R.id.user_profile_occupation);
        idCardInput = (EditText) findViewById(R.id.user_profile_id_card);

        profile = LoginManager.getInstance().getUser(getApplicationContext());
        nicknameInput.setText(profile.getNickname());
        genderGroup.check(profile.isMale() ? R.id.user_profile_male : R.id.user_profile_female);
        showBirthday(profile.getBirthday());
        // A height of 0 or less leaves the field empty rather than showing 0.
        if (profile.getHeight() > 0) {
            heightInput.setText(String.valueOf(profile.getHeight()));
        }
        // An occupation index beyond the spinner's items is skipped, leaving the spinner's default
        // selection.
        if (profile.getOccupation() < occupationSpinner.getCount()) {
            occupationSpinner.setSelection(profile.getOccupation());
        }
        idCardInput.setText(profile.getIdCard());
        BitmapCache.getInstance().displayImage(profile.getImgPath(), profile.getImg(), getApplicationContext(), avatar);

        avatar.setOnClickListener(avatarClickListener);
        birthdayText.setOnClickListener(birthdayClickListener);
        findViewById(R.id.user_profile_save).setOnClickListener(saveClickListener);
    }
}
