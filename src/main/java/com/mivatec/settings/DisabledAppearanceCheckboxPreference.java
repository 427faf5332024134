/*
 * A checkbox preference whose row can look disabled and ignore clicks while the preference itself
 * stays enabled. Binding enables the whole view tree only when isEnabled() and the appearance flag
 * are both true. setEnabledAppearance stores the flag and calls notifyChanged so the row is bound
 * again with the new look.
 */
package com.mivatec.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 실제 Enable 상태와는 무관하게 Layout 의 Enable만 다르게 표시하기 위한 클래스. 
 * */

public class DisabledAppearanceCheckboxPreference extends CheckBoxPreference {
    
    /**
     * False by default, so the row starts greyed out and clicks do nothing until
     * setEnabledAppearance(true) is called.
     */
    protected boolean mEnabledAppearance = false;

    public DisabledAppearanceCheckboxPreference(Context context) {
        super(context);
        init(context, null);
    }

    public DisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public DisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        enableView(view, isEnabled() && mEnabledAppearance);
    }
    
    /**
     * Recurses into every descendant, so the title, summary and checkbox all take the same enabled
     * state as the row.
     */
    protected void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup) view;
            for (int i = 0; i < vgroup.getChildCount(); i++) {
                enableView(vgroup.getChildAt(i), enabled);
            }
        }
    }
    
    public void setEnabledAppearance(boolean appearance) {
        mEnabledAppearance = appearance;
        notifyChanged();
    }
    
    @Override
    protected void onClick() {
        if (mEnabledAppearance) {
            // While the flag is false, a click does not toggle or save the checked state.
            super.onClick();
        }        
    }
}
