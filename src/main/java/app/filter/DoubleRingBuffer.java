/*
 * A fixed 45-slot array of doubles with a cursor index and a full flag; toString prints the flag,
 * then every slot, wrapping the one at index in << >> and the rest in brackets.
 */
package app.filter;

public class DoubleRingBuffer {
    public final double[] values = new double[45];
    public int index = 0;
    public boolean full = false;

    public String toString() {
        StringBuffer sb = new StringBuffer("Full: ");
        sb.append(full).append("\n");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == index ? "<<" : "[");
            sb.append(values[i]);
            sb.append(i == index ? ">> " : "] ");
        }
        return sb.toString();
    }
}
