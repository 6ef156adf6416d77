/*
 * A yes/no confirmation dialog filled from intent extras: a message, both button labels and an
 * optional image on the yes button. It is title-less and transparent, and touching outside it does
 * not dismiss it. Views are populated from the extras before the button listeners are attached.
 * Every time it stops, it records HomeActivity as the paused activity name.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.DialogCallback;

import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

public class ConfirmBox extends Activity implements DialogCallback
{
	Activity activity=this;
	Context context=this;
	
	private void setButtonListeners()
	{
		Button noButton = (Button)findViewById(ViewIds.noButton);
		noButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			}
		});
		
		Button yesButton = (Button)findViewById(ViewIds.yesButton);
		yesButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			}
		});
	}
	
	private void populateViews()
	{
		Intent intent = getIntent();
		
		String multiAlertMsg = intent.getStringExtra("MULTI_ALERT_MESSAGE");
		// Each extra replaces the layout's default text only when it is neither null nor empty.
		if(!AppUtils.isNullOrEmpty(multiAlertMsg))
		{
			TextView customText = (TextView) findViewById(ViewIds.alertMessage);
			customText.setText(multiAlertMsg);
		}
		
		String noBtnText = intent.getStringExtra("NO_BTN_TXT");
		
		if(!AppUtils.isNullOrEmpty(noBtnText))
		{
			Button closeButton = (Button)findViewById(ViewIds.noButton);
			closeButton.setText(noBtnText);
		}
		
		String yesBtnText = intent.getStringExtra("YES_BTN_TXT");
		
		if(!AppUtils.isNullOrEmpty(yesBtnText))
		{
			Button submitButton = (Button)findViewById(ViewIds.yesButton);
			submitButton.setText(yesBtnText);
		}
		
		// 0 means no image. Any other value is used as a drawable resource id.
		int yesbtnImageId = intent.getIntExtra("YES_BTN_IMAGE_ID", 0);
		if(yesbtnImageId != 0){
			Button submitButton = (Button)findViewById(ViewIds.yesButton);
			SpannableStringBuilder ssb = new SpannableStringBuilder(yesBtnText);
			ImageSpan imageSpan = new ImageSpan(context, yesbtnImageId, ImageSpan.ALIGN_BASELINE);
			// The image span covers the first two characters of the yes label, so a label like "
			// Yes" shows the image in place of the two leading spaces. The label needs at least
			// two characters for this span range.
			ssb.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			submitButton.setText(ssb, TextView.BufferType.SPANNABLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	// Outside touches are ignored, so only the buttons or Back can close the dialog.
	this.setFinishOnTouchOutside(false);
		setContentView(LayoutIds.confirmBox);
		populateViews();
		setButtonListeners();
	}


	@Override
	public void onStop() {
		// Runs on every stop, whichever button was pressed.
		AppUtils.setPausedActivityName(activity,"com.calvodex.adssp.passwordselfservice.HomeActivity");
		super.onStop();
	}
}
