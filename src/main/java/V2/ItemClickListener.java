package V2;

import android.app.Activity;
import android.content.Intent;

import com.calvodex.adssp.passwordselfservice.common.components.custom.ItemSelectorActivity;

/**
 * A tap on a row of the list picker. Accounts (mode 1) toggle and stay; in the other modes the
 * row is the answer: its "index" in the list passed in (for questions, "selectedQuestionIndex",
 * with "index" the caller's slot as finishWithResult returns it).
 */
public class ItemClickListener {
    private final ItemSelectorActivity activity;

    public ItemClickListener(ItemSelectorActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(int position) {
        Intent result = new Intent();
        if (activity.selectionMode == 1) {
            AccountItem account = (AccountItem) activity.accountList.get(position);
            account.selected = !account.selected;
            activity.updateSelectionText();
            activity.accountAdapter.notifyItemChanged(position);
            return;
        } else if (activity.selectionMode == 3) {
            result.putExtra("preDefQuestion", "true");
            result.putExtra("selectedQuestionIndex", activity.questionList.indexOf(activity.selectedQuestions.get(position)));
            result.putExtra("index", activity.questionIndex);
        } else {
            result.putExtra("index", position);
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
