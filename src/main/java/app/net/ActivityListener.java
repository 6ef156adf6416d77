package app.net;

import android.app.Activity;

/**
 * Buttons of CommonViewUtil's confirm dialogs: onNoClicked is the "No" button and
 * onYesClicked the "Yes" button.
 */
public interface ActivityListener {
    void onNoClicked(Activity activity);

    void onYesClicked(Activity activity);
}
