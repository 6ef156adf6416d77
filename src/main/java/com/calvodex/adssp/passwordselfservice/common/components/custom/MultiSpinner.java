/*
 * Makes a Spinner work as a multi-select control. Tapping it opens a dialog of checkboxes instead
 * of the usual dropdown, and the spinner's single row shows a summary of what is ticked. init or
 * initWithPlaceholder must run first, because they set the items, the shared checked array and the
 * activity the dialog is built with. Each checkbox click flips its slot in checked. When the
 * dialog is cancelled, onCancel rebuilds the label from that array and passes the same array to
 * the FlagsCallback.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.net.FlagsCallback;
import app.net.TypefaceArrayAdapter;
import app.passwordpolicy.CommonViewUtil;
import com.calvodex.adssp.passwordselfservice.DrawableResIds;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
	private List      items;
	/**
	 * Holds one flag per entry of defaultSelected, indexed by item position. The dialog
	 * checkboxes, onClick and onCancel all read and write this same array.
	 */
	private boolean[] checked;
	/**
	 * allLabel is shown when every item is ticked and noneLabel when none is. A non-null
	 * placeholder locks the first checkbox on.
	 */
	private String    allLabel, placeholder = null, noneLabel;
	private FlagsCallback callback;
	private Activity activity;
	
	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private RelativeLayout buildCheckboxLayout(Context context)
	{
		RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(
                new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Checkbox ids run 2001, 2002 and so on, and each box is placed BELOW id-1. The second box
        // (2002) sits under the first (2001), while the first points at 2000, which no child of
        // this layout carries.
        int id = 2000;
        try {
             for (int index = 0; index < items.size(); index++) {
                 	 CheckBox check = new CheckBox(context);
                     check.setId(++id);
                     RelativeLayout.LayoutParams textlayoutParams = new RelativeLayout.LayoutParams(
                             ViewGroup.LayoutParams.WRAP_CONTENT,
                             ViewGroup.LayoutParams.WRAP_CONTENT);
                     textlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                     textlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                     textlayoutParams.leftMargin = (int)getResources().getDimension(DrawableResIds.drawableIcon12);
                     textlayoutParams.setMarginStart((int) getResources().getDimension(DrawableResIds.drawableIcon12));
                     textlayoutParams.topMargin = (int) getResources().getDimension(DrawableResIds.drawableIcon14);
                     textlayoutParams.bottomMargin = (int) getResources().getDimension(DrawableResIds.drawableIcon11);
                     textlayoutParams.addRule(RelativeLayout.BELOW, id-1);
                     check.setLayoutParams(textlayoutParams);
                     // With a placeholder, the first box is shown ticked and disabled. This sets
                     // only the view; checked[0] keeps the value from defaultSelected.
                     if(index == 0 && Objects.nonNull(placeholder))
                     {
                    	 check.setChecked(true);
                    	 check.setEnabled(false);
                     }
                     check.setPadding(0, 0, (int)getResources().getDimension(DrawableResIds.drawableIcon13) , 0);
                     check.setText((CharSequence) items.get(index));
                     // getDimension returns pixels, so dividing by density gives a dp figure that
                     // setTextSize reads as sp. For example, 36 px at density 2.0 gives 18.
                     check.setTextSize((int) (getResources().getDimension(DrawableResIds.drawableIcon18) / getResources().getDisplayMetrics().density));
                     check.setTypeface(CommonViewUtil.getAppTypeface(activity));
                     if (checked[index]) {
            	         check.setChecked(true);
                     }
                     layout.addView(check);
                     
                     final int position = index;
                     // Each click flips the stored flag for this position, which keeps checked in
                     // step with the box's own toggled state.
                     check.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) 
                         {
                        	 if(checked[position]) 
                        	 {
                        		 checked[position] = false;
                        	 }
                        	 else 
                        	 {
                        		 checked[position] = true;
                        	 }
                         }
                     });
                     
                     RelativeLayout line = new RelativeLayout(context);
                     RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,1);
                     line.setBackgroundColor(Color.parseColor("#C0C0C0"));
                     lineParams.addRule(RelativeLayout.BELOW, 1000);
                     line.setLayoutParams(lineParams);
                     layout.addView(line);
             }
        } 
        catch(Exception e){}
         
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setPadding(5, 5, 2, 40);
        scrollView.addView(layout);
        RelativeLayout scrollViewLayout = new RelativeLayout(context);
        scrollViewLayout.addView(scrollView);
        return scrollViewLayout;
	}
	
	/**
	 * Copies defaultSelected into checked by casting each entry to Boolean, so every element must
	 * be a non-null Boolean. Because checked is indexed by item position, defaultSelected needs at
	 * least as many entries as items.
	 */
	public void init(List items, List defaultSelected, String name, String none, FlagsCallback callback, String noneSelected, Activity activity)
	{
		this.items = items;
		this.allLabel = none;
		this.callback = callback;
		this.noneLabel = noneSelected;
		this.activity = activity;
		checked = new boolean[defaultSelected.size()];

		for (int i = 0; i < checked.length; i++) 
		{
			checked[i] = (Boolean) defaultSelected.get(i);
		}
		
		// Until the first cancel, the spinner shows name as its only row.
		TypefaceArrayAdapter adapter = new TypefaceArrayAdapter(activity, android.R.layout.simple_spinner_item, new String[] {name}, activity);
		setAdapter(adapter);
	}
	
	public void initWithPlaceholder(List items, List defaultSelected, String name, String none, FlagsCallback callback, String noneSelected, Activity activity, String placeholder)
	{
		this.activity = activity;
		this.placeholder = placeholder;
		init(items, defaultSelected, name, none, callback, noneSelected, activity);
	}
	
	/**
	 * Returns the live internal array, not a copy, so writes through it change the selection.
	 */
	public boolean[] getSelectedItems() {
		return checked;
	}
	
	/**
	 * For items A, B and C with flags true, false, true, the buffer becomes "A, C, " and the
	 * trailing separator is cut to give "A, C". No ticks gives noneLabel and all ticks gives
	 * allLabel. An empty item list leaves someSelected false and shows noneLabel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		// refresh text on spinner
		StringBuffer spinnerBuffer = new StringBuffer();

		boolean someUnselected = false;
		boolean someSelected = false;
		for (int i = 0; i < items.size(); i++) {
			if (checked[i] == true) {
				spinnerBuffer.append((String) items.get(i));
				spinnerBuffer.append(", ");
				someSelected = true;
			} else {
				someUnselected = true;
			}
		}

		String spinnerText;
		if (someSelected == false) {
			spinnerText = noneLabel;
		} else if (someUnselected) {
			spinnerText = spinnerBuffer.toString();
			if (spinnerText.length() > 2)
				spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
		} else {
			spinnerText = allLabel;
		}

		TypefaceArrayAdapter adapterSpinner = new TypefaceArrayAdapter(activity, android.R.layout.simple_spinner_item, new String[] { spinnerText }, activity);
		setAdapter(adapterSpinner);

		// callback on cancel
		callback.onFlagsChanged(checked);
	}
	
	/**
	 * Records a multi-choice toggle for position which in the same array the checkboxes use.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		
		if (isChecked) {
			checked[which] = true;
		} else {
			checked[which] = false;
		}
	}
	
	/**
	 * Returns true without calling super, so the Spinner's own dropdown never opens. The dialog
	 * has no buttons; cancelling it with back or a touch outside runs onCancel, which is when the
	 * label and callback update. activity must already be set by init, since it is the context for
	 * the checkboxes.
	 */
	@Override
	public boolean performClick() {
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			List empl =  new ArrayList();
			AlertDialog dialog = builder.create();
			
			dialog.setOnCancelListener(this);
			dialog.setCanceledOnTouchOutside(true);
			
			
	     	 dialog.setView(buildCheckboxLayout(activity));
		     dialog.show();
		} catch (Exception e) {
		}
		return true;
	}
}
