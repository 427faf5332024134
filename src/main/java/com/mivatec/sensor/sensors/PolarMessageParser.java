/*
 * Scans raw byte buffers for the first frame that passes a header, complement and range check, and
 * turns it into a data set with a heart rate and a two-bit battery level. When no frame is found,
 * the heart rate from the previous call decays instead. The parser therefore keeps state between
 * calls and should see buffers in order.
 */
package com.mivatec.sensor.sensors;

import com.mivatec.global_utils.Swatch;
import com.mivatec.sensor.content.Sensor.SensorDataSet;
import com.mivatec.sensor.content.Sensor.SensorState;

/**
 * Parses messages from Polar BT20 heart rate monitors.
 */
@Deprecated
public class PolarMessageParser implements MessageParser {
    private static final String TAG = "PolarMessageParser";

    /**
     * Heart rate reported by the last parseBuffer call; the starting point of the decay when a
     * buffer holds no valid frame.
     */
    private int lastHeartRate = 0;

    public PolarMessageParser() {}

    /**
     * Reads four bytes from offset, so callers must keep offset + 3 inside the array. Byte 2 must
     * equal 0xFF minus byte 1, e.g. a byte 1 of 0x10 needs a byte 2 of 0xEF, and byte 3 must be
     * below 16.
     */
    private boolean packetValid(final byte[] data, final int offset) {
        boolean headerOK = (data[offset] & 0xFF) == 0xFE;
        boolean complementOK = (data[offset + 2] & 0xFF) == 0xFF - (data[offset + 1] & 0xFF);
        boolean isValidHeartRate = (data[offset + 3] & 0xFF) < 16;
        return headerOK && complementOK && isValidHeartRate;
    }

    public SensorDataSet parseBuffer(final byte[] buffer) {
        int heartRate = 0;
        boolean validPacketFound = false;
        int battery = 0;
        // Stopping before length - 8 leaves room for the read at offset + 5; buffers of 8 bytes or
        // fewer are never scanned and go straight to the decay.
        for (int i = 0; i < buffer.length - 8; i++) {
            int offset = i;
            if (packetValid(buffer, offset)) {
                final byte curHeartRate = buffer[offset + 5];
                heartRate = curHeartRate & 0xFF;

                offset += 4;
                final byte curBatt = buffer[offset];
                battery = curBatt & 0xFF;

                validPacketFound = true;
                break;
            }
        }

        if (!validPacketFound) {
            // decay the last heart rate, dropping it once it falls below 50
            heartRate = (int) (0.8 * lastHeartRate);
            // Example: a last rate of 70 decays to 56, then to 44, which is below 50 and becomes
            // 0.
            heartRate = heartRate >= 50 ? heartRate : 0;
        }
        lastHeartRate = heartRate;

        SensorDataSet.Builder builder = SensorDataSet
                .newBuilder()
                .setCreationTime(Swatch.getInstance().syncedTimeMillis());
        builder.setHeartRate(com.mivatec.sensor.content.Sensor.SensorData
                .newBuilder()
                .setValue(heartRate)
                .setState(SensorState.SENDING));
        builder.setBatteryLevel(com.mivatec.sensor.content.Sensor.SensorData
                .newBuilder()
                .setValue((battery >> 5) & 0x3)
                .setState(SensorState.SENDING));
        return builder.build();
    }

    public boolean isValid(final byte[] data) {
        // Checks only offset 0, whereas findNextAlignment searches the same range as parseBuffer
        // and returns -1 when no frame passes.
        return packetValid(data, 0);
    }

    public int findNextAlignment(final byte[] arr) {
        for (int i = 0; i < arr.length - 8; i++) {
            int offset = i;
            if (packetValid(arr, offset)) {
                return i;
            }
        }
        return -1;
    }

    public int getFrameSize() {
        return 16;
    }
}
