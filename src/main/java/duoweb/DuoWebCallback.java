package duoweb;

/**
 * Events from a WebView bound with DuoWebBinder.bind. They arrive on the main thread.
 */
public interface DuoWebCallback {

    /** A page has started loading; nothing is required. */
    default void onPageLoaded(String url) {}

    /** A page has finished loading (used to close the loading dialog). */
    void onLoadFinished();

    /** The main page could not be loaded; nothing is required. */
    default void onLoadError(String description) {}

    /**
     * The page navigated to the result pseudo URL, for example
     * "napp://result?sig_response=..." or "napp::/result?sec_response=...". It is not loaded.
     */
    void onResult(String url);

    /** The page tried to open a host outside the allowed hosts. It is not loaded. */
    void onUrlNotAuthorized();

    /** The page asked to go back (any other napp: pseudo URL). It is not loaded. */
    void onRestartAuthentication();
}
