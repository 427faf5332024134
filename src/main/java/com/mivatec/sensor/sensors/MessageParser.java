/*
 * Contract for turning raw sensor byte frames into data sets, with validity and alignment checks.
 */
package com.mivatec.sensor.sensors;

import com.mivatec.sensor.content.Sensor;

@Deprecated
public interface MessageParser {
    Sensor.SensorDataSet parseBuffer(byte[] msg);

    boolean isValid(byte[] msg);

    int findNextAlignment(byte[] msg);

    int getFrameSize();
}
