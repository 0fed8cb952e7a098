package com.taltalia.everyday.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

/**
 * The quantity dialog of one food: its icon, name and calorie figure, the count with its unit,
 * and cancel / confirm buttons. The delete button stays hidden until a caller shows it. The views
 * exist once the dialog is created or shown.
 */
public class FoodDialog extends Dialog {

    private TextView titleView;
    private ImageView iconView;
    private TextView nameView;
    private TextView caloriesView;
    private EditText countInput;
    private TextView unitView;
    private Button cancelButton;
    private Button confirmButton;
    private Button deleteButton;

    public FoodDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_food);
        titleView = (TextView) findViewById(R.id.tv_food_dialog_title);
        iconView = (ImageView) findViewById(R.id.iv_food_dialog_icon);
        nameView = (TextView) findViewById(R.id.tv_food_dialog_name);
        caloriesView = (TextView) findViewById(R.id.tv_food_dialog_calories);
        countInput = (EditText) findViewById(R.id.et_food_dialog_count);
        unitView = (TextView) findViewById(R.id.tv_food_dialog_unit);
        cancelButton = (Button) findViewById(R.id.btn_food_dialog_cancel);
        confirmButton = (Button) findViewById(R.id.btn_food_dialog_confirm);
        deleteButton = (Button) findViewById(R.id.btn_food_dialog_delete);
    }

    public void setDialogTitle(String title) {
        titleView.setText(title);
    }

    public void setFoodIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public void setFoodName(String name) {
        nameView.setText(name);
    }

    public void setCaloriesText(String text) {
        caloriesView.setText(text);
    }

    /** The calorie figure; the callers' count watchers rewrite it as the count changes. */
    public TextView getCaloriesView() {
        return caloriesView;
    }

    public EditText getCountInput() {
        return countInput;
    }

    public TextView getUnitView() {
        return unitView;
    }

    public void setDeleteButtonVisibility(int visibility) {
        deleteButton.setVisibility(visibility);
    }

    public View getCancelButton() {
        return cancelButton;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public View getDeleteButton() {
        return deleteButton;
    }
}
