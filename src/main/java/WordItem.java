/*
 * Splits text into word components and draws each one. addWords cuts the trimmed text at single
 * spaces, skips empty pieces and adds a trailing space to every word but the last, so each
 * measured width includes the gap that follows it. Each word looks up its nearest link ancestor
 * once. Inside a link it measures with a font built from face, style and size, paints in the
 * highlight color, and fills the background first when the link has focus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WordItem extends Component {
  /**
   * @return the text of this word
   */
  public final String getText() {
    return text;
  }

  private final String text;

  private final LinkItem link;

  private WordItem(Component parent, String text) {
    super(parent, -1);
    this.text = text;
    link = (LinkItem) findAncestor(28);

    if (link == null) {
      Font font = getFont();
      setWidth(font.stringWidth(text));
      setHeight(font.getHeight());
    } else {
      int size = getFontSize();
      int fontStyle = getFontStyle();
      int fontFace = getFontFace();
      Font font = Font.getFont(fontFace, fontStyle, size);
      setWidth(font.stringWidth(text));
      setHeight(font.getHeight());
    }
  }

  /**
   * Splits the text at spaces and adds one word item per word to the parent.
   */
  public final static void addWords(String text, Component parent) {
    if (text == null || parent == null) {
      return;
    }

    text = text.trim();
    int pos = 0;
    int pe = 0;
    while (true) {
      // Example: "a  b" yields "a " at the first space, skips the empty piece at the second, then
      // takes "b" from the rest.
      pe = text.indexOf(" ", pos);
      if (pe < 0) {
        String word = text.substring(pos).trim();
        if (word.length() > 0) {
          parent.addChild(new WordItem(parent, word));
        }
        return;
      } else {
        String word = text.substring(pos, pe).trim();
        if (word.length() > 0) {
          parent.addChild(new WordItem(parent, word + ' '));
        }
        pos = pe + 1;
      }
    }
  }

  public final void paint(Graphics g) {
    if (text == null) {
      return;
    }

    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();

    if (!isInClip(g, x, y, w, h)) {
      return;
    }

    if (link == null) {
      g.setFont(getFont());
      g.setColor(getTextColor());
      // The text is drawn 2 pixels below the item's top edge.
      g.drawString(text, x, y + 2, 0);
    } else {
      int size = getFontSize();
      int fontStyle = getFontStyle();
      int fontFace = getFontFace();
      int highlightColor = getHighlightColor();

      if (link.isFocused()) {
        g.setColor(getBackgroundColor());
        g.fillRect(x, y, w, h);
      }
      g.setFont(Font.getFont(fontFace, fontStyle, size));
      g.setColor(highlightColor);
      g.drawString(text, x, y + 2, 0);
    }
  }
}
