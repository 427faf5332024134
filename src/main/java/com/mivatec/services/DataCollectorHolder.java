/*
 * Holds a DataCollectorService in a public final field and acts as a
 * TrackRecorder.RecorderListener.
 */
package com.mivatec.services;

public final class DataCollectorHolder implements TrackRecorder.RecorderListener {
    public final DataCollectorService service;

    public DataCollectorHolder(DataCollectorService service) { this.service = service; }
}
