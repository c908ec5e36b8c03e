/*
 * Shows a placeholder box for an image that is loaded when run executes. run resolves the source
 * against the root Document and reads it from the classpath or fetches it. It then sizes the box
 * to the image plus a 2 px margin on each side, clears the document's loading flag and repaints
 * the browser. Until an image is set, paint shows a filled black box.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageView extends Component implements Runnable {
    private Image image = null;
    private final String src;
    public BrowserScreen browser;
    public Document document;
    public Thread loader;

    public ImageView(final Component parent, final String src) {
        super(parent, Component.IMG);

        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        setWidth(font.stringWidth("    ") + 50);
        setHeight(font.getHeight() + 10);

        this.src = src;
    }

    /**
     * If fetching fails, falls back to the bundled "/broken.png" resource, and to null if that
     * cannot be loaded either.
     */
    private final Image loadImage(String src) {
        final Component root = getRoot();
        if (root != null && root instanceof Document) {
            src = ((Document)root).resolveUrl(src);
        }
	    Image image;
	    try {
			final byte data[] = Document.fetch(src);
	        image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
	        e.printStackTrace();
            try {
                image = Image.createImage("/broken.png");
            } catch (Exception ee) {
                image = null;
            }
        }
        return image;
    }

    public void run() {
        // Waits for the thread held in loader, if any, to finish before loading.
        if (loader != null) {
            try { loader.join(); } catch (InterruptedException ee) {}
        }

        if (document == null) {
            document = (Document)getRoot();
        }

        // An image that is already set skips all loading, including the loading-flag reset and the
        // repaint.
        if (image == null) {
            String url = src;
            if (document != null) {
                url = document.resolveUrl(src);
            }

            if (url == null) {
                return;
            }

            if (url.startsWith("http://")) {
                setImage(loadImage(url));
            } else {
	            final InputStream in = getClass().getResourceAsStream(url);
			    if (in != null) {
					try {
	                    setImage(Image.createImage(in));
                    } catch (IOException e) {
                        // an unreadable image is left unset; the stream is closed below
                    } finally {
		                try {
		                    in.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
			    } else {
                    setImage(loadImage(url));
		        }
			}

            document.setLoading(false);
            browser.repaint();

        }
    }

    @Override
    public Font getFont() {
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    @Override
    public void paint(final Graphics g) {
        final int x0 = getX();
        final int y0 = getY();
        final int width = getWidth();
        final int height = getHeight();

        if (image == null) {
            g.setColor(0, 0, 0);
            g.fillRect(x0 + 1, y0 + 1, width - 1, height - 1);
        } else {
            if (focused) {
                g.setColor(getBackgroundColor());
                g.fillRect(x0, y0, width, height);
            }
            g.drawImage(image, x0 + 2, y0 + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setImage(final Image image) {
        this.image = image;
        if (image != null) {
            // The extra 4 px leaves the 2 px inset at which paint draws the image.
            setWidth(image.getWidth() + 4);
            setHeight(image.getHeight() + 4);
        }
    }

    public String getSrc() {
        return src;
    }
}
