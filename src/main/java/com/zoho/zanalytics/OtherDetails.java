/*
 * Shows a fragment whose layout is inflated through data binding and then filled by the shared
 * SupportModel, which receives both the binding and this fragment.
 */
package com.zoho.zanalytics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import databinding.FragmentOtherDetailsBinding;

public class OtherDetails extends SupportFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentOtherDetailsBinding binding = DataBindingUtil.inflate(inflater, R.layout.m, container, false);
        SupportModel.getInstance().loadOtherDetails(binding, this);
        return binding.getRoot();
    }


}
