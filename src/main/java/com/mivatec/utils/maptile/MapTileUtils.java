/*
 * Converts between geographic coordinates and Web Mercator map tiles. It turns tile indices into
 * longitudes, latitudes and bounding boxes, and a position into its "zoom/x/y" tile name. It maps
 * a position inside a bounding box to pixel coordinates of an image that covers that box. It also
 * finds the largest zoom level at which 256-pixel tiles fit a box into a given pixel size. All
 * methods are static and keep no state.
 */
package com.mivatec.utils.maptile;

import android.graphics.RectF;

public class MapTileUtils
{
	public final static  int 			MAPTILE_WIDTH = 256;
	/**
	 * Upper cap applied to the result of getBoundsZoomLevel.
	 */
	public final static  int 			ZOOM_MAX = 18;
	
	/**
	 * A tile index marks the tile's top-left corner, so north and south come from rows y and y+1,
	 * and west and east from columns x and x+1.
	 */
	public static MapTileBoundingBox tile2boundingBox (final int zoom, final int x, final int y) {
		MapTileBoundingBox bb = new MapTileBoundingBox();
		bb.north = tile2lat(y, zoom);
		bb.south = tile2lat(y + 1, zoom);
		bb.west = tile2lon(x, zoom);
		bb.east = tile2lon(x + 1, zoom);
		return bb;
	}
	
	/**
	 * Covers the inclusive tile range x0..x1, y0..y1; the +1 on x1 and y1 reaches the far edge of
	 * the last tile.
	 */
	public static MapTileBoundingBox tile2boundingBox (final int zoom, final int x0, final int y0, final int x1, final int y1) {
		MapTileBoundingBox bb = new MapTileBoundingBox();
		bb.north = tile2lat(y0, zoom);
		bb.south = tile2lat(y1 + 1, zoom);
		bb.west = tile2lon(x0, zoom);
		bb.east = tile2lon(x1 + 1, zoom);
		return bb;
	}
	
	/**
	 * Scales the box's latitude and longitude spans by 2^zoom and fixed factors; the array holds
	 * width first, then height.
	 */
	public static double[] boundingBox2tileDimension (MapTileBoundingBox bb, int zoom) {

		double heightLat = bb.north - bb.south;
		double widthLon = bb.east - bb.west;

		double canvasHeight = Math.pow(2.0, (double) (zoom)) * 1.504977595821806 * heightLat;
		double canvasWidth = Math.pow(2.0, (double) (zoom)) * 0.7111111111111111 * widthLon;
		
		final double[] sizes = { canvasWidth, canvasHeight } ;
		return sizes;
	}
	
	/**
	 * Gives the longitude of the tile column's west edge; for example, x=1 at zoom 1 gives
	 * 1/2*360-180 = 0.
	 */
	public static double tile2lon(int x, int z) {
	    return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Inverse Mercator from tile row to the latitude of its north edge: y=0 gives about 85.05
	 * degrees, the top of the tile grid, and y=2^z gives about -85.05.
	 */
	public static double tile2lat(int y, int z) {
	    double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	    return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	
	/**
	 * Returns the name of the tile to be used for OSM.
	 * @param zoomLevel the zoom level
	 * @param lat the latitude
	 * @param lon the longitude
	 * @return the tile name
	 */
	public static String getTileName(final int zoomLevel, final double lat, final double lon) {
		// Example at zoom 1, lat 0, lon 0: x = floor(180/360*2) = 1 and y = floor((1-0)/2*2) = 1,
		// giving "1/1/1".
		int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoomLevel) ) ;
	    int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoomLevel) ) ;
	   
	    // Clamps both indices into 0..2^zoom-1, so positions on or past the grid edges, such as
	    // lon 180 or latitudes beyond the Mercator limit, still name an existing tile.
	    if (xtile < 0)
	     xtile=0;
	    if (xtile >= (1<<zoomLevel))
	     xtile=((1<<zoomLevel)-1);
	    if (ytile < 0)
	     ytile=0;
	    if (ytile >= (1<<zoomLevel))
		   ytile=((1<<zoomLevel)-1);
	    return (zoomLevel + "/" + xtile + "/" + ytile);
	}
	
	/**
	 * Both corners of bbox must lie inside mapBbox, because pos2pix returns null for points
	 * outside it. The north-east corner gives right and top and the south-west corner gives left
	 * and bottom, since pixel y grows southward.
	 */
	public static RectF boundigBox2RectF ( final int width, final int height, final MapTileBoundingBox mapBbox, final MapTileBoundingBox bbox ) {
		double[] xyNorthEast = pos2pix (width, height, mapBbox, bbox.north, bbox.east);
		double[] xySouthWest = pos2pix (width, height, mapBbox, bbox.south, bbox.west);
		
		return new RectF ((float)xySouthWest[0], (float)xyNorthEast[1], (float)xyNorthEast[0], (float)xySouthWest[1]);
	}
	
	public static double[] pos2pix (final int width, final int height, final MapTileBoundingBox bbox, final double lat, final double lon ) {
		
		double tilePixX;
		double tilePixY;
		
		if ( bbox != null && bbox.inside(lat, lon) ) {
			// Equals width*(lon-west)/(east-west), so west maps to 0 and east to width; latitude
			// is mapped linearly too, with 0 at north.
			tilePixX = (double)width / (bbox.east - bbox.west) * lon + (double)width * (1.0 - bbox.east / (bbox.east - bbox.west));
			tilePixY = (double)height / (bbox.north - bbox.south) * (bbox.north - lat);
			final double[] xy = { tilePixX, tilePixY } ;
			return xy;
		} else {
			// A null box or a point outside the box yields null rather than an off-image pixel.
			return null;
		}
	}
	
	public static int getBoundsZoomLevel(MapTileBoundingBox mapBoundingBox, int dimensionX, int dimensionY) {
        int zoomLevel;
        double MercatorMapSize;	// longitude span of the bounding box

        MercatorMapSize = (mapBoundingBox.east - mapBoundingBox.west);

        // If the bounding crosses the 180° resp. 0°boundary
        // we have to add 360 to the eastern boundary
        // in that way we get a positiv bounding box
        if (MercatorMapSize < 0.0d) {
            MercatorMapSize += 360.0;
        }

        // fraction of the whole world width
        MercatorMapSize = MercatorMapSize / 360.0;

        // Takes the smaller of the horizontal and vertical zoom levels so the whole box fits both
        // ways.
        zoomLevel = Math.min(                   //
                (int) zoom(dimensionX, 256, MercatorMapSize),// pixel longitude
                (int) zoom(dimensionY, 256, (latRad(mapBoundingBox.north) - latRad(mapBoundingBox.south)) / Math.PI)  // pixel latitude range
        );

        zoomLevel = Math.min(zoomLevel, ZOOM_MAX);
        return zoomLevel;
    }
	
	private static double latRad(double lat)
	{
		double sinlat = Math.sin(Math.toRadians(lat));
		// Returns half the Mercator y of the latitude, clamped to plus or minus pi before halving,
		// so the difference of two values divided by pi is the box's share of the map height.
		return Math.max(Math.min(Math.log((1.0 + sinlat) / (1.0 - sinlat)) / 2.0, Math.PI), -Math.PI) / 2.0;
	}
	    
	private static double zoom(double mapPx, double worldPx, double fraction)
	{
		// Computes floor(log2(mapPx / (worldPx * fraction))), the largest zoom at which that
		// fraction of a world worldPx*2^zoom pixels wide still fits in mapPx.
		return Math.floor(Math.log(mapPx / worldPx / fraction) / Math.log(2.0));
	}
}
