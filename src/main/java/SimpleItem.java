/**
 * Line-break component that always passes false when asked to take focus.
 */
public class SimpleItem extends Component {
  public SimpleItem(Component parent) {
    super(parent, Component.LINE_BREAK);
  }

  public void setFocused(boolean focused) {
    // never focused...
    super.setFocused(false);
  }

}
