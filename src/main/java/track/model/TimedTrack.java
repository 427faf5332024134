/*
 * Pairs a Track with a long timestamp; both are fixed after construction.
 */
package track.model;

public final class TimedTrack {
    public final long timestamp;
    public final Track track;

    public TimedTrack(long timestamp, Track track) {
        this.timestamp = timestamp;
        this.track = track;
    }
}
