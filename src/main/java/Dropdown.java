/*
 * A labeled value whose options are its OPTION-typed descendants, chosen by a stored index. The
 * label is the constructor's title, and the value is the selected option's text. Layout sizes it
 * from the widest option in a fixed monospace font and places it on the line like any component,
 * but it does not lay out the options. Painting draws a bordered box with a down-pointing arrow
 * and the selected option's joined word text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dropdown extends LabeledValue {
	private String title;
	private int selectedIndex = 0;
	private Font monospaceFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public String getText() {
		return title;
	}
	
	public String getValue() {
		return getSelectedText();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The index counts OPTION nodes at any depth in depth-first order. A negative or too large
	 * index returns null, and each match is cast to DropdownItem.
	 */
	public DropdownItem getSelectedItem() {
		final Vector items = getChildrenOfType(Component.OPTION);
		
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return (DropdownItem) items.elementAt(selectedIndex);
		}
		
		return null;
	}

	public String getSelectedText() {
		DropdownItem item = getSelectedItem();
		
		if (item == null) {
			return null;
		}
		
		return item.getText();
	}

	/**
	 * Unlike getSelectedText, which returns the option's own text field, this joins the WordItem
	 * text found inside the option's subtree.
	 */
	public String getDisplayText() {
		Component item = getSelectedItem();
		
		if (item == null) {
			return null;
		}
		
		StringBuffer str = new StringBuffer();
		item.appendText(str);
		return str.toString();	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public Dropdown(final Component parent, final String title) {
	    super(parent, Component.DROPDOWN);
	    this.title = title;
	    breakAfter = true;
    }

	public void layout(final Document ls) {

		// select width
		final Vector items = getChildrenOfType(Component.OPTION);
		final int j = items.size();
		int width = 0;
		
		for (int i = 0; i < j; i++) {
			final DropdownItem item = (DropdownItem) items.elementAt(i);
			StringBuffer str = new StringBuffer();
			item.appendText(str);
			final int w = monospaceFont.stringWidth(str.toString());
			if (w > width) {
				width = w;
			}
		}

		// Example: a widest option of 60 px gives a width of 80, and paint places the 15 px arrow
		// box at the right end.
		width += 20;
		setWidth(width);
		setHeight(monospaceFont.getHeight() + 2);

		int x = ls.cursorX;
		if (x + width > ls.getLineEnd()) {
	        newLine(ls);
			x = ls.cursorX;
		}

		ls.lineItems.addElement(this);
		setX(x);
		ls.cursorX = x + getWidth();

		if (breakAfter) {
			ls.lineBreak(this);
		}		
    }
    
    public void setFocused(final boolean focused) {
		this.focused = focused;
    }
       
    public void paint(final Graphics g) {
		final int x = getX();
		final int y = getY();
		final int width = getWidth() - 2;
		final int height = getHeight() - 1;
		
		g.setColor(0xFFFF0000);
		g.fillRect(x, y, width, height);
		
		if (!isInClip(g, x, y, width, height)) {
			return;
		}
		
		final int arrowWidth = 15;
		final int arrowX = x + width - arrowWidth;
		final int arrowY = y;
		final int arrowHeight = height;

		final int cx = arrowX + arrowWidth / 2;
		final int cy = arrowY + arrowHeight / 2;
		
		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, height);
		g.setColor(160, 160, 160);
		g.drawRect(x, y, width, height);
		g.drawRect(arrowX, arrowY, arrowWidth, arrowHeight);	
		g.setColor(224, 224, 224);
		g.fillRect(arrowX + 1, arrowY + 1, arrowWidth - 1, arrowHeight - 1);
		
		// Arrow
		g.setColor(0, 0, 0);
		// Draws a down-pointing triangle 8 px wide and 4 px tall, centred in the arrow box.
		g.fillTriangle(cx - 4, cy - 2, cx + 4, cy - 2, cx, cy + 2);
		
		// Text
		g.setColor(0, 0, 0);
		String selectedText = getDisplayText();
		
		if (selectedText != null) {
			g.setFont(monospaceFont);
			g.setColor(0xFF000000);
			g.drawString(selectedText, x + 5, y + 2, 0);
		}
	}
}
