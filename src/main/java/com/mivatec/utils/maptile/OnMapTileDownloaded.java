/*
 * Callback that receives a tile name and an integer result once a tile download finishes.
 */
package com.mivatec.utils.maptile;

public interface OnMapTileDownloaded {
	public void onMapTileDownloaded (final String tileName, final int result);
}
