/*
 * Base node of a component tree. Each node has a type code, a parent link and a child list created
 * on demand, and it takes colors, font face and font size from its ancestors unless a subclass
 * overrides those getters. Layout is a depth-first walk that places each node and then its
 * children on the current line of a shared Document, closing and bottom-aligning the line when the
 * next item overflows. Painting and highlight painting are separate recursive passes, and focus
 * set on a node spreads to its whole subtree. Static helpers turn attribute strings into colors
 * and font constants.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Component {
    public static final int COLOR_BOX       =  3;
    public static final int LINE_BREAK      =  8;
    public static final int BOLD            = 13;
    public static final int LINK            = 35;
    public static final int NAMED_VALUE     = 36;
    public static final int OPTION          = 38;
    public static final int DROPDOWN        = 39;
    public static final int IMG             = 46;
    public static final int UNDERLINED      = 54;
    public static final int ITALIC          = 55;

    /**
     * Cached by getFont on first use. Because the field is public, setting it to null makes the
     * next getFont call rebuild it from the inherited face, style and size.
     */
    public Font font;
    private int x;
    private int y;
    private int width;
    private int height;
    public boolean focused;
    private Component parent;
    private Vector children;
    private int type;
    /**
     * When true, layout asks the Document to break the line right after placing this node.
     */
    public boolean breakAfter;

    /**
     * Accepts hex with an optional "0x" and/or "#" prefix and forces full alpha, so "#1A2B3C"
     * becomes 0xFF1A2B3C. Text that does not parse as hex is compared against sixteen color names.
     * Null or an unknown name throws IllegalArgumentException.
     */
    public static int parseColor(final String value) throws Exception {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        String  v = value.startsWith("0x") ? value.substring(2) : value;
        if (v.startsWith("#")) {
            v = v.substring(1);
        }

        try {
            // A hex value above 7FFFFFFF, such as "80FF0000", overflows parseInt and falls through
            // to the name lookup, which then throws.
            return Integer.parseInt(v, 16) | 0xFF000000;
        } catch (Exception e) {

            if (Document.matches(v, "Black")) return 0xFF000000;
            if (Document.matches(v, "Green")) return 0xFF008000;
            if (Document.matches(v, "Silver")) return 0xFFC0C0C0;
            if (Document.matches(v, "Lime")) return 0xFF00FF00;
            if (Document.matches(v, "Gray")) return 0xFF808080;
            if (Document.matches(v, "Olive")) return 0xFF808000;
            if (Document.matches(v, "White")) return 0xFFFFFFFF;
            if (Document.matches(v, "Maroon")) return 0xFF800000;
            if (Document.matches(v, "Yellow")) return 0xFFFFFF00;
            if (Document.matches(v, "Navy")) return 0xFF000080;
            if (Document.matches(v, "Red")) return 0xFFFF0000;
            if (Document.matches(v, "Blue")) return 0xFF0000FF;
            if (Document.matches(v, "Purple")) return 0xFF800080;
            if (Document.matches(v, "Teal")) return 0xFF008080;
            if (Document.matches(v, "Fuchsia")) return 0xFFFF00FF;
            if (Document.matches(v, "Aqua")) return 0xFF00FFFF;

            throw new IllegalArgumentException();
        }
    }

    /**
     * Null returns 0, the value of Font.FACE_SYSTEM. Unmatched names throw, letting callers fall
     * back to the inherited face.
     */
    public static int parseFontFace(String value) throws Exception {
        if (value == null) {
            return 0;
        }

        if (Document.matches(value, "MONOSPACE")) {
            return Font.FACE_MONOSPACE;
        }
        if (Document.matches(value, "PROPORTIONAL")) {
            return Font.FACE_PROPORTIONAL;
        }

        throw new Exception();
    }

    /**
     * Null yields 0, the value of Font.SIZE_MEDIUM. "large"/"3" and "small"/"1" map to sizes, and
     * anything else, including "2", throws.
     */
    public static int parseFontSize(String value) throws Exception {
        if (value == null) {
            return 0;
        }
        
        if (Document.matches(value, "large") || Document.matches(value, "3")) {
            return Font.SIZE_LARGE;
        }
        if (Document.matches(value, "small") || Document.matches(value, "1")) {
            return Font.SIZE_SMALL;
        }

        throw new IllegalArgumentException();
    }

    public Component(final Component parent, final int type) {
        super();
        this.parent = parent;
        this.type = type;
    }

    /**
     * Null children are dropped, so no null element enters the list through this method.
     */
    public void addChild(final Component child) {
        if (child == null) return;
        if (children == null) children = new Vector();
        children.addElement(child);
    }

    /**
     * Returns the height of the tallest non-null item in a line, or 0 for a null or empty vector.
     * newLine uses it as the line height.
     */
    private final int maxHeight(final Vector vector) {
        if (vector == null) {
            return 0;
        }

        int res = 0;
        final int size = vector.size();
        for (int i = 0; i < size; i++) {
            Component item = (Component) vector.elementAt(i);
            if (item != null) {
                final int h = item.getHeight();
                if (h > res) {
                    res = h;
                }
            }
        }
        return res;
    }

    /**
     * Walks up the parent chain until some node overrides this getter. The root default is opaque
     * white; the text and highlight chains end in opaque black and blue.
     */
    public int getBackgroundColor() {
        if (parent == null) {
            return 0xFFffFFff;
        }
        return parent.getBackgroundColor();
    }

    public Vector getChildren() {
        return children;
    }

    /**
     * Returns a fresh vector, empty when nothing matches. It holds matching descendants at every
     * depth in depth-first pre-order, and this node itself is never included.
     */
    public final Vector getChildrenOfClass(final Class targetClass) {
        final Vector result = new Vector();
        collectByClass(targetClass, result, true);
        return result;
    }

    private final void collectByClass(final Class targetClass, final Vector result, final boolean deep) {
        if (children == null || result == null || targetClass == null) {
            return;
        }
        final int size = children.size();
        for (int i = 0; i < size; i++) {
            final Object item = children.elementAt(i);
            if (item != null) {
                if (targetClass.isInstance(item)) {
                    result.addElement(item);
                }
                // Recurses into every child whether or not it matched, so matches nested inside
                // other matches are collected too.
                if (deep && item instanceof Component) {
                    ((Component) item).collectByClass(targetClass, result, deep);
                }
            }
        }
    }

    /**
     * Uses the same traversal as getChildrenOfClass but matches the integer type code. Dropdown
     * indexes its options by this order.
     */
    public final Vector getChildrenOfType(final int type) {
        final Vector result = new Vector();
        collectByType(type, result, true);
        return result;
    }

    private final void collectByType(final int targetType, final Vector result, final boolean deep) {
        if (children == null || result == null) {
            return;
        }
        final int size = children.size();
        for (int i = 0; i < size; i++) {
            final Object item = children.elementAt(i);
            if (item != null && item instanceof Component) {
                final Component item2 = (Component) item;
                if (item2.getType() == targetType) {
                    result.addElement(item2);
                }
                if (deep) {
                    item2.collectByType(targetType, result, deep);
                }
            }
        }
    }

    public int getFontFace() {
        if (parent == null) {
            return 0;
        }
        return parent.getFontFace();
    }

    /**
     * Combines the inherited face, the style derived from ancestors and the inherited size. If
     * Font.getFont rejects the combination, the device default font is cached instead.
     */
    public Font getFont() {
        if (font == null) {
            try {
                font = Font.getFont(getFontFace(), getFontStyle(), getFontSize());
            } catch (Exception e) {
                font = Font.getDefaultFont();
            }
        }
        return font;
    }

    public int getHeight() {
        return height;
    }

    public int getHighlightColor() {
        if (parent == null) {
            return 0xFF0000FF;
        }
        return parent.getHighlightColor();
    }

    public Component getParent() {
        return parent;
    }

    /**
     * Searches only above this node, returning the nearest ancestor with the given type, or null
     * once the root is passed.
     */
    private final Component findAncestorOfType(final int tag) {
        if (parent != null) {
            return parent.getType() == tag? parent: parent.findAncestorOfType(tag);
        }
        return null; 
    }

    public Component findAncestor(final int type) {
        if (parent != null) {
            return parent.getType() == type? parent: parent.findAncestor(type);
        }
        return null;
    }

    public Component getRoot() {
        if (parent == null) {
            return this;
        } else {
            return parent.getRoot();
        }
    }

    public int getFontSize() {
        if (parent == null) {
            return 0;
        }
        return parent.getFontSize();
    }

    /**
     * Only ancestors are checked, so a BOLD node's own font is not bold unless it has a BOLD
     * ancestor. A word under both BOLD and ITALIC gets STYLE_BOLD | STYLE_ITALIC.
     */
    public int getFontStyle() {
        int style = 0;
        if (findAncestorOfType(BOLD) != null) {
            style |= Font.STYLE_BOLD;
        }
        if (findAncestorOfType(UNDERLINED) != null) {
            style |= Font.STYLE_UNDERLINED;
        }
        if (findAncestorOfType(ITALIC) != null) {
            style |= Font.STYLE_ITALIC;
        }
        return style;
    }

    /**
     * Appends the text of every WordItem in this subtree, this node included, in depth-first
     * pre-order. A null buffer is ignored.
     */
    public void appendText(final StringBuffer str) {
		if (str == null) {
            return;
        }
		
        if (this instanceof WordItem) {
            str.append(((WordItem) this).getText());
        }

        if (children == null) {
            return;
        }

        final int j = children.size();
        for (int i = 0; i < j; i++) {
            Object obj = children.elementAt(i);
            if (obj != null && obj instanceof Component) {
                ((Component) obj).appendText(str);
            }
        }
    }

    public int getTextColor() {
        if (parent == null) {
            return 0xff000000;
        }
        return parent.getTextColor();
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Wraps to a new line first when this node would pass the line end or is a LINE_BREAK.
     * Example: with cursorX 100, width 30 and line end 120, the line is closed and this node
     * starts at the line start. Its children are laid out afterwards, from the cursor already
     * advanced past this node's width.
     */
    public void layout(final Document ls) {
        int x = ls.cursorX;
        if (x + getWidth() > ls.getLineEnd() || type == LINE_BREAK) {
            newLine(ls);
            x = ls.cursorX;
        }

        // Registering the node in lineItems lets the next newLine set its y. The x is fixed now,
        // but y is not known until the line's tallest item is.
        ls.lineItems.addElement(this);
        setX(x);
        ls.cursorX = x + getWidth();

        if (breakAfter) {
            ls.lineBreak(this);
        }
        layoutChildren(ls);
    }

    public void layoutChildren(final Document ls) {
        if (children != null) {
            int j = children.size();
            for (int i = 0; i < j; i++) {
                ((Component) children.elementAt(i)).layout(ls);
            }
        }
    }

    /**
     * Bottom-aligns every item on the finished line to the tallest one, clears the list and moves
     * the cursor to the next line start. Example: cursorY 40 with items 10 and 16 high puts them
     * at y 46 and 40, and the next line begins at 40 + 16 + 1 = 57.
     */
    public void newLine(final Document ls) {
        final int y = ls.cursorY;
        final Vector items = ls.lineItems;
        final int max_height = maxHeight(items);

        // do vertical alignment
        final int j = items.size();
        for (int i = 0; i < j; i++) {
            final Component component = (Component) items.elementAt(i);
            component.setY(y + max_height - component.getHeight());
        }

        // reset items for this line
        items.removeAllElements();

        // go to new line
        ls.cursorX = ls.getLineStart();
        ls.cursorY = y + (max_height == 0? Font.getDefaultFont().getHeight(): max_height) + 1;
    }

    public void paint(final Graphics g) {
       if (children == null) return;
        final Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            ((Component) e.nextElement()).paint(g);
        }
    }

    /**
     * A focused node gets a filled rectangle one pixel larger on each side, in the highlight
     * color. Because setFocused spreads to descendants, their boxes are filled as well.
     */
    public void paintHighlight(final Graphics g) {
        if (focused) {
            g.setColor(getHighlightColor());
            g.fillRect(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2);
        }
       if (children != null) {
            int j = children.size();
            for (int i = 0; i < j; i++) {
                ((Component) children.elementAt(i)).paintHighlight(g);
            }
        }
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setFocused(final boolean focused) {
        this.focused = focused;

        if (children != null) {
            final int size = children.size();
            for (int i = 0; i < size; i++) {
                ((Component) children.elementAt(i)).setFocused(focused);
            }
        }
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    /**
     * Compares only the vertical span with the clip. The box counts as visible unless it ends
     * above the clip top or starts below the clip bottom, and touching edges count as visible.
     */
    public boolean isInClip(final Graphics g, final int x, final int y, final int width, final int height) {
        final int clip_y = g.getClipY();
        final int clip_height = g.getClipHeight();

        if (y + height < clip_y) { 
            return false;
        }
        if (clip_y + clip_height < y) {
            return false;
        }

        return true;
    }
}
