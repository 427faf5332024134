/*
 * A float array of fixed size, at least one slot, with a debug toString.
 */
package app.filter;

public class FloatRingBuffer {
    public final float[] samples;

    public FloatRingBuffer(int size) {
        // Sizes of 0 or less are rejected; a size of exactly 1 is accepted.
        if (size < 1) {
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        samples = new float[size];
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Full: ");
        // The printed flag is a local that is always false, and slot 0 is the one wrapped in <<
        // >>.
        boolean full = false;
        sb.append(full).append("\n");
        for (int i = 0; i < samples.length; i++) {
            sb.append(i == 0 ? "<<" : "[");
            sb.append(samples[i]);
            sb.append(i == 0 ? ">> " : "] ");
        }
        return sb.toString();
    }
}
