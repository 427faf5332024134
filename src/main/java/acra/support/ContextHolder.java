/*
 * Mutable holder for one Android Context, which callers may replace.
 */
package acra.support;

import android.content.Context;

public final class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        super();
        this.context = context;
    }
}
