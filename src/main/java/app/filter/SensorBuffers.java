/*
 * Three float buffers: eight slots for acceleration and four each for speed and altitude.
 */
package app.filter;

public class SensorBuffers {
    public final FloatRingBuffer accelBuffer = new FloatRingBuffer(8);
    public final FloatRingBuffer speedBuffer = new FloatRingBuffer(4);
    public final FloatRingBuffer altitudeBuffer = new FloatRingBuffer(4);
}
