package com.mivatec.utils.maptile;

/**
 * Bounding box in GPS coordinates
 * 
 */
public class MapTileBoundingBox {
	
	public double north;
	public double south;
	public double east;
	public double west;
	
	/**
	 * All edges are left at 0.
	 */
	public MapTileBoundingBox() {
	}
	
	/**
	 * Corners may come in any order. They are sorted so that north >= south and east >= west.
	 */
	public MapTileBoundingBox(double aLatitude, double aLongitude, double aLatitude2, double aLongitude2) {
		// Initialize the bounding box
		if (aLatitude > aLatitude2) {
			north = aLatitude;
			south = aLatitude2;
		} else {
			south = aLatitude;
			north = aLatitude2;
		}
		
		if (aLongitude > aLongitude2) {
			east = aLongitude;
			west = aLongitude2;
		} else {
			west = aLongitude;
			east = aLongitude2;
		}
	}
	
	// --- Get width of the bbox in gps coordinates
	public double width() {
		return east - west;
	}
	
	// --- Get height of the bbox in gps coordinates
	public double height() {
		return north - south;
	}
	
	// --- Is given coordinate inside the bounding box? ---
	public boolean inside(double aLatitude, double aLongitude) {
		// All four edges are inclusive.
		return (aLatitude <= north) && 
				(aLatitude >= south) && 
				(aLongitude >= west) && 
				(aLongitude <= east);
	}

}
