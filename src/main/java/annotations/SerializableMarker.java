package annotations;

import java.io.Serializable;

/**
 * Empty serializable type.
 */
public final class SerializableMarker implements Serializable { }
