package P2;

import androidx.activity.OnBackPressedCallback;

import com.calvodex.adssp.passwordselfservice.common.components.custom.ItemSelectorActivity;

/** Back on the list picker closes it with the result of its mode (ItemSelectorActivity.finishWithResult). */
public class BackPressedCallback extends OnBackPressedCallback {
    private final ItemSelectorActivity activity;

    /** requestCode: the caller's number for this callback; back does the same for any. */
    public BackPressedCallback(ItemSelectorActivity activity, int requestCode) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        ItemSelectorActivity.finishWithResult(activity);
    }
}
