/*
 * Immutable value holding one non-null encoding name, with equality, hash and text all derived
 * from that name alone.
 */
package app.events.model;

public final class Encoding {

    public final String name;

    public Encoding(String name) {
        // Rejecting null here lets equals and hashCode call name methods without checks.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Encoding) {
            Encoding that = (Encoding) o;
            return name.equals(that.name);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h$ = 1;
        // The result is 1000003 XORed with the name's hash.
        h$ *= 1000003;
        h$ ^= name.hashCode();
        return h$;
    }

    @Override
    public final String toString() {
        return "Encoding{"
                + "name=\"" + name + "\""
                + '}';
    }

}
