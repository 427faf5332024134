/*
 * Abstract base that is both AnnotatedBase and Serializable, with no members.
 */
package annotations;

import java.io.Serializable;

public abstract class AbstractDescriptor extends AnnotatedBase
    implements Serializable { }
