/*
 * Shows a button in the preference's widget frame with text from the prefButtonText attribute.
 * Tapping it sends the local "BC_SEND_TESTTEXTTOSPEECH" broadcast, but only when a host is set and
 * that host's broadcast helper is registered.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivatec.R;
import com.mivatec.fragments.preferences.PreferenceVoiceOutputFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ButtonPreference extends Preference implements View.OnClickListener {
    public Button button;
    public String buttonText;
    /**
     * onClick casts this to PreferenceVoiceOutputFragment, so any other ButtonHost implementation
     * throws ClassCastException on tap.
     */
    public ButtonHost listener;

    public ButtonPreference(Context context) {
        this(context, null);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray custAttr = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreferenceAttributes);
        int indexCount = custAttr.getIndexCount();

        // Walks only the attributes actually present, so buttonText stays null when prefButtonText
        // is absent.
        for (int i = 0; i < indexCount; i++) {
            int attr = custAttr.getIndex(i);

            switch (attr) {
                case R.styleable.ButtonPreferenceAttributes_prefButtonText:
                    buttonText = custAttr.getString(R.styleable.ButtonPreferenceAttributes_prefButtonText);
                    break;
            }
        }
        custAttr.recycle();
    }

    /**
     * Each bind creates a fresh Button; an earlier one is detached from this listener and removed
     * from the frame first.
     */
    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        final ViewGroup widget = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        widget.setVisibility(View.VISIBLE);
        final String text = buttonText;
        if (button == null) {
            button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            widget.addView(button);
        } else {
            button.setOnClickListener(null);
            widget.removeView(button);
            button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            widget.addView(button);
        }
    }

    /**
     * Uses the helper's context for LocalBroadcastManager and sends nothing while the helper is
     * unregistered.
     */
    @Override
    public final void onClick(View view) {
        if (listener != null) {
            PreferenceVoiceOutputFragment frag = (PreferenceVoiceOutputFragment) listener;
            if (frag.broadcastHelper.registered) {
                final Intent intent = new Intent("BC_SEND_TESTTEXTTOSPEECH");
                LocalBroadcastManager.getInstance(frag.broadcastHelper.context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Marker interface with no methods.
     */
    public interface ButtonHost {
    }
}
