/**
 * Holds a link's URL and title and sorts the URL into a type by its scheme prefix; word items find
 * their enclosing link by this component type.
 */
public class LinkItem extends Component {
  /**
   * @return the type of this url or -1
   */
  public int getUrlType() {
    return urlType;
  }

  private int urlType = -1;

  public String getUrl() {
    return url;
  }

  /**
   * @return the title or null
   */
  public String getTitle() {
    return title;
  }

  private String url;

  private String title;

  public LinkItem(Component parent) {
    super(parent, 28);

    breakAfter = true;
  }

  public void setUrl(String url) {
    if (url == null) {
      this.url = null;
      this.urlType = -1;
      return;
    }
    // Prefixes are matched on the trimmed text but the untrimmed url is stored. tel gives 2,
    // emailto or mailto give 1, javascript gives 3, anything else gives 0, and null resets the
    // type to -1.
    String t = url.trim();

    if (t.startsWith("tel:")) {
      this.urlType = 2;
    } else if (t.startsWith("emailto:")) {
      this.urlType = 1;
    } else if (t.startsWith("mailto:")) {
      this.urlType = 1;
    } else if (t.startsWith("javascript:")) {
      this.urlType = 3;
    } else {
      this.urlType = 0;
    }

    this.url = url;
  }

  /**
   * @return the portion after the colon (urn/uri/tel/dns/...)
   */
  public String getTarget() {
    if (url == null) {
      return null;
    }
    // Splits at the first colon, so "tel:12:3" yields "12:3"; a URL with no colon yields null.
    int pos = url.indexOf(':');
    if (pos == -1) {
      return null;
    }
    return url.substring(pos + 1);
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
