/*
 * Lets ArrayAdapter build each spinner row and drop-down row as usual, then sets the app's font on
 * the returned view. The font is set again on every call, whether or not the view was recycled.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.passwordpolicy.CommonViewUtil;

/**
 * An ArrayAdapter for spinners whose item and drop-down views use the app's font
 * (CommonViewUtil.getAppTypeface).
 */
public class TypefaceArrayAdapter extends ArrayAdapter<String> {

    /**
     * Passed to CommonViewUtil.getAppTypeface each time a row is drawn, so the adapter keeps this
     * activity referenced for as long as the spinner holds the adapter.
     */
    private final Activity activity;

    public TypefaceArrayAdapter(Context context, int resource, List<String> objects, Activity activity) {
        super(context, resource, objects);
        this.activity = activity;
    }

    public TypefaceArrayAdapter(Context context, int resource, String[] objects, Activity activity) {
        super(context, resource, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyTypeface(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyTypeface(super.getDropDownView(position, convertView, parent));
    }

    private View applyTypeface(View view) {
        // A row view that is not a TextView is returned without a font change.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(CommonViewUtil.getAppTypeface(activity));
        }
        return view;
    }
}
