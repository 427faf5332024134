/*
 * Record of five minimum visibility levels, one per member kind, with no checking logic of its
 * own; readers take the public final fields directly. DEFAULT demands public access for getters,
 * is-getters and fields while allowing any level for setters and creators. The constructor stores
 * its arguments without null checks, so a null level is kept and prints as null in toString.
 */
package annotations;

import visibility.VisibilityLevel;

import java.io.Serializable;

/**
 * Holds the minimum visibility levels used for getters, is-getters,
 * setters, creators and fields.
 *<p>
 * Instances are immutable.
 */
public final class VisibilityChecker implements Serializable
{
    public final static VisibilityChecker DEFAULT = new VisibilityChecker(
            VisibilityLevel.PUBLIC_ONLY, // getter
            VisibilityLevel.PUBLIC_ONLY, // isGetter
            VisibilityLevel.ANY, // setter
            VisibilityLevel.ANY, // creator
            VisibilityLevel.PUBLIC_ONLY // field
    );

    public final VisibilityLevel getterVisibility;

    public final VisibilityLevel isGetterVisibility;

    public final VisibilityLevel setterVisibility;

    public final VisibilityLevel creatorVisibility;

    public final VisibilityLevel fieldVisibility;

    /*
    /**********************************************************************
    /* Construction
    /**********************************************************************
     */

    public VisibilityChecker(
            VisibilityLevel getterMinLevel, VisibilityLevel isGetterMinLevel,
            VisibilityLevel setterMinLevel, VisibilityLevel creatorMinLevel,
            VisibilityLevel fieldMinLevel) {
        // Arguments map in order to getter, is-getter, setter, creator and field; all five share
        // one type, so swapping two still compiles and silently changes the rules.
        getterVisibility = getterMinLevel;
        isGetterVisibility = isGetterMinLevel;
        setterVisibility = setterMinLevel;
        creatorVisibility = creatorMinLevel;
        fieldVisibility = fieldMinLevel;
    }

    @Override
    public final String toString() {
        // Lists the five levels in constructor order, each formatted by its own toString.
        return String.format("[Visibility: getter=%s,isGetter=%s,setter=%s,creator=%s,field=%s]",
                getterVisibility, isGetterVisibility, setterVisibility, creatorVisibility, fieldVisibility);
    }
}
