/*
 * Holds a fixed-size array of samples with a head index and count, both starting at zero.
 */
package app.sensor.model;

public final class SampleBuffer {
    public final double[] samples;
    public int head = 0;
    public int count = 0;

    public SampleBuffer(int size) {
        this.samples = new double[size];
    }
}
