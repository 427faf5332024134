/*
 * Keeps one static, mutable slot for a bundle of three reflected Method handles, next to a shared
 * constant bundle whose three handles are all null.
 */
package coroutines.internal;

import java.lang.reflect.Method;

public final class DebugMetadataCache {

    public static final class CacheEntry {

        public final Method getModule;
        public final Method getSpec;
        public final Method invokeSuspend;

        public CacheEntry(Method getModule, Method getSpec, Method invokeSuspend) {
            this.getModule = getModule;
            this.getSpec = getSpec;
            this.invokeSuspend = invokeSuspend;
        }
    }

    /**
     * Starts null and, being a plain public static field, can be reassigned by any caller.
     */
    public static CacheEntry cache;
    public static final CacheEntry empty = new CacheEntry(null, null, null);
}
