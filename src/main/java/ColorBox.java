/*
 * Lets a component override the inherited background, text and highlight colors with color
 * strings. Each getter tries Component.parseColor and falls back to the ancestor's value when the
 * string is null or does not parse. Its highlight pass first floods the clip area with its
 * background color, then lets focused descendants paint their boxes on top.
 */
import javax.microedition.lcdui.Graphics;

public class ColorBox extends Component {
    private String backgroundColor = null;
    private String textColor = null;
    private String highlightColor = null;

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public ColorBox(Component parent) {
        super(parent, Component.COLOR_BOX);
    }

    @Override
    public void paintHighlight(final Graphics g) {
        g.setColor(getBackgroundColor());
        // Covers the entire clip rectangle, not just this box's bounds, so whatever was there is
        // hidden before the focused boxes are drawn over it by the call below.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        super.paintHighlight(g);
    }

    @Override
    public int getHighlightColor() {
        if (highlightColor != null) {
            try {
                return Component.parseColor(highlightColor);
            } catch (Exception e) {
            }
        }
        return super.getHighlightColor();
    }

    @Override
    public int getTextColor() {
        if (textColor != null) {
            try {
                return Component.parseColor(textColor);
            } catch (Exception e) {
            }
        }
        return super.getTextColor();
    }

    @Override
    public int getBackgroundColor() {
        if (backgroundColor != null) {
            try {
                return Component.parseColor(backgroundColor);
            } catch (Exception e) {
            }
        }
        return super.getBackgroundColor();
    }
}
