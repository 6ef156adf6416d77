/*
 * Feeds a RecyclerView from the SupportModel singleton, with setTab choosing which of its lists is
 * shown. Item count and binding both switch on the tab: 2 uses the report items and 1 uses the
 * other items. Every row inflates the same layout, so the tab alone decides the content. Nothing
 * here notifies the adapter when the tab changes.
 */
package com.zoho.zanalytics;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import databinding.ItemOtherDetailsBinding;

class OtherDetailsAdapter extends RecyclerView.Adapter<OtherDetailsAdapter.OtherDetailsViewHolder> {

    /**
     * -1, and any value other than 1 or 2, gives zero items, so no rows are bound until setTab
     * picks 1 or 2.
     */
    private int tab = -1; // Not Initialized
    private int getTab() {
        return tab;
    }

    void setTab(int tab) {
        this.tab = tab;
    }

    @Override
    public OtherDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemOtherDetailsBinding binding  = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.q,parent,false);
        return new OtherDetailsViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(OtherDetailsViewHolder holder, int position) {
        switch (getTab()) {
            case 2:
                SupportModel.getInstance().bindReportItem(holder.binding,position);
                break;
            case 1:
                SupportModel.getInstance().bindOtherItem(holder.binding,position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (getTab()) {
            case 2:
                return SupportModel.getInstance().getReportItems().size();
            case 1:
                return SupportModel.getInstance().getOtherItems().size();
            default:
                return 0;
        }
    }

    static class OtherDetailsViewHolder extends RecyclerView.ViewHolder {

        private ItemOtherDetailsBinding binding;
        OtherDetailsViewHolder(ItemOtherDetailsBinding binding) {
            super(binding.getRoot());
           this.binding = binding;
           binding.m();
        }
    }
}
