package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

/**
 * Implementers supply an OnBackPressedDispatcher on top of what LifecycleOwner requires.
 */
public interface a0_2 extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
