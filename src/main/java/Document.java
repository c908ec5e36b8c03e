/*
 * Parses a page's markup into a tree of components and holds the line-layout state those
 * components share. The stream constructor gathers text into words under the current parent and
 * turns each tag into a component through createComponent and attribute. Container tags are pushed
 * onto a stack of open tags, and a closing tag pops back to its match. layoutPage resets the
 * cursor and the line, lays the children out and closes the last line to get the page height.
 * resolveUrl makes addresses absolute against the page's own, fetchBytes reads a URL's bytes with
 * an optional query and progress gauge, and errorPage builds a page of plain words.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Gauge;

/**
 * A page of the browser: the root of its components, built from the page's markup, and the state
 * of laying them out in lines.
 */
public class Document extends Component {
    public static final int PAGE = 0;
    public static final int FONT = 20;
    public static final int FORM = 22;
    /** tags whose content goes into their component; the others stand alone */
    private static final String CONTAINERS = " b strong i em u font body a form select option ";

    /**
     * Where the next component goes during layout; layoutPage starts it at getLineStart() and a
     * top of 0, and takes the final cursorY as the page height.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Components on the line being laid out; emptied at the start of each layoutPage.
     */
    public Vector lineItems = new Vector();

    /**
     * The base for resolveUrl; when it is null, as for error pages, addresses are returned
     * unresolved.
     */
    private final String url;
    /**
     * Set by the browser when a page's images start loading; paint shows the loading strip while
     * it is true.
     */
    private boolean loading = false;

    public Document(final String url) {
        super(null, PAGE);
        this.url = url;
    }

    /**
     * Reads the page's markup into components.
     */
    public Document(final String url, final InputStream in) throws IOException {
        this(url);
        // Always decoded as UTF-8.
        final Reader reader = new InputStreamReader(in, "UTF-8");
        // open elements: their tag names and their components
        final Vector names = new Vector();
        final Vector nodes = new Vector();
        Component parent = this;
        StringBuffer text = new StringBuffer();
        int ch;
        while ((ch = reader.read()) != -1) {
            if (ch != '<') {
                // Control characters such as newlines and tabs become spaces; text is held until
                // the next tag and then added as words.
                text.append(ch < ' ' ? ' ' : (char) ch);
                continue;
            }
            // Text before this tag goes to the current parent before the tag can change which
            // parent is current.
            WordItem.addWords(text.toString(), parent);
            text = new StringBuffer();
            final StringBuffer tag = new StringBuffer();
            // Everything up to '>' or the end of the stream is the tag; a comment such as <!--
            // note --> comes out named '!--', which createComponent ignores.
            while ((ch = reader.read()) != -1 && ch != '>') {
                tag.append(ch < ' ' ? ' ' : (char) ch);
            }
            String name = tag.toString().trim();
            // A trailing '/' is dropped, so <br/> is read as br.
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            final int space = name.indexOf(' ');
            // The attribute text keeps its leading space, which attribute() needs in order to find
            // the first attribute; 'a href=x' gives ' href=x'.
            final String attributes = space < 0 ? "" : name.substring(space);
            // Only the tag name is lowercased, so attribute values keep their case.
            name = (space < 0 ? name : name.substring(0, space)).toLowerCase();

            if (name.startsWith("/")) {
                // Pops back to the most recent open tag with that name, closing any opened after
                // it; with b and then i open, </b> gives open = 0, both stacks empty and b's
                // parent as the parent again. A closing tag without an open match is ignored.
                final int open = names.lastIndexOf(name.substring(1));
                if (open >= 0) {
                    parent = ((Component) nodes.elementAt(open)).getParent();
                    names.setSize(open);
                    nodes.setSize(open);
                }
                continue;
            }
            // A new <option> while one is open closes the open one first, so
            // <select><option>A<option>B gives two sibling options.
            if (name.equals("option") && parent instanceof DropdownItem) {
                parent = parent.getParent();
                names.setSize(names.size() - 1);
                nodes.setSize(nodes.size() - 1);
            }
            final Component child = createComponent(name, attributes, parent);
            // Tags createComponent doesn't handle are skipped, but the text inside them still goes
            // to the enclosing parent.
            if (child == null) {
                continue;
            }
            parent.addChild(child);
            // Every component is added to the parent, but only container tags become the new
            // parent; the spaces around the name stop b from matching inside body.
            if (CONTAINERS.indexOf(" " + name + " ") >= 0) {
                names.addElement(name);
                nodes.addElement(child);
                parent = child;
            }
        }
        // Text after the last tag.
        WordItem.addWords(text.toString(), parent);
    }

    /**
     * Builds the component for a lowercased tag name, reading its attributes from tag, the text
     * after the name; returns null for other names and for input types other than text, hidden and
     * submit.
     */
    private static Component createComponent(final String name, final String tag, final Component parent) {
        if (name.equals("br") || name.equals("p")) {
            return new SimpleItem(parent);
        } else if (name.equals("b") || name.equals("strong")) {
            return new StyledText(parent, BOLD);
        } else if (name.equals("i") || name.equals("em")) {
            return new StyledText(parent, ITALIC);
        } else if (name.equals("u")) {
            return new StyledText(parent, UNDERLINED);
        } else if (name.equals("font")) {
            final StyledText font = new StyledText(parent, FONT);
            font.setTextColor(attribute(tag, "color"));
            font.setFontFace(attribute(tag, "face"));
            font.setFontSize(attribute(tag, "size"));
            return font;
        } else if (name.equals("body")) {
            final ColorBox body = new ColorBox(parent);
            body.setBackgroundColor(attribute(tag, "bgcolor"));
            body.setTextColor(attribute(tag, "text"));
            return body;
        } else if (name.equals("a")) {
            final LinkItem link = new LinkItem(parent);
            link.setUrl(attribute(tag, "href"));
            link.setTitle(attribute(tag, "title"));
            return link;
        } else if (name.equals("link")) {
            return new Link(parent, attribute(tag, "rel"), attribute(tag, "href"), attribute(tag, "title"));
        } else if (name.equals("img")) {
            return new ImageView(parent, attribute(tag, "src"));
        } else if (name.equals("form")) {
            final AttributeItem form = new AttributeItem(parent, FORM);
            form.putAttribute("action", attribute(tag, "action"));
            return form;
        } else if (name.equals("input")) {
            final String type = attribute(tag, "type");
            // An input without a type attribute is a text field.
            if (type == null || matches(type, "text")) {
                final TextField field = new TextField(parent);
                field.setHint(attribute(tag, "name"));
                field.setText(attribute(tag, "value"));
                field.setMaxLength(attribute(tag, "maxlength"));
                return field;
            } else if (matches(type, "hidden")) {
                final NamedValue value = new NamedValue(parent);
                value.setText(attribute(tag, "name"));
                value.setValue(attribute(tag, "value"));
                return value;
            } else if (matches(type, "submit")) {
                final SubmitButton button = new SubmitButton(parent);
                button.setName(attribute(tag, "name"));
                button.setLabel(attribute(tag, "value"));
                return button;
            }
        } else if (name.equals("select")) {
            return new Dropdown(parent, attribute(tag, "name"));
        } else if (name.equals("option")) {
            final DropdownItem option = new DropdownItem(parent);
            option.setText(attribute(tag, "value"));
            return option;
        }
        return null;
    }

    /**
     * The value of a tag's attribute, quoted or not; null when the tag has none.
     */
    private static String attribute(final String tag, final String name) {
        // Matches on a lowercased copy, so attribute names match in any case, but the value is cut
        // from the original text and keeps its case.
        final String lower = tag.toLowerCase();
        int i = 0;
        // A match must follow whitespace, so index 0 is never taken and data-src= is passed over:
        // in ' data-src=a src=b', the search for src= skips index 6 (after '-') and takes index
        // 12, giving b.
        while ((i = lower.indexOf(name + "=", i)) > 0) {
            final boolean whole = lower.charAt(i - 1) <= ' ';
            i += name.length() + 1;
            if (!whole) {
                continue;
            }
            // name= at the very end of the tag gives an empty value.
            if (i == tag.length()) {
                return "";
            }
            final char quote = tag.charAt(i);
            int end;
            if (quote == '"' || quote == '\'') {
                // A quoted value runs to the matching quote, or to the end of the tag when the
                // quote is never closed.
                end = tag.indexOf(quote, ++i);
                if (end < 0) {
                    end = tag.length();
                }
            } else {
                // An unquoted value ends at the first whitespace or at the end of the tag.
                end = i;
                while (end < tag.length() && tag.charAt(end) > ' ') {
                    end++;
                }
            }
            return tag.substring(i, end);
        }
        return null;
    }

    public int getLineStart() {
        // Lines run from x = 2 to width - 2, leaving a 2-pixel margin on each side.
        return 2;
    }

    public int getLineEnd() {
        return getWidth() - 2;
    }

    /**
     * Closes the current line at the given component.
     */
    public void lineBreak(final Component c) {
        c.newLine(this);
    }

    /**
     * Lays the page out in lines of the given width, from the top.
     */
    public void layoutPage(final int width) {
        // Starts over on every call, so it can be repeated, as paint does for each frame; the
        // final lineBreak closes the last line so that its height counts in cursorY.
        setWidth(width);
        lineItems.removeAllElements();
        cursorX = getLineStart();
        cursorY = 0;
        layoutChildren(this);
        lineBreak(this);
        setHeight(cursorY);
    }

    /**
     * The address of src, made absolute against the page's address.
     */
    public String resolveUrl(final String src) {
        // src is returned unchanged when there is nothing to resolve against or it already has a
        // scheme ('://' after index 0).
        if (src == null || url == null || src.indexOf("://") > 0) {
            return src;
        }
        // The page's own query is dropped before resolving.
        final int query = url.indexOf('?');
        final String base = query < 0 ? url : url.substring(0, query);
        // host is the index just past '://'; for a URL without '://' it comes out as 2.
        final int host = base.indexOf("://") + 3;
        int path = base.indexOf('/', host);
        if (src.startsWith("/")) {
            return (path < 0 ? base : base.substring(0, path)) + src;
        }
        path = base.lastIndexOf('/');
        return (path < host ? base + "/" : base.substring(0, path + 1)) + src;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(final boolean loading) {
        this.loading = loading;
    }

    /**
     * Equal ignoring case; false when either argument is null.
     */
    public static boolean matches(final String a, final String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    public static byte[] fetch(final String url) throws IOException {
        return fetchBytes(null, url, null);
    }

    /**
     * The bytes at url, with query, a form's data, added as the URL's query; the gauge follows the read.
     */
    public static byte[] fetchBytes(final Gauge gauge, String url, final String query) throws IOException {
        if (query != null) {
            // Joined with '?' or, if the URL already has a query, '&': list?p=1 with score=5 gives
            // list?p=1&score=5.
            url += (url.indexOf('?') < 0 ? '?' : '&') + query;
        }
        final ContentConnection connection = (ContentConnection) Connector.open(url, Connector.READ);
        try {
            // getLength gives -1 when the length is unknown, and the gauge is set and moved only
            // for a positive length.
            final int length = (int) connection.getLength();
            if (gauge != null && length > 0) {
                gauge.setMaxValue(length);
                gauge.setValue(0);
            }
            final InputStream in = connection.openInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (gauge != null && length > 0) {
                    // Capped at the announced length in case more bytes arrive.
                    gauge.setValue(Math.min(out.size(), length));
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs whether the read succeeds or throws.
            connection.close();
        }
    }

    public static Document errorPage(final String message) {
        // No address, so resolveUrl returns this page's addresses unchanged.
        final Document document = new Document(null);
        WordItem.addWords(message, document);
        return document;
    }
}
