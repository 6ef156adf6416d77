/*
 * Binds one diagnostic line: setVariable accepts only the diagnosisVar id, stores the text and
 * schedules bind, which copies it into infoText.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.BR;
import com.zoho.zanalytics.R;

/** Layout single_diagnostic_info: one line of the diagnostic info (variable diagnosisVar), a header shows its rule. */
public class DiagnosticInfoBinding extends LayoutBinding {
    public final View headerView;
    public final TextView infoText;
    private CharSequence diagnosisVar;

    public DiagnosticInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        headerView = root.findViewById(R.id.header_view);
        infoText = root.findViewById(R.id.info_text);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other id returns false without storing anything, which tells the data-binding caller
        // the variable does not belong to this layout.
        if (variableId != BR.diagnosisVar) {
            return false;
        }
        // A value that is not a CharSequence throws ClassCastException here.
        diagnosisVar = (CharSequence) value;
        bindVariable(value);
        return true;
    }

    @Override
    protected void bind() {
        infoText.setText(diagnosisVar);
    }
}
