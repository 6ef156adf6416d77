package com.zoho.zanalytics;

import android.databinding.e;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zoho.zanalytics.databinding.OtherDetailsBinding;

/**
 * Shows either a trace text or a diagnostics list, never both. The host must be a
 * SentimentActivity, or the casts below throw.
 */
public class OtherDetailsFragment extends g
{
    DiagnosticAdapter adapter;
    RecyclerView recyclerView;
    TextView traceText;

    static OtherDetailsFragment newInstance(Bundle bundle)
    {
        OtherDetailsFragment fragment = new OtherDetailsFragment();
        fragment.g(bundle);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        OtherDetailsBinding OtherDetailsBinding = (OtherDetailsBinding)e.a(inflater, R.layout.other_details_layout, container, false);

        // The "is_trace" flag, false when absent, decides which view is visible. The other view is
        // set to GONE.
        boolean isTrace = i().getBoolean("is_trace", false);
        if(isTrace)
        {
            traceText = OtherDetailsBinding.traceTextView;
            recyclerView = OtherDetailsBinding.detailsRecyclerView;
            traceText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            traceText.setText(((SentimentActivity)m()).appInfo);
        }
        else
        {
            traceText = OtherDetailsBinding.traceTextView;
            recyclerView = OtherDetailsBinding.detailsRecyclerView;
            traceText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(m()));
            adapter = new DiagnosticAdapter(((SentimentActivity) m()).headers, m());
            recyclerView.setAdapter(adapter);
        }

        return OtherDetailsBinding.e();
    }
}
