/*
 * Introspector subclass whose static block reads PlatformSupport.INSTANCE and catches any
 * Throwable, so failure there never stops this class loading.
 */
package annotations;

import binding.Introspector;
import ext.PlatformSupport;
import util.LruCache;

public final class Defaults extends Introspector
{
    static {
        try {
            PlatformSupport support = PlatformSupport.INSTANCE;
        } catch (Throwable e) {
            // ignored
        }
    }

    public Defaults() {
        new LruCache(48, 48);
    }
}
