package app.net;

/**
 * Told by MultiSpinner which items are checked when its dialog closes.
 */
public interface FlagsCallback {
    void onFlagsChanged(boolean[] selected);
}
