/**
 * Lets a component override its inherited text color, font face and font size with attribute
 * strings. Each getter parses its string, and when the string is null or does not parse, it defers
 * to the ancestor chain in Component.
 */
public class StyledText extends Component {
    private String textColor;
    private String fontFace;
    private String fontSize;

    public StyledText(final Component parent, final int type) {
        super(parent, type);
    }

    public void setTextColor(final String textColor) {
        this.textColor = textColor;
    }

    public void setFontFace(final String fontFace) {
        this.fontFace = fontFace;
    }

    public void setFontSize(final String fontSize) {
        this.fontSize = fontSize;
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
    public int getFontFace() {
        if (fontFace != null) {
            try {
                return Component.parseFontFace(fontFace);
            } catch (Exception e) {
            }
        }
        return super.getFontFace();
    }

    @Override
    public int getFontSize() {
        if (fontSize != null) {
            try {
                // Example: "2" matches neither large nor small, so parseFontSize throws and the
                // parent's size is used.
                return Component.parseFontSize(fontSize);
            } catch (Exception e) {
            }
        }
        return super.getFontSize();
    }
}
