package com.mivatec.utils.maptile;

/**
 * Simple class that store a coordinate in X/Y on the map and the related color id that's it.
 *
 */
public class MapTileMarker {
	/**
	 * Package-private and mutable. The values are stored exactly as given.
	 */
	float x, y; // Marker location
	int colorId;  // Color to draw
	
	// Instantiate marker
	public MapTileMarker(float aX, float aY, int aColorId) {
		x = aX;
		y = aY;
		colorId = aColorId;
	}
}
