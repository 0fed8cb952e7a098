/*
 * Shows one lesson image passed in the launching intent under "lesson_image_data", or a
 * placeholder when that extra is absent, and closes when the image is tapped. onCreate sets the
 * content view and reads the extra before setupViews, because findViews looks up the image view
 * and loads the image at once.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.data.LessonImage;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;

/**
 * 查看课程图片
 *
 */
public class LessonImageActivity extends CommonActionBarFragmentActivity {
	
	private LessonImage lessonImage;
	private ImageView imageView;

	private void loadExtras() {
		lessonImage = (LessonImage)getIntent().getSerializableExtra("lesson_image_data");
	}
	

	private void setupViews() {
		setupTitle();
		findViews();
	}
	

	private void bindListeners() {
		setClickListener();
	}

	
	private void setupTitle() {
		setTitle(R.string.text_lesson_image);
	}
	

	private void findViews() {
		this.imageView = (ImageView)findViewById(R.id.iv_lesson_image);
		loadImage();
	}

	
	private void setClickListener() {
		// A tap anywhere on the image finishes the activity.
		this.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	private void loadImage() {
		if (lessonImage != null) {
			BitmapCache.getInstance().displayImageDefault(lessonImage.getImagePath(), lessonImage.getImageUri(), getBaseContext(), imageView);
		} else {
			imageView.setImageResource(R.mipmap.iv_not_loading_image);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_image);
		loadExtras();
		setupViews();
		bindListeners();
	}
}
