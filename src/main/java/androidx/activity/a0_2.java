package androidx.activity;

import androidx.lifecycle.o_2;

/**
 * Implementers supply an OnBackPressedDispatcher on top of what o_2 requires.
 */
public interface a0_2 extends o_2 {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
