package V2;

import android.view.View;

import com.calvodex.adssp.passwordselfservice.common.components.custom.ItemSelectorActivity;

/** The list picker's buttons: 0 done (the result of its mode), 1 cancel (no result). */
public class ButtonClickListener implements View.OnClickListener {
    private final ItemSelectorActivity activity;
    private final int button;

    public ButtonClickListener(ItemSelectorActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        if (button == 0) {
            ItemSelectorActivity.finishWithResult(activity);
        } else {
            activity.finish();
        }
    }
}
