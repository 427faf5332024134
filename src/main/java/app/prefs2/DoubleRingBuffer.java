/*
 * Fixed-size array of doubles with a head index and a full flag, all public so callers can advance
 * them. toString prints the flag and marks the head slot with << >>.
 */
package app.prefs2;

public final class DoubleRingBuffer {

    public final double buffer[];

    public int head;

    public boolean full;

    /**
     * Sizes below 1 are rejected; every slot starts at 0.0 and head at slot 0.
     */
    public DoubleRingBuffer(int bufferSize) {
        if (bufferSize < 1) {
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        buffer = new double[bufferSize];
        head = 0;
        full = false;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Full: ").append(full).append("\n");
        for (int i = 0; i < buffer.length; i++) {
            buff.append((i == head ? "<<" : "[")).append(buffer[i]).append((i == head ? ">> " : "] "));
        }
        return buff.toString();
    }
}
