package com.mivatec.utils.maptile;

/**
 * Simple class that store a possition point (x, y) in 'double' for the MapTile
 *
 */
public final class MapTilePointF {
	/**
	 * Public and mutable, so every holder of one instance sees the other holders' changes.
	 */
	public double x, y;

	public MapTilePointF(double x, double y) {
		this.x = x;
		this.y = y;
	}

}
