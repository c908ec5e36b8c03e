/*
 * Runs the browser inside the emulated MIDlet against an HTTP server on the loopback address, plus
 * three checks of single methods. Setup serves a few fixed pages and a small PNG, starts the game
 * and opens the score board's browser; the job tests all share that one browser, and
 * NAME_ASCENDING runs them in order from job1 to job4. open loads a page and waits until a
 * different Document is shown and it holds the given words, and word finds a word on a page. The
 * /submit handler records its raw query so job4 can check what the form sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The browser's jobs: pages served over HTTP on this machine, loaded through PageLoader in the
 * score board's browser of the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest extends Emulator {
    /**
     * A long run of words, enough to force wrapping; links.html repeats it to push its last link
     * below the first screen.
     */
    private static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen";
    private static HttpServer server;
    private static String site;
    /**
     * Written on the server's thread and read on the test thread.
     */
    private static volatile String submitted;

    @BeforeClass
    public static void startSiteAndGame() throws Exception {
        // A 20 by 12 PNG served as /pic.png.
        BufferedImage picture = new BufferedImage(20, 12, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // Port 0 takes any free port; site is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/slow.html")) {
                try {
                    // The delay leaves time for job1 to see the progress form before the page
                    // appears.
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body = "<p>slow page".getBytes("UTF-8");
            } else if (path.equals("/page.html")) {
                // Covers each style tag, the body's colours, a comment, an unknown span, a break,
                // the long wrapping text and two images, one of which gets a 404.
                body = ("<html><body bgcolor=\"#003366\" text=\"#FFFF00\"><b>bold</b> <i>italic</i> <u>under</u>"
                        + " <font color=\"#FF0000\" face=\"monospace\" size=\"large\">big</font> <!-- note -->"
                        + "<span>plain</span><br>after " + LONG + " <img src=\"pic.png\"> <img src=\"/missing.png\">"
                        + "</body></html>").getBytes("UTF-8");
            } else if (path.equals("/links.html")) {
                // Links with mailto: and javascript: addresses come first, then the long text six
                // times with breaks, then a relative link to second.html.
                body = ("<a href=\"mailto:a@example.org\">mail</a><a href=\"javascript:go()\">script</a>" + LONG + "<br>"
                        + LONG + "<br>" + LONG + "<br>" + LONG + "<br>" + LONG + "<br>" + LONG + "<a href=\"second.html\">next page</a>").getBytes("UTF-8");
            } else if (path.equals("/second.html")) {
                body = "second page".getBytes("UTF-8");
            } else if (path.equals("/form.html")) {
                // A hidden value, a text field holding x, a two-option select and a named submit
                // button; the action is root-relative.
                body = ("<form action=\"/submit\"><input type=\"hidden\" name=\"h\" value=\"1\">"
                        + "<input type=\"text\" name=\"t\" value=\"x\" maxlength=\"20\"><select name=\"s\">"
                        + "<option value=\"a\">A<option value=\"b\">B</select><input type=\"submit\" name=\"go\" value=\"Send\">"
                        + "</form>").getBytes("UTF-8");
            } else if (path.equals("/submit")) {
                submitted = exchange.getRequestURI().getRawQuery();
                body = "thanks".getBytes("UTF-8");
            } else if (path.equals("/pic.png")) {
                body = png.toByteArray();
            }
            // Unknown paths get a 404, and a length of -1 tells the server there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            if (body != null) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        site = "http://localhost:" + server.getAddress().getPort() + "/";
        start(null);
        // Opens the browser directly, so every job test starts with a BrowserScreen on screen.
        MainMidlet.instance.scoreBoard.startBrowserApp();
        waitFor(() -> current() instanceof BrowserScreen, "the browser");
    }

    @AfterClass
    public static void stopSite() {
        server.stop(0);
    }

    private static Document open(String page, String words) throws Exception {
        BrowserScreen browser = (BrowserScreen) current();
        // Kept so waitFor can tell the new page from the old one by identity.
        Document before = page(browser);
        browser.load(site + page, null);
        waitFor(() -> page(browser) != before, "a new page");
        return waitForPage(words);
    }

    private static WordItem word(Component page, String text) {
        Vector words = page.getChildrenOfClass(WordItem.class);
        for (int i = 0; i < words.size(); i++) {
            WordItem w = (WordItem) words.elementAt(i);
            // Compared after trimming, so a word matches whatever spaces its text carries.
            if (w.getText().trim().equals(text)) {
                return w;
            }
        }
        throw new AssertionError("no word " + text);
    }

    @Test
    public void job1LoadShowsProgressThenThePageOrTheErrorPage() throws Exception {
        ((BrowserScreen) current()).load(site + "slow.html", null);
        // The progress form shows while the slow page loads; the missing nothing.html then gives a
        // page containing Browser error.
        waitFor(() -> current() instanceof Form, "the progress form");
        waitForPage("slow page");
        open("nothing.html", "Browser error");
    }

    @Test
    public void job2PageStylesColoursBreaksAndImages() throws Exception {
        Document page = open("page.html", "after");
        assertTrue(word(page, "bold").getFont().isBold());
        assertTrue(word(page, "italic").getFont().isItalic());
        assertTrue(word(page, "under").getFont().isUnderlined());
        WordItem big = word(page, "big");
        // The font tag's color, face and size all reach its word.
        assertEquals(0xFFFF0000, big.getTextColor());
        assertEquals(Font.FACE_MONOSPACE, big.getFontFace());
        assertEquals(Font.SIZE_LARGE, big.getFontSize());
        // span makes no component, so its word takes the body's text colour.
        assertEquals("text of unknown tags shows", 0xFFFFFF00, word(page, "plain").getTextColor());
        assertTrue("the break", word(page, "after").getY() > word(page, "bold").getY());
        assertTrue("the words wrap", word(page, "thirteen").getY() > word(page, "one").getY());
        int width = ((BrowserScreen) current()).getWidth();
        Vector words = page.getChildrenOfClass(WordItem.class);
        for (int i = 0; i < words.size(); i++) {
            WordItem w = (WordItem) words.elementAt(i);
            assertTrue(w.getText(), w.getX() + w.getWidth() <= width);
        }

        Vector images = page.getChildrenOfType(Component.IMG);
        // The 404 image and the served PNG are each awaited until they report the width asserted
        // here, and then the page must stop loading.
        waitFor(() -> ((ImageView) images.elementAt(1)).getWidth() == 20, "the broken image");
        waitFor(() -> ((ImageView) images.elementAt(0)).getWidth() == 24, "the fetched image");
        assertEquals(16, ((ImageView) images.elementAt(0)).getHeight());
        waitFor(() -> !page.isLoading(), "the images loaded");

        Image screen = Image.createImage(width, ((BrowserScreen) current()).getHeight());
        // paint is protected, so it is called through reflection onto an off-screen image; only
        // the low 24 bits of the bottom-right pixel are compared with the body's bgcolor.
        java.lang.reflect.Method paint = BrowserScreen.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current(), screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, width - 1, screen.getHeight() - 1, 1, 1);
        assertEquals("the body's colour", 0x003366, pixel[0] & 0xFFFFFF);

        BrowserScreen browser = (BrowserScreen) current();
        // A page with no address, so /broken.png stays as written.
        browser.showPage(null, new ByteArrayInputStream("<img src=\"/broken.png\">".getBytes("UTF-8")));
        ImageView bundled = (ImageView) page(browser).getChildrenOfType(Component.IMG).elementAt(0);
        waitFor(() -> bundled.getWidth() == 20, "the bundled image");
    }

    @Test
    public void job3LinksFocusScrollFollowAndClose() throws Exception {
        Document page = open("links.html", "next page");
        BrowserScreen browser = (BrowserScreen) current();
        // Reflection reads the private scrollY.
        java.lang.reflect.Field scroll = BrowserScreen.class.getDeclaredField("scrollY");
        scroll.setAccessible(true);
        Vector links = page.getChildrenOfClass(LinkItem.class);
        // The first DOWN focuses the mailto: link; FIRE on it and on the javascript: link leaves
        // the same Document on screen.
        press(DOWN);
        assertTrue(((Component) links.elementAt(0)).isFocused());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue("mailto: and javascript: leave the page", page(browser) == page);
        // The third DOWN reaches the next page link far down, so the view must have scrolled.
        press(DOWN);
        assertTrue(((Component) links.elementAt(2)).isFocused());
        assertTrue("scrolled to the link", scroll.getInt(browser) > 0);
        press(FIRE);
        waitForPage("second page");
        // The right soft key closes the browser and brings back the game canvas; it is then
        // reopened for the next test.
        press(RIGHT_SOFT);
        assertTrue(current() instanceof GameCanvas);
        MainMidlet.instance.scoreBoard.startBrowserApp();
        waitFor(() -> current() instanceof BrowserScreen, "the browser again");
    }

    @Test
    public void job4FormsSendEveryNamedValue() throws Exception {
        open("form.html", "A");
        BrowserScreen browser = (BrowserScreen) current();
        // The hidden value is not focusable, so the first DOWN reaches the text field, and FIRE
        // opens its TextBox holding x.
        press(DOWN);
        press(FIRE);
        waitFor(() -> current() instanceof TextBox, "the text box");
        TextBox box = (TextBox) current();
        assertEquals("x", box.getString());
        box.setString("hello world");
        // Commits the text directly; commandAction does not look at which command arrived, so null
        // serves.
        browser.commandAction(null, box);
        waitFor(() -> current() == browser, "the page again");
        // DOWN to the select and FIRE moves it from option a to b; DOWN to the submit button and
        // FIRE sends the form.
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitForPage("thanks");
        // Pairs follow page order, and the space became '+'.
        assertEquals("h=1&t=hello+world&s=b&go=Send", submitted);
    }

    @Test
    public void coloursAndFontsParse() throws Exception {
        // The expected colours carry a full alpha byte.
        assertEquals(0xFFFF0000, Component.parseColor("#ff0000"));
        assertEquals(0xFF00FF00, Component.parseColor("0x00FF00"));
        assertEquals(0xFF000080, Component.parseColor("Navy"));
        assertEquals(Font.FACE_PROPORTIONAL, Component.parseFontFace("proportional"));
        assertEquals(Font.SIZE_SMALL, Component.parseFontSize("1"));
        // An unknown colour name and null both throw IllegalArgumentException.
        for (String bad : new String[] {"nonsense", null}) {
            try {
                Component.parseColor(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            Component.parseFontSize("medium");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void urlsResolveAgainstThePage() {
        // A page address with a port, a path and a query, so each branch of resolveUrl is reached.
        Document page = new Document("http://host:8/a/b.html?q=1");
        assertEquals("http://host:8/a/c.png", page.resolveUrl("c.png"));
        assertEquals("http://host:8/d", page.resolveUrl("/d"));
        assertEquals("http://other/e", page.resolveUrl("http://other/e"));
        assertNull(page.resolveUrl(null));
        assertEquals("http://host/x", new Document("http://host").resolveUrl("x"));
        // With no page address, src comes back unchanged.
        assertEquals("/broken.png", new Document(null).resolveUrl("/broken.png"));
    }

    @Test
    public void formDataIsEncoded() {
        Document page = new Document(null);
        NamedValue named = new NamedValue(page);
        named.setText("a b");
        named.setValue("x&y=\u00e9");
        page.addChild(named);
        // A NamedValue with no name is left out, while a TextField with hint t and no value sends
        // t=.
        page.addChild(new NamedValue(page));
        TextField empty = new TextField(page);
        empty.setHint("t");
        page.addChild(empty);
        // é becomes its two UTF-8 bytes, and & and = are escaped so they cannot split the pairs.
        assertEquals("a+b=x%26y%3D%C3%A9&t=", BrowserScreen.formData(page));
    }
}
