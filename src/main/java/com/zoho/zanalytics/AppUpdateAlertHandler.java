/*
 * Turns the result posted by GetAlertInfoThread into either a shown update dialog or a callback
 * event. For AppUpdateAlertData it first applies the suppression rules kept in preferences: a
 * changed engine token resets them; otherwise an ignored alert or an unexpired remind-later date
 * stops it. Option 3 goes to alertCallback as CUSTOM_UPDATE. Any other option inflates the bundled
 * layout, localizes it, shows it over the current activity and wires each button to the matching
 * AppUpdateAlert record method and callback event. An Exception payload becomes
 * IMPRESSION_FAILED_EVENT.
 */
package com.zoho.zanalytics;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.zoho.zanalytics.databinding.AppUpdateAlertBinding;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

final class AppUpdateAlertHandler extends Handler {

    /**
     * Optional. Every event is skipped silently when this is null.
     */
    AppUpdateAlert.AlertInfoCallBack alertCallback;
    /**
     * Optional styling source. A default AppUpdateAlertUI is used when this is null.
     */
    AppUpdateAlertUI alertUi;

    @Override
    public void handleMessage(Message msg) {

        if(msg.obj instanceof AppUpdateAlertData){

            final AppUpdateAlertData data = (AppUpdateAlertData)msg.obj;

            // appupdate_version holds the engine token seen last. When it differs, the ignore flag
            // and the reminder date are reset and the alert goes straight to display without the
            // checks in the else branch.
            if(!PrefWrapper.getString(Singleton.instance.getContext(),"appupdate_version","JProxyHandsetId").equalsIgnoreCase(Utils.getEngineToken())){

                PrefWrapper.putString(Singleton.instance.getContext(),"appupdate_version",Utils.getEngineToken(),"JProxyHandsetId");
                PrefWrapper.putBoolean(false,"is_appupdate_cancelled");
                PrefWrapper.putString(Singleton.instance.getContext(),"appupdate_popup_last_show_date","","JProxyHandsetId");
            }else
            {
                boolean isCancelled = PrefWrapper.getBooleanOrFalse(Singleton.instance.getContext(),"is_appupdate_cancelled","JProxyHandsetId");

                if(isCancelled){

                    if(alertCallback != null){
                        alertCallback.onAlertEvent(AppUpdateAlertEvents.CRITERIA_FOR_IMPRESSION_FAILED_EVENT,data);
                    }
                    return;
                }

                String date = PrefWrapper.getString(Singleton.instance.getContext(), "appupdate_popup_last_show_date", "JProxyHandsetId");

                try
                {
                    // An empty date means no reminder is pending: either none was ever set, or the
                    // download or ignore click cleared it.
                    if (!date.isEmpty())
                    {
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",Locale.US);

                        // Formatting today and parsing it back drops the time of day, so both
                        // dates are midnights and the difference counts calendar days.
                        Date cur_date = format.parse(format.format(new Date()));
                        Date def_date = format.parse(date);

                        // Example: a reminder stored two days ago gives 172800000 / 86400000 = 2.
                        // With a reminder of "3", 2 < 3 suppresses the alert; from day 3 on it is
                        // shown.
                        int days = (int) ((cur_date.getTime() - def_date.getTime()) / (1000 * 60 * 60 * 24));
                        // A non-numeric reminder, including the empty string optString returns
                        // when the field is absent, throws here. The catch only logs, so the alert
                        // is shown as if no reminder applied.
                        int reminder_days = Integer.parseInt(data.reminder);

                        if (days < reminder_days)
                        {
                            if (alertCallback != null)
                            {
                                alertCallback.onAlertEvent(AppUpdateAlertEvents.CRITERIA_FOR_IMPRESSION_FAILED_EVENT,data);
                            }
                            return;
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if(data.option.equalsIgnoreCase("3")) // 3 -> show custom alert
            {
                if(alertCallback!=null){
                    alertCallback.onAlertEvent(AppUpdateAlertEvents.CUSTOM_UPDATE ,data);
                }
                return;
            }
            else
            {
                AppUpdateAlertUI ui = alertUi;
                if (ui == null)
                {
                    ui = new AppUpdateAlertUI();
                }

                // Inflated with the context held by Singleton, then placed in a dialog built on
                // the current activity.
                AppUpdateAlertBinding binding = AppUpdateAlertBinding.inflate(LayoutInflater.from(Singleton.instance.getContext()));
                // Title and description arrive URL-encoded. The localized values below replace
                // them and are decoded the same way.
                binding.titleView.setText(URLDecoder.decode(data.featureTitle));
                binding.descriptionView.setText(URLDecoder.decode(data.feature));
                binding.versionView.setText(data.currentVersion);

                String currentLanguage = Locale.getDefault().toString();

                // Only an exact match of the locale string uses a per-language entry. Otherwise
                // the default-language fields chosen by GetAlertInfoThread stay in place.
                if(data.languages.containsKey(currentLanguage)){

                    HashMap<String,String> map = data.languages.get(currentLanguage);
                    binding.updateButton.setText(map.get("updateNowText"));
                    binding.remindButton.setText(map.get("remindLaterText"));
                    binding.ignoreButton.setText(map.get("neverAgainText"));
                    binding.titleView.setText(URLDecoder.decode(map.get("featureTitle")));
                    binding.descriptionView.setText(URLDecoder.decode(map.get("feature")));

                }else
                {
                    binding.updateButton.setText(data.updateNowText);
                    binding.remindButton.setText(data.remindLaterText);
                    binding.ignoreButton.setText(data.neverAgainText);
                }


                // The cast requires the update button's background to be a GradientDrawable;
                // setColor then fills it with the theme color.
                GradientDrawable drawable = (GradientDrawable)binding.updateButton.getBackground();
                drawable.setColor(ui.getThemeColor());

                if(data.option.equalsIgnoreCase("2")){ // 2-> show default alert without ignore button
                    binding.ignoreButton.setVisibility(View.GONE);
                }

                binding.setAlertUi(ui);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Singleton.instance.getCurrentActivity());
                dialogBuilder.setView(binding.getRoot());
                final AlertDialog dialog = dialogBuilder.create();

                dialog.setCancelable(ui.isCancelable());

                dialog.show();

                // The impression is recorded only after show(). The early returns above record
                // nothing and only raise callback events.
                AppUpdateAlert.recordImpression(data.updateId);

                if(alertCallback != null){
                    alertCallback.onAlertEvent(AppUpdateAlertEvents.IMPRESSION_EVENT,data);
                }

                binding.ignoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each button dismisses the dialog, records the click, then notifies the
                        // callback. A back press or outside tap dismisses the dialog without any
                        // of these steps.
                        if(dialog.isShowing())
                        {
                            dialog.dismiss();
                        }

                        AppUpdateAlert.recordIgnoreClick(data.updateId);

                        if(alertCallback != null){

                            alertCallback.onAlertEvent(AppUpdateAlertEvents.IGNORE_EVENT,data);
                        }

                    }
                });

                binding.remindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(dialog.isShowing())
                        {
                            dialog.dismiss();
                        }

                        AppUpdateAlert.recordRemindLaterClick(data.updateId);

                        if(alertCallback != null){

                            alertCallback.onAlertEvent(AppUpdateAlertEvents.REMIND_ME_LATER_EVENT,data);
                        }

                    }
                });

                binding.updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(dialog.isShowing())
                        {
                            dialog.dismiss();
                        }

                        AppUpdateAlert.recordDownloadClick(data.updateId);

                        // A server-supplied storeurl takes priority. When it is empty, which is
                        // optString's default, the handler falls back to the Play Store lookup.
                        if(data.storeUrl!=null && !data.storeUrl.isEmpty()){

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(data.storeUrl));
                            Singleton.instance.getContext().startActivity(intent);

                        }
                        else {

                            AppUpdateAlert.openPlayStore(Singleton.instance.getContext());

                        }

                        if(alertCallback != null){

                            alertCallback.onAlertEvent(AppUpdateAlertEvents.UPDATE_EVENT,data);
                        }

                    }
                });
            }
        }else if(msg.obj instanceof Exception){

            if(alertCallback != null){
                alertCallback.onAlertEvent(AppUpdateAlertEvents.IMPRESSION_FAILED_EVENT,null);
            }
        }

    }


}
