/*
 * Shows a button inside a settings row, with its caption taken from the XML attribute
 * prefButtonText. onBindViewHolder puts that caption on the button and routes its clicks to
 * onClick. Once clickHandler is set, onClick asks for a spoken test text by sending a local
 * broadcast through the receiver held by the voice output settings fragment.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.broadcast.ServiceEventReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivatec.R;
import com.mivatec.fragments.preferences.VoiceOutputXPreferenceFragment;

public class SpXButtonPreference extends Preference implements View.OnClickListener {
    /**
     * Must be a VoiceOutputXPreferenceFragment when set, because onClick casts it; while null,
     * clicks do nothing.
     */
    public ButtonClickHandler clickHandler;
    public String buttonText = "";

    public SpXButtonPreference(Context context) {
        this(context, null);
    }

    public SpXButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969102);
    }

    public SpXButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SpXButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(2131558656);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreferenceAttributes);
        int numAttrs = a.getIndexCount();
        for(int i = 0; i < numAttrs; i++) {
            // for accessing the attributes of the current resource
            int attr = a.getIndex(i);
            // Any other attribute is ignored, and without this one the caption stays empty.
            if (attr == R.styleable.ButtonPreferenceAttributes_prefButtonText) {
                buttonText = a.getString(attr);
            }
        }

        a.recycle();
    }

    /**
     * Has no methods; it only marks which object may be assigned as the handler.
     */
    public interface ButtonClickHandler {
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // No default value, and onSetInitialValue is empty, so this preference stores nothing of its own.
        return null;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) { }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Button button = (Button) holder.findViewById(R.id.btnButtonPreference);
        // If the bound view has no such button, the row binds without a caption or click handling.
        if (button != null) {
            button.setText(buttonText);
            button.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(View v) {
        if(clickHandler == null) return;

        ServiceEventReceiver receiver = ((VoiceOutputXPreferenceFragment)clickHandler).purchaseReceiver;
        // The broadcast is sent only while the receiver reports itself registered, and it goes
        // through the receiver's context.
        if (receiver.registered) {
            Intent intent = new Intent("BC_SEND_TESTTEXTTOSPEECH");
            LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
    }
}
