/*
 * Keeps a table of string attributes on a component and creates it on the first valid put, so any
 * lookup before that returns null.
 */
import java.util.Hashtable;

public class AttributeItem extends Component {
  private Hashtable attributes = null;

  public AttributeItem(Component parent, int type) {
    super(parent, type);
  }

  /**
   * @param name
   *          attribute name
   * @return attribute value
   */
  public String getAttribute(String name) {
    if (attributes == null)
      return null;
    Object attr = attributes.get(name);
    if (attr == null) {
      return null;
    } else {
      return attr.toString();
    }
  }

  public void putAttribute(String key, String value) {
    // Null keys and values are dropped here, since Hashtable would throw on either; the first
    // accepted pair creates the table with room for 5.
    if (key == null || value == null) {
      return;
    }

    if (attributes == null) {
      attributes = new Hashtable(5);
    }

    attributes.put(key, value);
  }
}
