/*
 * Shows one permission row, made of a title, a description, an action button and a done image, for
 * a SetupPermission entry. Every constructor inflates the same item layout into this FrameLayout
 * and caches its child views. setSetupPermission copies an entry's state into them, and
 * SetupPermissionsFragment calls it when the row is created and again on each resume.
 */
package com.mivatec.fragments.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivatec.R;

public class SetupPermissionsView extends FrameLayout {
    private TextView mTitleView;
    private TextView mDescriptionView;
    private Button mButton;
    private ImageView mImageView;

    public SetupPermissionsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SetupPermissionsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SetupPermissionsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SetupPermissionsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Passing this as the root attaches the inflated layout to this frame, so the findViewById
     * lookups below find its children.
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.setup_permission_item, this);

        mTitleView = view.findViewById(R.id.title);
        mDescriptionView = view.findViewById(R.id.description);
        mButton = view.findViewById(R.id.allow);
        mImageView = view.findViewById(R.id.imageview_allow);
    }

    /**
     * Rewrites all four child views from the entry on every call, so calling it again after the
     * entry changes fully refreshes the row; a null listener removes the button's click handler.
     */
    public void setSetupPermission(SetupPermission setupPermission) {
        mTitleView.setText(setupPermission.title);
        mDescriptionView.setText(setupPermission.description);
        mButton.setOnClickListener(setupPermission.onClickListener);
        // INVISIBLE rather than GONE keeps space for both button and image, so the row layout does
        // not shift when a permission becomes granted.
        if (setupPermission.isConfigured) {
            mButton.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.VISIBLE);
        }
        else {
            mButton.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
        }
        // The button text depends only on showRationaleFinal: the settings label when it is true,
        // the notifications_enable label otherwise.
        if (setupPermission.showRationaleFinal) {
            mButton.setText(R.string.label_settings);
        }
        else {
            mButton.setText(R.string.notifications_enable);
        }
    }
}
