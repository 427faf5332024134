/*
 * Chooses one shared bridge when the class loads: the legacy implementation when the SDK major
 * version is below 9, the modern one otherwise.
 */
package app.reflect;

import java.lang.reflect.AccessibleObject;

import app.platform.SdkInfo;

public abstract class AccessibilityBridge {

    public static final AccessibilityBridge impl;

    static {
        impl = SdkInfo.majorVersion < 9 ? new LegacyAccessibilityBridge() : new ModernAccessibilityBridge();
    }

    public abstract void makeAccessible(AccessibleObject object);

}
