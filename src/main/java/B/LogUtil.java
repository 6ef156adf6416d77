package B;

import android.util.Log;

/** Logs a caught exception under a tag: the message begun by the caller, then the cause's message. */
public class LogUtil {
    public static void logException(Exception e, StringBuilder message, String tag, Exception cause) {
        Log.d(tag, message.append(cause.getMessage()).toString(), e);
    }
}
