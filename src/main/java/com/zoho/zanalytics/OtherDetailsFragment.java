/*
 * Shows one of two views of the diagnostic details held by the host activity, chosen by the
 * is_trace argument: the activity's appInfo as text, or its headers listed in a RecyclerView
 * through DiagnosticAdapter. onCreateView casts the host to SentimentActivity and reads the
 * arguments without checks. So the host must be that activity and the fragment must carry
 * arguments, as newInstance sets them.
 */
package com.zoho.zanalytics;

import androidx.databinding.DataBindingUtil;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zoho.zanalytics.databinding.OtherDetailsBinding;

public class OtherDetailsFragment extends Fragment
{
    DiagnosticAdapter adapter;
    RecyclerView recyclerView;
    TextView traceText;

    static OtherDetailsFragment newInstance(Bundle bundle)
    {
        OtherDetailsFragment fragment = new OtherDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        OtherDetailsBinding OtherDetailsBinding = (OtherDetailsBinding)DataBindingUtil.inflate(inflater, R.layout.other_details_layout, container, false);

        // A missing flag counts as false, so the list view is the default.
        boolean isTrace = getArguments().getBoolean("is_trace", false);
        if(isTrace)
        {
            // Both views are looked up in either branch; only visibility and content differ, so
            // the hidden view stays in the layout as GONE.
            traceText = OtherDetailsBinding.traceTextView;
            recyclerView = OtherDetailsBinding.detailsRecyclerView;
            traceText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            traceText.setText(((SentimentActivity)getActivity()).appInfo);
        }
        else
        {
            traceText = OtherDetailsBinding.traceTextView;
            recyclerView = OtherDetailsBinding.detailsRecyclerView;
            traceText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new DiagnosticAdapter(((SentimentActivity) getActivity()).headers, getContext());
            recyclerView.setAdapter(adapter);
        }

        return OtherDetailsBinding.getRoot();
    }
}
