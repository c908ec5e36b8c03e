/*
 * Displays a parsed Document on a full-screen canvas and lets the keys drive it. load hands a URL
 * and query to a PageLoader on a new thread, while showPage and showDocument lay a page out,
 * rebuild the focusable list in tree order and start one thread per image, each given the thread
 * started before it. keyPressed sends UP and DOWN to move, which shifts the focus or scrolls, and
 * FIRE to activate, which follows a link, opens a TextBox editor, cycles a dropdown or submits a
 * form through formData and encode. The editor comes back through commandAction, which writes its
 * text into the focused field. Every new page resets focus, scrollY and focusable.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The built-in browser: shows a page, moves the focus through its links and form fields and
 * follows them.
 */
public class BrowserScreen extends Canvas implements CommandListener {
    private final MIDlet midlet;
    private final BrowserLauncher launcher;
    /**
     * The page on screen; null until the first page is shown, and while it is null paint only
     * clears the screen and keyPressed only handles closing.
     */
    private Document document = null;
    /** links, text fields, dropdowns and submit buttons in page order */
    private Vector focusable = new Vector();
    /**
     * Index into focusable of the focused item, or -1 for none; each new page resets it to -1, so
     * the first DOWN focuses index 0.
     */
    private int focus = -1;
    /**
     * How far the page's top lies above the screen's top, in pixels; scrollTo keeps it between 0
     * and the page height minus the screen height.
     */
    private int scrollY = 0;
    /**
     * The TextBox open for the focused TextField, or null; commandAction acts only on commands
     * coming from this box.
     */
    private TextBox editor = null;
    private final Command ok = new Command("OK", Command.OK, 1);

    public BrowserScreen(final MIDlet midlet, final BrowserLauncher launcher) {
        this.midlet = midlet;
        this.launcher = launcher;
        // the soft keys reach keyPressed only in full-screen mode
        setFullScreenMode(true);
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Loads url, with the given query, in a thread of its own.
     */
    public void load(final String url, final String query) {
        // Returns at once, so the key handler that called it is not blocked while the page is
        // fetched and parsed.
        new Thread(new PageLoader(this, url, query)).start();
    }

    /**
     * Reads a page and shows it.
     */
    public void showPage(final String url, final InputStream in) throws IOException {
        // The Document constructor reads the whole stream, so if it throws an IOException, the
        // page already on screen stays.
        showDocument(new Document(url, in));
    }

    /**
     * Shows a page from its top and starts loading its images one after another.
     */
    public void showDocument(final Document doc) {
        // Laid out before it is stored in document, so the components have their positions by the
        // time focus and scrolling use them.
        doc.layoutPage(getWidth());
        document = doc;
        // A fresh list for the new page, filled by a depth-first walk so its order is page order.
        focusable = new Vector();
        collectFocusable(doc);
        focus = -1;
        scrollY = 0;
        final Vector images = doc.getChildrenOfType(Component.IMG);
        Thread loader = null;
        // Set before any image thread starts, so paint shows the loading strip; a page without
        // images starts out not loading.
        doc.setLoading(images.size() > 0);
        for (int i = 0; i < images.size(); i++) {
            final ImageView image = (ImageView) images.elementAt(i);
            image.browser = this;
            image.document = doc;
            // Each image gets the thread started just before its own, or null for the first; with
            // two images, the second gets the first one's thread, forming a chain.
            image.loader = loader;
            loader = new Thread(image);
            loader.start();
        }
        // The last image thread started, or null when the page has no images.
        LoaderThread.thread = loader;
        repaint();
    }

    /**
     * Parent before children, which keeps page order; it also descends into focusable items, so a
     * focusable nested inside another comes right after it.
     */
    private void collectFocusable(final Component c) {
        final Vector children = c.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            final Component child = (Component) children.elementAt(i);
            if (child instanceof LinkItem || child instanceof TextField || child instanceof Dropdown
                    || child instanceof SubmitButton) {
                focusable.addElement(child);
            }
            collectFocusable(child);
        }
    }

    /**
     * Hands the display back to the launcher.
     */
    public void close() {
        launcher.destroyBrowserApp();
    }

    protected void paint(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Read once into a local, so a page stored by another thread partway through cannot mix
        // two documents in one paint.
        final Document doc = document;
        if (doc == null) {
            return;
        }
        // images change size as they arrive
        doc.layoutPage(getWidth());
        // Shifts the page up by scrollY so it draws in its own coordinates; the shift is undone
        // right after, so the status strip uses screen coordinates.
        g.translate(0, -scrollY);
        // Highlight before content, so the content draws over it.
        doc.paintHighlight(g);
        doc.paint(g);
        g.translate(0, scrollY);
        if (doc.isLoading()) {
            final Font font = Font.getDefaultFont();
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
            g.setColor(0);
            g.drawString("Loading images...", 2, getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(final int keyCode) {
        // Checked before the null check on document, so this key closes the browser even when no
        // page is shown.
        if (keyCode == -7) {
            close();
            return;
        }
        if (document == null) {
            return;
        }
        final int action = getGameAction(keyCode);
        // UP steps the focus back and DOWN forward; any other action except FIRE only repaints.
        if (action == UP || action == DOWN) {
            move(action == UP ? -1 : 1);
        } else if (action == FIRE && focus >= 0) {
            activate((Component) focusable.elementAt(focus));
        }
        repaint();
    }

    /**
     * Moves the focus to the next or previous item, keeping it in view; scrolls where there is
     * none.
     */
    private void move(final int step) {
        final int next = focus + step;
        // Past either end of the list, or with no focusable items at all, the page scrolls half a
        // screen instead; with a screen 320 high, DOWN from the last item adds 160 to scrollY.
        if (next < 0 || next >= focusable.size()) {
            scrollTo(scrollY + step * getHeight() / 2);
            return;
        }
        if (focus >= 0) {
            ((Component) focusable.elementAt(focus)).setFocused(false);
        }
        focus = next;
        final Component item = (Component) focusable.elementAt(focus);
        item.setFocused(true);
        // Top starts at MAX_VALUE and bottom at 0, so bounds can take a minimum and a maximum; if
        // nothing in the item has height, the box stays as it is and the check below scrolls
        // nothing.
        final int[] box = new int[] {Integer.MAX_VALUE, 0};
        bounds(item, box);
        if (box[0] < scrollY || box[1] > scrollY + getHeight()) {
            // Moving down aligns the item's bottom with the screen's bottom, and moving up aligns
            // its top with the screen's top; with a screen 300 high, an item at 500..540 and step
            // 1, this gives scrollTo(240).
            scrollTo(step > 0 ? box[1] - getHeight() : box[0]);
        }
    }

    private void scrollTo(final int y) {
        // min caps y at the page height less the screen height, then max raises it to 0, so a page
        // shorter than the screen always sits at 0.
        scrollY = Math.max(0, Math.min(y, document.getHeight() - getHeight()));
    }

    /**
     * The top and bottom of an item and its children.
     */
    private static void bounds(final Component c, final int[] box) {
        // Zero-height components are skipped, so they cannot pull the top up to their position.
        if (c.getHeight() > 0) {
            box[0] = Math.min(box[0], c.getY());
            box[1] = Math.max(box[1], c.getY() + c.getHeight());
        }
        final Vector children = c.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            bounds((Component) children.elementAt(i), box);
        }
    }

    private void activate(final Component item) {
        if (item instanceof LinkItem) {
            final LinkItem link = (LinkItem) item;
            // URL types 1 and 2 are handed to the platform and type 0 is loaded in this browser;
            // any other type does nothing.
            if (link.getUrlType() == 1 || link.getUrlType() == 2) {
                try {
                    midlet.platformRequest(link.getUrl());
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (link.getUrlType() == 0) {
                // The href is made absolute against the current page's address; a null query loads
                // it with no added parameters.
                load(document.resolveUrl(link.getUrl()), null);
            }
        } else if (item instanceof TextField) {
            final TextField field = (TextField) item;
            final String text = field.getValue();
            // The box is titled with the field's text, starts with its value (empty when null) and
            // holds at most the field's column count.
            editor = new TextBox(field.getText(), text == null ? "" : text, field.getColumns(),
                    javax.microedition.lcdui.TextField.ANY);
            editor.addCommand(ok);
            editor.setCommandListener(this);
            // The canvas leaves the screen until commandAction puts it back.
            Display.getDisplay(midlet).setCurrent(editor);
        } else if (item instanceof Dropdown) {
            final Dropdown dropdown = (Dropdown) item;
            final int count = dropdown.getChildrenOfType(Component.OPTION).size();
            if (count > 0) {
                // Cycles through the options and wraps around: with 2 options, index 1 goes to (1
                // + 1) % 2 = 0; a select with no options is left alone.
                dropdown.setSelectedIndex((dropdown.getSelectedIndex() + 1) % count);
            }
        } else if (item instanceof SubmitButton) {
            // The nearest enclosing FORM component; a button outside any form does nothing.
            final AttributeItem form = (AttributeItem) item.findAncestor(Document.FORM);
            if (form != null) {
                // The form's encoded name=value pairs go to load as the query for the form's
                // action URL.
                load(document.resolveUrl(form.getAttribute("action")), formData(form));
            }
        }
    }

    /**
     * name=value of every named value in the form, URL-encoded.
     */
    public static String formData(final Component form) {
        final StringBuffer data = new StringBuffer();
        // Pairs appear in the order getChildrenOfClass returns the form's LabeledValue
        // descendants.
        final Vector values = form.getChildrenOfClass(LabeledValue.selfClass);
        for (int i = 0; i < values.size(); i++) {
            final LabeledValue value = (LabeledValue) values.elementAt(i);
            // A value without a name is left out entirely, but a named one with a null value still
            // sends name=.
            if (value.getText() == null) {
                continue;
            }
            if (data.length() > 0) {
                data.append('&');
            }
            encode(value.getText(), data);
            data.append('=');
            encode(value.getValue() == null ? "" : value.getValue(), data);
        }
        return data.toString();
    }

    private static void encode(final String s, final StringBuffer out) {
        final byte[] bytes;
        try {
            // Encoded per UTF-8 byte, so a character such as é (bytes C3 A9) becomes %C3%A9.
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masked to 0..255, so bytes above 127 stay positive when they index the hex digits
            // below.
            final int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else if (b == ' ') {
                // Space becomes '+'; a literal '+' falls to the branch below and is escaped.
                out.append('+');
            } else {
                // High nibble, then low nibble: '&' is 38, 0x26, and becomes %26.
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    public void commandAction(final Command c, final Displayable d) {
        // Any command from the open editor commits its text to the item at focus, the TextField
        // that opened the box; the canvas is off screen meanwhile, so the keys cannot move the
        // focus.
        if (d == editor && focus >= 0) {
            ((TextField) focusable.elementAt(focus)).setText(editor.getString());
            // Cleared so that a later command from the old box is ignored.
            editor = null;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }
}
