/*
 * Draws a button as a light grey rectangle with a grey rounded border and its text, and adds a
 * blue double border when focused. Its width is the default font's width of the display text plus
 * 10 pixels and is recomputed whenever the label changes; the height is the font height, set in
 * the constructor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SubmitButton extends LabeledValue {
  /**
   * @return the name of this button
   */
  public String getText() {
    return name;
  }

  /**
   * The label serves as the value, while getText returns the name.
   */
  public String getValue() {
    return label;
  }

  /**
   * Width is the width of the display text, which falls back to "Submit", plus 10 pixels of
   * padding.
   */
  public void setLabel(String label) {
    this.label = label;

    setWidth(Font.getDefaultFont().stringWidth(getDisplayText()) + 10);
  }

  public void setName(String name) {
    this.name = name;
  }

  private String name;
  private String label;

  public SubmitButton(Component parent) {
    super(parent, Component.NAMED_VALUE);

    String dt = getDisplayText();
    Font f = Font.getDefaultFont();
    setWidth(f.stringWidth(dt) + 10);
    setHeight(f.getHeight());

    breakAfter = true;
  }

  public String getDisplayText() {
    String dt = getValue();
    // A null or empty label falls back to "Submit", so a new button is first sized for that word.
    if (dt == null || dt.length() <= 0) {
      dt = "Submit";
    }
    return dt;
  }

  public void paint(Graphics g) {
    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();

    if (!isInClip(g, x, y, w, h))
      return;

    g.setColor(244, 244, 244);
    g.fillRect(x, y, w, h);
    g.setColor(0, 0, 0);
    g.setColor(160, 160, 160);
    g.drawRoundRect(x, y, w, h, 4, 4);
    g.setColor(0, 0, 0);

    String dt = getDisplayText();
    if (dt != null) {
      g.setFont(Font.getDefaultFont());

      // The text is inset 3 pixels from the left edge.
      g.drawString(dt, x + 3, y, 0);
    }

    if (focused) {
      g.setColor(0, 0, 255);
      g.drawRoundRect(x, y, w, h, 4, 4);
      g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
    }

    g.setColor(0, 0, 0);
  }

}
