/*
 * Lists diagnostic strings in a RecyclerView, with one single_diagnostic_info binding per row.
 * Items containing "HEADER:" are shown as enlarged header text with the header view visible. Other
 * items get their leading part enlarged and the header view hidden. The binding variable
 * diagnosisVar carries the styled text.
 */
package com.zoho.zanalytics;

import android.content.Context;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zoho.zanalytics.databinding.DiagnosticInfoBinding;

import java.util.List;

public class DiagnosticAdapter extends RecyclerView.Adapter {

    private List<String> items;
    private Context context;

    public DiagnosticAdapter(List<String> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createDiagnosticViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DiagnosticViewHolder viewHolder = (DiagnosticViewHolder) holder;
        bindDiagnosticItem(viewHolder, position);
    }

    public void bindDiagnosticItem(DiagnosticViewHolder holder, int position) {
        ViewDataBinding binding = holder.getBinding();

        // The marker may appear anywhere in the item. The text after the first colon, up to any
        // second colon, becomes the header, e.g. "HEADER:Device" shows "Device" at 1.5 times size.
        if (items.get(position).contains("HEADER:")) {
            SpannableString spanString = new SpannableString(items.get(position).split(":")[1]);
            spanString.setSpan(new RelativeSizeSpan(1.5f), 0, spanString.length(), 0);
            binding.setVariable(BR.diagnosisVar, spanString);
            ((DiagnosticInfoBinding) holder.getBinding()).headerView.setVisibility(View.VISIBLE);
        } else {
            String item = items.get(position);
            String[] subStrings = item.split("\n");
            SpannableString spanString = new SpannableString(item);
            // Non-header items must contain a newline. The span covers the first (length of the
            // second line + 1) characters, so for "\nModel\nabc" it enlarges "\nModel" to 1.25
            // times size.
            spanString.setSpan(new RelativeSizeSpan(1.25f), 0, subStrings[1].length() + 1, 0);
            binding.setVariable(BR.diagnosisVar, spanString);
            ((DiagnosticInfoBinding) holder.getBinding()).headerView.setVisibility(View.GONE);
        }
    }

    public DiagnosticViewHolder createDiagnosticViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.single_diagnostic_info, parent, false);
        return new DiagnosticViewHolder(binding);
    }

    public class DiagnosticViewHolder extends RecyclerView.ViewHolder {
        private ViewDataBinding binding;

        public DiagnosticViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Runs pending bindings once at creation; values set later through setVariable in
            // bindDiagnosticItem are applied on the binding's next rebind.
            this.binding.executePendingBindings();
        }

        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
