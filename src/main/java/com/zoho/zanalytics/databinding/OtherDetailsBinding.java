package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.zanalytics.R;

/** Layout other_details_layout: the system logs as text, or the diagnostic info as a list. */
public class OtherDetailsBinding extends LayoutBinding {
    public final TextView traceTextView;
    public final RecyclerView detailsRecyclerView;

    public OtherDetailsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        traceTextView = root.findViewById(R.id.trace_text_view);
        detailsRecyclerView = root.findViewById(R.id.details_recycler_view);
    }
}
