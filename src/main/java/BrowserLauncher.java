/**
 * Declares two calls, one to start and one to destroy a browser application.
 */
public interface BrowserLauncher {
    void startBrowserApp();
    void destroyBrowserApp();
}
