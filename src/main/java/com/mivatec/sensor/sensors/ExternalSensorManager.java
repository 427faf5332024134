package com.mivatec.sensor.sensors;

import com.mivatec.sensor.content.Sensor.SensorDataSet;
import com.mivatec.sensor.content.Sensor.SensorState;

/**
 * An external sensor (heart-rate belt): startSensor opens its channel when the adapter is on,
 * stopSensor closes it; subclasses report the state and the last data set.
 */
@Deprecated
public abstract class ExternalSensorManager {
    private SensorState sensorState = SensorState.NONE;

    public abstract SensorType getSensorType();

    public abstract boolean isEnabled();

    protected abstract void setUpChannel();

    protected abstract void tearDownChannel();

    public abstract SensorDataSet getSensorDataSet();

    public void startSensor() {
        if (isEnabled()) {
            setUpChannel();
        } else {
            setSensorState(SensorState.DISCONNECTED);
        }
    }

    public void stopSensor() {
        tearDownChannel();
        setSensorState(SensorState.NONE);
    }

    public synchronized SensorState getSensorState() {
        return sensorState;
    }

    public synchronized void setSensorState(SensorState sensorState) {
        this.sensorState = sensorState;
    }
}
