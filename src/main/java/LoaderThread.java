/**
 * The image loader thread of the page shown last; the next page waits for it before parsing.
 */
public class LoaderThread {
    /**
     * Null when the last page shown had no images.
     */
    public static Thread thread = null;
}
