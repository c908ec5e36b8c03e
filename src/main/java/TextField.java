/*
 * Single-line text input drawn as a bordered box sized by a column count. layout derives the size
 * from the monospace font and getColumns before the parent layout runs, and paint draws the value
 * cut to that many characters inside a temporary clip. getText returns the hint while getValue
 * returns the entered text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextField extends LabeledValue {
	private String hint, text, maxLength;
	
	private Font monospaceFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	public String getText() { return hint; }
	public String getValue() { return text; }
	public void setText(String text) { this.text = text; }
	public void setHint(String hint) { this.hint = hint; }

	public TextField(Component p) {
		super(p, Component.NAMED_VALUE);
		breakAfter = true;
	}
	
	public int getColumns() {
		// A missing or non-numeric max length falls back to 15 columns, so "20" gives 20 and "abc"
		// gives 15.
		if (maxLength == null) return 15;
		try {
			return Integer.parseInt(maxLength);
		} catch (NumberFormatException e) {
			return 15;
		}
	}

	public void layout(Document d) {
		// Width is one space's width per column; with a 6-pixel space and 15 columns that is 90,
		// plus 4 for a 2-pixel inset on each side.
		int len = monospaceFont.stringWidth(" ") * getColumns();
		
		setWidth(len + 4);
		setHeight(Font.getDefaultFont().getHeight() + 4);
		
		// The size is set first so the parent layout sees it.
		super.layout(d);
	}

	public void paint(Graphics g) {
		int x = getX();
		int y = getY();
		int width = getWidth();
		int height = getHeight();

		// don't draw if not in the clip
		if (!isInClip(g, x, y, width, height)) return;
		
		// paint outline and background
		g.setColor(0xffffff);
		g.fillRect(x, y, width - 1, height - 1);
		g.setColor(0xcccccc);
		g.drawRect(x, y, width - 1, height - 1);
		
		// paint text contents
		String v = getValue();
		// A null value is drawn as one space.
		if (v == null) v = " ";
		
		int len = getColumns();
		if (v.length() > len) v = v.substring(0, len);
		g.setColor(0);
		g.setFont(monospaceFont);
		// The caller's clip is saved so it can be restored once the text is drawn.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Clipping to the box keeps long text from spilling past the border.
		g.setClip(x, y, width - 1, height - 1);
		g.drawString(v, x + 2, y + 2, 0);
		g.setClip(cx, cy, cw, ch);
		
		g.setColor(0, 0, 0);
	}
	
	public void setMaxLength(String l) {
		maxLength = l;
	}
}
