/**
 * Typical labeled value like Dropdown or NamedValue
 */
public abstract class LabeledValue extends Component {
    /**
     * Resolved by name from the default package when the class initializes. A lookup failure
     * becomes an Error, so the class fails to load.
     */
    public static final Class selfClass;
    static {
        try {
            selfClass = Class.forName("LabeledValue");
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public abstract String getText();
    public abstract String getValue();
    public LabeledValue(Component parent, int type) {
        super(parent, type);
    }
}
