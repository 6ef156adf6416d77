/*
 * A dialog-style activity with two layouts, chosen by its launching intent. With a
 * FROM_NOTIFICATION or IN_APP_NOTIFICATION extra, it shows a notification card whose buttons can
 * open a wrapped intent, return to a screen for the MFA notification, or start a queued
 * notification intent. Otherwise it shows a plain message alert whose close button passes any
 * wrapped EXTRA_INTENT back as the result. notificationId and currentActivity are set while the
 * notification view is built and read later by the dismiss handler. The window is secure and
 * title-less, and touches outside it do not close it.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import com.calvodex.adssp.passwordselfservice.DrawableResIds;
import com.calvodex.adssp.passwordselfservice.HomeActivity;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.ChangePasswordActivity;
import com.calvodex.adssp.passwordselfservice.selfservice.EnrollmentActivity;

import org.json.JSONObject;

public class AlertBox extends Activity implements DialogCallback
{
	Activity activity=this;
	Context context=this;
	/**
	 * Stays -1 unless setupNotificationView finds a NOTIFICATION_ID extra.
	 */
	int notificationId=-1;
	String currentActivity = null;
	
	private void setButtonListeners()
	{
		// setButtonListeners runs only from setupNotificationView, so these three ids must exist
		// in the notification layout.
		Button okButton = (Button)findViewById(ViewIds.okButton);
		
		okButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// OK starts the next queued notification intent, if there is one, and then closes.
				if (NotificationHelper.hasPending())
				{
					Intent pendingIntent=NotificationHelper.getPendingIntent(activity);
							if (pendingIntent!=null)
								startActivity(pendingIntent);
				}	
				finish();
			}
		});
		
		Button actionButton = (Button)findViewById(ViewIds.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The key string is the value of Intent.EXTRA_INTENT, so this opens the
					// wrapped intent in a new task and closes the alert.
					Intent intent=(Intent)getIntent().getParcelableExtra("android.intent.extra.INTENT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(intent);
					activity.finish();
				}
			});
		
		Button closeButton = (Button)findViewById(ViewIds.dismissButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String response = null;
				JSONObject jsonObj = null;
				Boolean isCaptchaEnabled = true;
				// Home is the default destination unless the MFA branch picks a different screen.
				Intent intent  =new Intent(context, HomeActivity.class);
				// 8 is the MFA notification
				if(notificationId == 8)
				{
					
					// CURRENT_ACTIVITY is read from the RESPONSE JSON only when the app is in the
					// foreground. A parse failure or a missing key leaves jsonObj null, or leaves
					// currentActivity as the value setupNotificationView already copied from the
					// extras.
					if(AppUtils.isAppInForeground(context))
					{
						Intent intent_  = (Intent) getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
						response = intent_.getStringExtra("RESPONSE");
						if( response != null)
						{
							try {
								jsonObj = new JSONObject(response);
							}
							catch (Exception e)
							{
								jsonObj = null;
							}
						}
						try {
							if(jsonObj != null)
							{
								currentActivity = jsonObj.getString("CURRENT_ACTIVITY");
							}
						}
						catch (Exception e)
						{
						
						}
						// Names are compared case-insensitively in full. Both BackUpCode names
						// lead to BackUpCodeActivity, and any other name keeps the home intent.
						if( (currentActivity != null ) && (currentActivity.equalsIgnoreCase("com.calvodex.adssp.passwordselfservice.selfservice.ChangePasswordActivity")))
						{
							intent  =new Intent(context, ChangePasswordActivity.class);
						}
						if( (currentActivity != null ) && (currentActivity.equalsIgnoreCase("com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeActivity")))
						{
							intent  =new Intent(context, BackUpCodeActivity.class);
						}
						if( (currentActivity != null ) && (currentActivity.equalsIgnoreCase("com.calvodex.adssp.passwordselfservice.selfservice.BackUpCodeSendMailActivity")))
						{
							intent  =new Intent(context, BackUpCodeActivity.class);
						}
						if( (currentActivity != null ) && (currentActivity.equalsIgnoreCase("com.calvodex.adssp.passwordselfservice.selfservice.EnrollmentActivity")))
						{
							intent  =new Intent(context, EnrollmentActivity.class);
						}
					}
					// NEW_TASK together with CLEAR_TASK replaces the whole task with the chosen
					// screen, and MFA_NOTIF marks how it was reached. The return skips the
					// notification handling below.
					intent.putExtra("MFA_NOTIF",true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
					return;
				}
				else{
					 // The non-MFA home intent is also kept out of recents and clears the task.
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				
				
				// isCaptchaEnabled becomes false only when the alert came from a notification
				// while the app was not in the foreground. Home is then started directly;
				// otherwise only a queued notification intent is started.
				if(getIntent().hasExtra("FROM_NOTIFICATION")) 
				{
					isCaptchaEnabled = AppUtils.isAppInForeground(context);
				}
				if(!isCaptchaEnabled)
				{
					activity.startActivity(intent);
					activity.finish();
				}
				else
				{
					if (NotificationHelper.hasPending())
					{
						Intent pendingIntent  =NotificationHelper.getPendingIntent(activity);
							if (pendingIntent!=null)
								startActivity(pendingIntent);
					
					}
					
					activity.finish();
				}
				
			}
		});
			
		}
	
	private void setupMessageView()
	{
		Intent intent=this.getIntent();
		
		boolean align = intent.getBooleanExtra("ALIGN_LEFT", false);
		String msg = intent.getStringExtra("MSG");
		// A missing MSG is treated as empty, so trim and the length check below cannot fail.
		if (msg == null)
		{
			msg = "";
		}
		
		msg = msg.trim();
		
		TextView customText = (TextView) activity.findViewById(ViewIds.alertMessage);
		customText.setTypeface(CommonViewUtil.getAppTypeface(activity));
		customText.setText(msg);
		customText.setMovementMethod(new ScrollingMovementMethod());
		
		TextView customTitle = (TextView) activity.findViewById(ViewIds.alertTitle);
		setFinishOnTouchOutside(false);
		
		// Messages under 150 characters without ALIGN_LEFT are centred with no title. For example,
		// 149 characters are centred, while 150 characters, or ALIGN_LEFT, show TITLE with
		// left-aligned, smaller text.
		if (msg.length() < 150 && align == false)
		{
			//Center Align
			customTitle.setVisibility(View.GONE);
			customText.setGravity(Gravity.CENTER);
		}
		else
		{
			String title = intent.getStringExtra("TITLE");
			
			//Left Align
			customTitle.setVisibility(View.VISIBLE);
			customTitle.setTypeface(CommonViewUtil.getAppTypeface(activity));
			customTitle.setText(title);
			customText.setGravity(Gravity.LEFT);
			// The second setGravity replaces the first. START follows the layout direction, so
			// right-to-left locales align to the right.
			customText.setGravity(Gravity.START);
			
			float density = activity.getResources().getDisplayMetrics().density;
			// Converts the dimension from pixels to sp, e.g. 30 px at density 2.0 gives 15 sp.
			customText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.getResources().getDimension(DrawableResIds.drawableIcon15)/density);
		}
		setCloseListener();
		
	}
	
	private void setupNotificationView()
	{
		try
		{
			 final Intent intent=this.getIntent();
			String msg = intent.getStringExtra("MSG");
			// Unlike the message view, a missing MSG throws here, and the catch finishes the
			// activity.
			msg = msg.trim();
			TextView customText = (TextView) activity.findViewById(ViewIds.notificationMessage);
			customText.setTypeface(CommonViewUtil.getAppTypeface(activity));
			customText.setText(msg);
			customText.setMovementMethod(new ScrollingMovementMethod());
			
			TextView customTitle = (TextView) activity.findViewById(ViewIds.notificationTitle);
			setFinishOnTouchOutside(false);
			
			
				String title = intent.getStringExtra("TITLE");
				
				//Left Align
				customTitle.setTypeface(CommonViewUtil.getAppTypeface(activity));
				customTitle.setText(title);
				customText.setGravity(Gravity.LEFT);
				customText.setGravity(Gravity.START);
				
				float density = activity.getResources().getDisplayMetrics().density;
				customText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.getResources().getDimension(DrawableResIds.drawableIcon15)/density);
			
			TextView actionButton = (Button)findViewById(ViewIds.actionButton);
			LinearLayout enrollLayout = (LinearLayout)findViewById(ViewIds.enrollLayout);
			RelativeLayout messageLayout = (RelativeLayout) findViewById(ViewIds.messageLayout);
			
			// NOTIFICATION_ID arrives as a string. A non-numeric value throws, and the catch
			// closes the alert.
			notificationId = (intent.hasExtra("NOTIFICATION_ID"))?Integer.parseInt(intent.getStringExtra("NOTIFICATION_ID")):-1;
			currentActivity = (intent.hasExtra("CURRENT_ACTIVITY"))?(intent.getStringExtra("CURRENT_ACTIVITY")):null;
			// A MESSAGE_NOTIFICATION type or notification 8 shows the message section. Everything
			// else shows the enroll section, whose button label comes from the string resource
			// named by ACTION_BTN_TEXT or a default name.
			if((intent.hasExtra("NOTIFICATION_ALERT_TYPE") && intent.getStringExtra("NOTIFICATION_ALERT_TYPE").equals("MESSAGE_NOTIFICATION")) || notificationId == 8)
			{
				messageLayout.setVisibility(View.VISIBLE);
				enrollLayout.setVisibility(View.GONE);
			}
			else
			{
				messageLayout.setVisibility(View.GONE);
				enrollLayout.setVisibility(View.VISIBLE);

				String btnText = (intent.hasExtra("ACTION_BTN_TEXT"))?intent.getStringExtra("ACTION_BTN_TEXT").trim():"adssp.mobile.notification.button.enroll_now";
				// An unknown resource name gives 0, so getString throws and the catch finishes the
				// alert before any listeners are set.
				int resID = getResources().getIdentifier(btnText, "string",getPackageName());
				actionButton.setText(getResources().getString(resID));
			}
			setButtonListeners();
		}
		catch (Exception e) 
		{
			activity.finish();
			Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
		}
	}
	
	public void setCloseListener()
	{
		Button closeButton = (Button)findViewById(ViewIds.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				closeAlert();
			}
		});
	}
	
	public void closeAlert()
	{
		Intent activityIntent = activity.getIntent();
		
		// The wrapped intent is copied into the result so the caller can act on it. Without it,
		// the result keeps the framework default, RESULT_CANCELED.
		if(activityIntent.hasExtra(Intent.EXTRA_INTENT))
		{
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_INTENT,(Intent)activityIntent.getParcelableExtra(Intent.EXTRA_INTENT));
			setResult(Activity.RESULT_OK, intent);
		}
		
		activityIntent.hasExtra("NAVIGATE_TO_HOME");
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// closeAlert runs first so the result is set before the default back handling.
		closeAlert();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		Intent intent = getIntent();
		
		// Only the presence of these extras is checked, not their values.
		if(intent.hasExtra("FROM_NOTIFICATION") || intent.hasExtra("IN_APP_NOTIFICATION"))
		{
			setContentView(LayoutIds.notificationAlertBox);
				setupNotificationView();
		}
		else
		{
			setContentView(LayoutIds.alertBox);
			setupMessageView();
		}
	}
	
	@Override
	protected void onPause()  {
		super.onPause();
		AppUtils.setPausedActivity(activity);
	}
	
	@Override
	public void onStop() {
		String caller=null;
		// Only a NOTIFICATION_CALLER launch makes stopping record HomeActivity as the paused
		// activity name instead of this alert.
		if (getIntent().hasExtra("CALLER") )
			caller=getIntent().getStringExtra("CALLER");
		if (caller!=null && caller.equalsIgnoreCase("NOTIFICATION_CALLER")) {
			AppUtils.setPausedActivityName(activity,"com.calvodex.adssp.passwordselfservice.HomeActivity");
		}
		super.onStop();
	}
}
