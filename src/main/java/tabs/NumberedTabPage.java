package tabs;

/** A tab page fragment that knows its page number, so an adapter can find the page shown at a position. */
public interface NumberedTabPage {
    /** The page number from the fragment's "num" argument. */
    int getNum();
}
