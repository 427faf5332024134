package app.gallery;

/**
 * One page of the share gallery. type: 0 empty, 1 image from the media store or a file, 2 message
 * page that asks for an image.
 */
public class GalleryItem {
    public String path;
    public long id;
    public int type;

    /** The pager's placeholder, its last page: the message page whose tap opens the photo picker. */
    public GalleryItem() {
        this.type = 2;
    }

    public GalleryItem(String path, long id) {
        this.path = path;
        this.id = id;
        this.type = 1;
    }
}
