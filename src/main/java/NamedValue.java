/**
 * A LabeledValue of type NAMED_VALUE whose label text and value are plain strings, both null until
 * set, returned as stored by getText and getValue.
 */
public class NamedValue extends LabeledValue {
    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getValue() {
	    return value;
	}
	
	public void setValue(final String value) {
	    this.value = value;
	}

    public NamedValue(final Component parent) {
        super(parent, Component.NAMED_VALUE);
    }
}
