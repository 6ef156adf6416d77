package app.net;

import android.app.Activity;

/**
 * Buttons of CommonViewUtil's confirm dialogs: onActivityShown is the "No" button and
 * onActivityHidden the "Yes" button.
 */
public interface ActivityListener {
    void onActivityShown(Activity activity);

    void onActivityHidden(Activity activity);
}
