/*
 * Shows one list screen whose content depends on the integer "flag" extra: plain strings (0),
 * account items (1), domains parsed from a JSON string (2), or predefined questions not yet
 * selected (3). onCreate reads the intent extras, builds a SelectorAdapter over the matching list
 * and wires the done, cancel and back-press handlers. The public fields hold state shared with
 * updateSelectionText, which rebuilds the title from account selections, and with
 * finishWithResult, which returns a mode-specific result. Both depend on onCreate having set the
 * mode and its list first.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import B.LogUtil;

import P2.BackPressedCallback;

import S2.SelectorAdapter;

import V2.AccountItem;
import V2.ItemClickListener;
import V2.ButtonClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b3.QuestionItem;

import S2.DomainItem;

import java.util.ArrayList;

import app.passwordpolicy.CommonViewUtil;

import com.calvodex.adssp.passwordselfservice.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemSelectorActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public SelectorAdapter selectorAdapter, accountAdapter, domainAdapter;
    /**
     * Values 0 to 3 choose the branch in onCreate and finishWithResult; any other value builds no
     * list and returns no result.
     */
    public int selectionMode = 0;
    public ArrayList itemList, accountList, domainList, questionList, selectedQuestions;
    /**
     * title is set from the intent in onCreate, rebuilt by updateSelectionText, and returned by
     * finishWithResult in mode 1.
     */
    public String title, domainJson;
    /**
     * domainIndex picks the preselected domain in mode 2; questionIndex is passed back unchanged
     * in the mode 3 result.
     */
    public int domainIndex, questionIndex;

    /**
     * Mode 1 returns the account list together with the current title. Mode 3 returns
     * preDefQuestion as the string "true" rather than a boolean, with selectedQuestionIndex fixed
     * at -1 and the original index. Modes 0 and 2, and any other value, finish without setting a
     * result, so the caller receives the default RESULT_CANCELED.
     */
    public static void finishWithResult(ItemSelectorActivity activity) {
        if (activity.selectionMode == 1) {
            Intent intent = new Intent();
            intent.putExtra("accountList", activity.accountList);
            intent.putExtra("title", activity.title);
            activity.setResult(Activity.RESULT_OK, intent);
        } else if (activity.selectionMode == 2) {
            activity.finish();
        } else if (activity.selectionMode == 3) {
            Intent intent = new Intent();
            intent.putExtra("preDefQuestion", "true");
            intent.putExtra("selectedQuestionIndex", -1);
            intent.putExtra("index", activity.questionIndex);
            activity.setResult(Activity.RESULT_OK, intent);
        }
        activity.finish();
    }

    /**
     * Builds the title in three cases: no account selected gives spinnerTitle, every account
     * selected gives hostSpinnerTitle, and a partial selection gives the selected names joined by
     * commas. For example, with A selected, B unselected and C selected, the loop builds "A, C, "
     * and the title becomes "A, C". An empty list counts as none selected.
     */
    public final void updateSelectionText() {
        StringBuffer stringBuffer = new StringBuffer();
        boolean someUnselected = false;
        boolean noneSelected = true;
        for (AccountItem accountItem : (ArrayList<AccountItem>) accountList) {
            if (accountItem.selected) {
                stringBuffer.append(accountItem.name);
                stringBuffer.append(", ");
                noneSelected = false;
            } else {
                someUnselected = true;
            }
        }
        if (noneSelected) {
            title = getString(R.string.spinnerTitle);
        } else if (someUnselected) {
            String string = stringBuffer.toString();
            // Drops the trailing ", " that the loop appends after the last selected name.
            if (string.length() > 2) {
                string = string.substring(0, string.length() - 2);
            }
            title = string;
        } else {
            title = getString(R.string.hostSpinnerTitle);
        }
        ((TextView) findViewById(R.id.buttonTitle)).setText(title);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(this);
        setContentView(R.layout.item_selector);
        CommonViewUtil.attachHideKeyboardListener(findViewById(R.id.root_layout), this);
        // Read before updateButtonBar so the bar shows the passed title. If the extra is absent,
        // title is null.
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }
        if (getIntent().hasExtra("flag")) {
            // The -1 default applies only when the key is present but holds no int; an absent key
            // leaves the mode at 0.
            selectionMode = getIntent().getIntExtra("flag", -1);
        }
        CommonViewUtil.updateButtonBar(this, title, "", true);
        this.recyclerView = (RecyclerView) findViewById(R.id.selectorList);
        Button doneButton = (Button) findViewById(R.id.doneButton);
        TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
        doneButton.setOnClickListener(new ButtonClickListener(this, 0));
        cancelButton.setOnClickListener(new ButtonClickListener(this, 1));
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 24));
        if (selectionMode == 0) {
            if (getIntent().hasExtra("itemList")) {
                // If the extra is absent, itemList stays null and the adapter receives null.
                itemList = getIntent().getStringArrayListExtra("itemList");
            }
            selectorAdapter = new SelectorAdapter(2);
            selectorAdapter.activity = this;
            selectorAdapter.items = itemList;
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            selectorAdapter.itemClickListener = new ItemClickListener(this);
            recyclerView.setAdapter(selectorAdapter);
        } else if (selectionMode == 1) {
            if (getIntent().hasExtra("accountList")) {
                accountList = getIntent().getParcelableArrayListExtra("accountList");
            }
            accountAdapter = new SelectorAdapter(1);
            accountAdapter.activity = this;
            accountAdapter.items = accountList;
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            accountAdapter.itemClickListener = new ItemClickListener(this);
            recyclerView.setAdapter(accountAdapter);
            // Needed because the account list was assigned to the adapter after it was created.
            accountAdapter.notifyDataSetChanged();
        } else if (selectionMode == 2) {
            if (getIntent().hasExtra("domainList")) {
                domainJson = getIntent().getStringExtra("domainList");
            }
            // Defaults to -1 when the intent has no "index" extra.
            domainIndex = getIntent().getIntExtra("index", -1);
            domainList = new ArrayList<DomainItem>();
            domainAdapter = new SelectorAdapter(0);
            domainAdapter.activity = this;
            domainAdapter.items = domainList;
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            domainAdapter.itemClickListener = new ItemClickListener(this);
            recyclerView.setAdapter(domainAdapter);
            try {
                // Expects an array of objects, each with DOMAIN_NAME and DOMAIN_DISPLAY_NAME;
                // malformed JSON or a missing key throws, and items added before the failure stay
                // in the list.
                JSONArray domains = new JSONArray(domainJson);
                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domain = domains.getJSONObject(i);
                    DomainItem domainItem = new DomainItem();
                    domainItem.domainName = domain.getString("DOMAIN_NAME");
                    domainItem.displayName = domain.getString("DOMAIN_DISPLAY_NAME");
                    domainItem.selected = false;
                    domainList.add(domainItem);
                }
                ((DomainItem) domainList.get(domainIndex)).selected = true;
                domainAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                LogUtil.logException(e, new StringBuilder("Exception :: "), "ADSSPApplication", e);
            }
        } else if (selectionMode == 3) {
            questionList = getIntent().getParcelableArrayListExtra("questions");
            questionIndex = getIntent().getIntExtra("index", -1);
            selectedQuestions = new ArrayList();
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(false);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setNestedScrollingEnabled(false);
            // This local variable shadows the selectorAdapter field, so the field stays null in
            // mode 3.
            SelectorAdapter selectorAdapter = new SelectorAdapter(3);
            selectorAdapter.activity = this;
            selectorAdapter.items = selectedQuestions;
            selectorAdapter.itemClickListener = new ItemClickListener(this);
            recyclerView.setAdapter(selectorAdapter);
            // The list is filled inside onCreate, before the view's first layout pass, so the
            // adapter shows these items without a notify call.
            selectedQuestions.clear();
            // Only questions that are not yet selected are offered
            for (int i2 = 0; i2 < questionList.size(); i2++) {
                // For questions flagged selected, unselected, unselected, the last two are
                // offered.
                if (!((QuestionItem) questionList.get(i2)).selected) {
                    selectedQuestions.add((QuestionItem) questionList.get(i2));
                }
            }
        }
    }
}
