/*
 * Queues message boxes and shows them one at a time in a full-screen overlay built from the views
 * passed to the constructor. Each box carries a title, a message, a lock flag and a cancel flag.
 * Callers add boxes and then call showNextMessage(), which takes the most recently added box,
 * remembers it as current and applies its settings to the views. When the list is empty it hides
 * the overlay instead. cancelIfPossible() advances only if the current box allows cancelling. Two
 * static helpers turn HTML from a string resource or a raw resource into Spanned text.
 */
package com.mivatec.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

public class WorkoutMessageBoxManager {

    /**
     * Used as a stack, because boxes are taken from the end: adding A and then B shows B, then A,
     * and then hides the overlay.
     */
    private ArrayList<WorkoutMessageBox> mMessageBoxArrayList = new ArrayList<>();
    /**
     * Not cleared when the overlay is hidden, so cancelIfPossible() keeps consulting the last box
     * that was shown.
     */
    private WorkoutMessageBox mCurrentWorkoutMessageBox;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private ImageView mMessageCloseView;
    private RelativeLayout mFullScreenMessageLayout;

    private static final boolean DEBUG = false;

    public WorkoutMessageBoxManager(TextView titleTextView, TextView messageTextView, ImageView closeTextView, RelativeLayout fullScreenMessageLayout) {
        this.mTitleTextView = titleTextView;
        this.mMessageTextView = messageTextView;
        this.mMessageCloseView = closeTextView;
        this.mFullScreenMessageLayout = fullScreenMessageLayout;
    }

    public void addWorkoutMessageBox(String title, CharSequence message, boolean lock, boolean showCancel) {
        mMessageBoxArrayList.add(new WorkoutMessageBox(title, message, lock, showCancel));
    }

    public void cancelIfPossible() {
        // A box added with showCancel false cannot be dismissed here; it stays until
        // showNextMessage() is called directly.
        if (mCurrentWorkoutMessageBox != null && mCurrentWorkoutMessageBox.mShowCancel) {
            showNextMessage();
        }
    }

    public void showNextMessage() {
        if(mMessageBoxArrayList.isEmpty()) {
            showMessage(null);
        } else {
            WorkoutMessageBox messageBox = mMessageBoxArrayList.remove(mMessageBoxArrayList.size() - 1 );
            mCurrentWorkoutMessageBox = messageBox;
            showMessage(messageBox);
        }
    }

    public void clearAll() {
        // Drops only the queued boxes; the box on screen and mCurrentWorkoutMessageBox stay as
        // they are until showNextMessage() runs.
        mMessageBoxArrayList.clear();
    }

    /**
     * Convert String with html tags to Spanned.
     * @return: converted spanned, null on error
     */
    public static Spanned resHtmlToSpanned(Context context, int resId) {
        Spanned markup;
        try {
            // The two-argument overload exists only from API 24 (N), so older devices fall back to
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                markup = Html.fromHtml(context.getString(resId), Html.FROM_HTML_MODE_LEGACY);
            } else {
                markup = Html.fromHtml(context.getString(resId));
            }
        } catch (Exception e) {
            markup = null;
        }
        return markup;
    }

    /**
     * Convert File with html tags to Spanned.
     * @return: converted spanned, null on error
     */
    public static Spanned rawHtmlToSpanned(Context context, int resId) {
        Spanned markup;
        // try-with-resources closes the raw resource stream on both success and failure.
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            int size = inputStream.available();
            byte [] buffer = new byte[size];
            inputStream.read(buffer);
            String markupString = new String(buffer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                markup = Html.fromHtml(markupString, Html.FROM_HTML_MODE_LEGACY);
            } else {
                markup = Html.fromHtml(markupString);
            }
        } catch (Exception e) {
            markup = null;
        }
        return markup;
    }

    private void showMessage(WorkoutMessageBox messageBox) {
        if(messageBox != null) {
            mFullScreenMessageLayout.setVisibility(View.VISIBLE);
            if(messageBox.mShowCancel) {
                mMessageCloseView.setVisibility(View.VISIBLE);
            } else {
                mMessageCloseView.setVisibility(View.GONE);
            }
            // A locked box makes the overlay clickable so it takes taps itself, and views beneath
            // it do not get them; an unlocked box turns that off and uses a different background
            // colour.
            if(messageBox.mLockScreen) {
                mFullScreenMessageLayout.setClickable(true);
                mFullScreenMessageLayout.setBackgroundColor(Color.parseColor("#DDFFFFFF"));
            } else {
                mFullScreenMessageLayout.setClickable(false);
                mFullScreenMessageLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }

            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(messageBox.mTitle);
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(messageBox.mMessage);
        } else {
            // Only the overlay is hidden; the title and message views keep their last text until
            // the next box overwrites it.
            mFullScreenMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Plain value holder for one queued box; the manager reads its fields directly.
     */
    private static class WorkoutMessageBox {
        String mTitle;
        CharSequence mMessage;
        boolean mShowCancel;
        boolean mLockScreen;

        WorkoutMessageBox(String title, CharSequence message, boolean lock, boolean showCancel) {
            this.mMessage = message;
            this.mTitle = title;
            this.mLockScreen = lock;
            this.mShowCancel = showCancel;
        }
    }
}
