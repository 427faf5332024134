package map;

/**
 * Told by TileDownloader how a tile fetch ended: 1 stored, 2 failed after the file existed, 3
 * failed or cancelled. The key is TileStore.tileFileName of the tile.
 */
public interface TileListener {
    void setTileState(int state, String tileKey);
}
