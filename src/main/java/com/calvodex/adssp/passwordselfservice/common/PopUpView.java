/*
 * Shows a popup that lists password policy rules. On creation it inflates a transparent,
 * title-less layout, computes a text size, then walks the cached policy JSON. For each entry whose
 * key also appears in the default policy, it reads a method name and a title resource name from
 * there and calls that method on this activity by reflection, passing the entry's value and the
 * title name. renderPatternList is the one such target shown: it turns the comma-separated value
 * into a bulleted list and fills the popup's title and text views. Any exception is only logged,
 * which can leave the popup partly filled.
 */
package com.calvodex.adssp.passwordselfservice.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;

import com.calvodex.adssp.passwordselfservice.ColorResIds;
import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.json.JSONObject;

public class PopUpView extends Activity implements DialogCallback
{
	Activity activity=this;
	Context context=this;
	int textSize;
	private void showPopUps()
	{
	try {
			// Each value in the cached policy must be a String array of at least two items: [0] is
			// the rule key looked up in the default policy and [1] is the value handed to the
			// render method. A value of another type makes the cast throw, and the catch below
			// then ends the whole loop.
			JSONObject psPolicyJSON=PasswordStrengthChecker.cachedPolicy;
				if(psPolicyJSON != null)
				{
					Iterator<String> itr = psPolicyJSON.keys();
							String key,value;
							while(itr.hasNext())
							{
								String[] pattern = (String[]) psPolicyJSON.get(itr.next());
								key = pattern[0];
								value = pattern[1];
								// The default policy names the method of this activity that renders the entry
								if(PasswordStrengthChecker.defaultPolicy.has(key)){
									String viewMethod=null,viewTitle=null;
									viewMethod = PasswordStrengthChecker.defaultPolicy.getJSONObject(key).getString("VIEW_METHOD");
									viewTitle = PasswordStrengthChecker.defaultPolicy.getJSONObject(key).getString("VIEW_TITLE");
									// getDeclaredMethod matches by exact name and two String
									// parameters, and only sees methods declared on the runtime
									// class. VIEW_METHOD must therefore name a method such as
									// renderPatternList. An unknown name throws
									// NoSuchMethodException, which the generic catch logs.
									activity.getClass().getDeclaredMethod(viewMethod,String.class,String.class).invoke(activity,value,viewTitle);
									}
								}
						}
			}
			catch (InvocationTargetException e) {
            // Exceptions thrown inside the invoked render method arrive wrapped, so the underlying
            // cause is printed rather than the wrapper.
            e.getCause().printStackTrace();
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
		
	}
	
	/**
	 * The single View parameter matches the signature an android:onClick handler in a layout
	 * needs, and the method just dismisses the popup.
	 */
	public void close(View v){
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(LayoutIds.popupView);
		// Converts the dimension from pixels back to density-independent units, e.g. 32 px at
		// density 2.0 gives 16. It must be set before showPopUps, because the render method reads
		// it.
		textSize = (int)(getResources().getDimension(DrawableResIds.drawableIcon16)/getResources().getDisplayMetrics().density);
		showPopUps();
	
	
	}
	/**
	 * pArray is a comma-separated rule list and pTitleResName is the name of a string resource,
	 * both supplied by showPopUps from the policy entry.
	 */
	public void renderPatternList(String pArray,String pTitleResName){
	
        String[] regExArray;
  try{
		
			// For example "a,b" becomes "- a\n- b\n". Empty items between commas still produce "-
			// " lines, and split drops trailing empty items.
			regExArray = pArray.split(",");
			String message="";
			for(int j=0;j<regExArray.length;j++)
						{
							message=message+"- "+regExArray[j]+"\n";
						}
			
			TextView titleTextView=  (TextView)findViewById(ViewIds.popupTitle);
			
			// getIdentifier returns 0 when no string resource has that name. getString then
			// throws, and the catch skips all of the text-view setup below.
			int resourceId = getResources().getIdentifier(pTitleResName, "string", activity.getPackageName());
			titleTextView.setText(getResources().getString(resourceId));
			
			TextView customText = (TextView) findViewById(ViewIds.popupText);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Left/right margins are in raw pixels. The start/end margins set next make the same
			// 80/10 spacing follow the layout direction.
			params.setMargins(80, 20, 10, 40);
			params.setMarginStart(80);
			params.setMarginEnd(10);
			customText.setLayoutParams(params);
			// Caps the visible height at six lines. The scrolling movement method lets longer
			// lists scroll inside the view.
			customText.setMaxLines(6);
			customText.setMovementMethod(new ScrollingMovementMethod());
			customText.setText(message);
			customText.setTypeface(CommonViewUtil.getAppTypeface(activity));
			// The single-argument setTextSize treats the value as scaled pixels, so the dp figure
			// from onCreate is reused as sp.
			customText.setTextSize(textSize);
			customText.setTextColor(activity.getResources().getColor(ColorResIds.colorAccent1));
	}catch(Exception e){
		Log.d("ADSSPApplication"," Exception occurred:  " +e.getMessage());
	}
 }
}
