/*
 * An OPTION component holding its own text field. It paints only when it has children, lies
 * vertically within the clip and sits directly under a Dropdown; it then draws its subtree's
 * joined word text in black at its position.
 */
import javax.microedition.lcdui.Graphics;

public class DropdownItem extends Component {
    private String text;

	public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DropdownItem(final Component parent) {
        super(parent, Component.OPTION);
    }

    @Override
    public void paint(final Graphics g) {
       if (getChildren() == null) {
            return;
        }

        final int x0 = getX();
        final int y0 = getY();

        if (!isInClip(g, x0, y0, getWidth(), getHeight())) {
            return;
        }

        g.setColor(0x00, 0x00, 0x00);
        if (getParent() instanceof Dropdown) {
            StringBuffer str = new StringBuffer();
            appendText(str);
            g.drawString(str.toString(), x0, y0, 0);
		}
    }
}
