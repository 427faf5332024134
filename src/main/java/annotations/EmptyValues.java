/*
 * Holds EMPTY, one shared instance of an empty serializable class.
 */
package annotations;

import java.io.Serializable;

public abstract class EmptyValues
{
    public final static EmptySerializable EMPTY = new EmptySerializable();

    public final static class EmptySerializable
        implements Serializable { }
}
