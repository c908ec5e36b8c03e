/**
 * Holds a LINK-typed component's name, target URL and title; only the URL and title have getters,
 * and layout and painting come from Component.
 */
public class Link extends Component {
	private String name;
	private String url;
	private String title;

	public String getUrl() {
		return url;
	}

	public Link(final Component parent, final String name, final String url, final String title) {
	    super(parent, Component.LINK);
	    this.name = name;
	    this.url = url;
	    this.title = title;
    }

	public String getTitle() {
	    return title;
    }
}
