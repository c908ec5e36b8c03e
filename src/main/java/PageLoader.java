/*
 * Runs one page load on its own thread while showing progress. run puts up a wait form with a
 * spinning gauge, fetches the page bytes, waits for any running LoaderThread, then hands the bytes
 * to the browser for parsing. Failures become an error page in the browser, and the browser screen
 * is shown again at the end either way.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class PageLoader implements Runnable {
	private BrowserScreen browser;
	private String url, query;

	public PageLoader(BrowserScreen b, String url, String query) {
		this.browser = b;
		this.url = url;
		this.query = query;
	}

	public void run() {
		MIDlet midlet = browser.getMidlet();

		Form pleaseWait = new Form("Loading Page");
		Gauge load = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		load.setLayout(Item.LAYOUT_CENTER);
		pleaseWait.append(load);

		Display.getDisplay(midlet).setCurrent(pleaseWait);
		Thread.yield();
		
		try {
			byte[] data = Document.fetchBytes(load, url, query);
			
			load.setLabel("Waiting");
			// fetchBytes is handed the gauge, so its range and value are reset to an indefinite
			// spinner for the waiting step.
			load.setMaxValue(Gauge.INDEFINITE);
			load.setValue(Gauge.CONTINUOUS_RUNNING);

			// wait for the loader thread to finish if it isn't already
			Thread loaderThread = LoaderThread.thread;
			// A null thread skips the wait.
			if (loaderThread != null)
				loaderThread.join();
			
			// now hand the page data over to be parsed
			load.setLabel("Parsing");
			browser.showPage(url, new ByteArrayInputStream(data));
		} catch (SecurityException e) {
			// network access was refused
			Document document = Document.errorPage("This application requires network access.  Please restart and allow access.");
			browser.showDocument(document);
			// After a refused-access error the browser is closed.
			browser.close();
		} catch (Exception e) {
			Document document = Document.errorPage("Browser error: "
					+ e.getClass().getName() + " - " + e.getMessage());
			browser.showDocument(document);
			e.printStackTrace();
		}
		// Reached after success and after either catch, so the wait form never stays on screen.
		Display.getDisplay(midlet).setCurrent(browser);
	}
}
