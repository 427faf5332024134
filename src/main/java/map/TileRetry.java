/*
 * Delayed retry posted by TileMapView.setTileState: when run it asks the shared downloader for one
 * tile again and marks the tile state 4 if the request is refused.
 */
package map;

public final class TileRetry implements Runnable {
    public String tileKey;
    public final TileMapView owner;

    @Override
    public final void run() {
        TileMapView tileMapView = owner;
        int[] tileState = tileMapView.getTileState(this.tileKey);
        if (tileState != null) {
            if (!tileMapView.downloader.requestTile(tileState[0], tileState[1], tileState[2])) {
                tileState[3] = 4;
            }
            tileMapView.tiles.put(this.tileKey, tileState);
        }
    }

    public TileRetry(TileMapView tileMapView) {
        owner = tileMapView;
    }
}
