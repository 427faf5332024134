/*
 * Callback that, given a FloatingActionButton, sets its horizontal translation to the bar's y
 * applied to the stored offset, then calls the button's m with a nested a_2 and true. The nested
 * callback's b has no effect beyond dereferencing the bar.
 */
package bottomappbar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabTranslationCallback extends FloatingActionButton.a_2 {

    public final BottomAppBar bottomAppBar;
    public final int translationOffset;

    public FabTranslationCallback(BottomAppBar bottomAppBar, int translationOffset) {
        this.bottomAppBar = bottomAppBar;
        this.translationOffset = translationOffset;
    }

    @Override
    public final void a(final FloatingActionButton fab) {
        fab.setTranslationX(this.bottomAppBar.y(this.translationOffset));
        fab.m(new FloatingActionButton.a_2() {
            @Override
            public final void b() {
                BottomAppBar bar = FabTranslationCallback.this.bottomAppBar;
                int k0 = BottomAppBar.k0;
                bar.getClass();
            }
        }, true);
    }
}
