package com.mivatec.sensor.sensors;

/** The kind of external sensor a manager talks to: a classic Polar belt or a Bluetooth LE sensor. */
public enum SensorType {
    POLAR_BT20,
    BT40
}
