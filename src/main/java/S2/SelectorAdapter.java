/*
 * Binds a caller-filled list to one checkable row per item. The picker sets activity, items and
 * itemClickListener after construction. onCreateViewHolder inflates the platform's checked list
 * row, onBindViewHolder reads each item according to the fixed type, and a tap sends the row's
 * position to the listener.
 */
package S2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvodex.adssp.passwordselfservice.common.components.custom.ItemSelectorActivity;

import java.util.ArrayList;

import V2.AccountItem;
import V2.ItemClickListener;

/**
 * The rows of the list picker, one checkable line each. type: 0 domains (DomainItem), 1 accounts
 * (AccountItem), 2 plain strings, 3 security questions (QuestionItem, an AccountItem); a row shows
 * whether its item is chosen. A tap goes to itemClickListener.
 */
public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.Row> {
    /**
     * Needed for the inflater in onCreateViewHolder, so it must be set before the list is first
     * laid out.
     */
    public ItemSelectorActivity activity;
    /**
     * Raw list whose element class must match type; while it is null the adapter reports zero
     * rows.
     */
    public ArrayList items;
    public ItemClickListener itemClickListener;
    private final int type;

    public SelectorAdapter(int type) {
        this.type = type;
    }

    public static class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of simple_list_item_checked is a CheckedTextView, which is why onBindViewHolder
        // can cast itemView. attachToRoot is false because RecyclerView adds the view itself.
        return new Row(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_checked, parent, false));
    }

    @Override
    public void onBindViewHolder(final Row row, int position) {
        CheckedTextView line = (CheckedTextView) row.itemView;
        Object item = items.get(position);
        if (type == 0) {
            line.setText(((DomainItem) item).displayName);
            line.setChecked(((DomainItem) item).selected);
        } else if (type == 2) {
            line.setText((String) item);
        } else {
            // Covers type 1, type 3 and any other value; question rows pass this cast because
            // QuestionItem extends AccountItem.
            line.setText(((AccountItem) item).name);
            line.setChecked(((AccountItem) item).selected);
        }
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a row that has moved since binding still
                // reports its current index.
                itemClickListener.onItemClick(row.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
