/*
 * Reads a value from an NFC tag and returns it to the calling activity as its result. onResume
 * enables foreground dispatch, so tags found while this screen is in front arrive through
 * onNewIntent; onPause disables it again, and the two calls must stay paired. onNewIntent tries
 * each technology the tag reports, keeps the NDEF payload, and switches the layout to a scanned
 * state. Two seconds later it returns the value under YubikeyScannedValue with RESULT_OK. If NFC
 * is turned off at creation, a toast is shown and the screen finishes.
 */
package com.calvodex.adssp.passwordselfservice.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;

public class YubikeyReader extends Activity implements DialogCallback {

    Activity activity=this;
    private NfcAdapter nfcAdapter;
    public RelativeLayout resultLayout, promptLayout;
    public ImageView tagImage;
    public Button retryButton;
    public TextView titleText, messageText;
    /**
     * Written in onNewIntent and read later by the delayed result runnable. A second scan before
     * that runnable fires replaces the value it returns.
     */
    private String scannedValue;


    public void close(View view){
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(LayoutIds.yubikeyReader);

        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        titleText = (TextView)findViewById(ViewIds.popupTitle);
        resultLayout = (RelativeLayout)findViewById(ViewIds.resultLayout);
        messageText = (TextView)findViewById(ViewIds.popupText);
        promptLayout = (RelativeLayout)findViewById(ViewIds.promptLayout);
        tagImage = (ImageView)findViewById(ViewIds.tagImage);
        retryButton = (Button)findViewById(ViewIds.popupButton);

        if(!nfcAdapter.isEnabled()){
            CommonViewUtil.showToast(activity,activity.getResources().getString(ResourceIds.nfcDisabledMessage));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any of the three tag-discovery actions is accepted. Other intents delivered here are
        // ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            if (techList != null)
            {
                // readNdefPayload returns "" for every entry other than Ndef, and breaking at Ndef
                // stops later entries from overwriting the payload. For example, with [NfcA,
                // MifareUltralight, Ndef] the value goes "", "", then the payload, then the loop
                // breaks. With no Ndef entry, the value ends up "". An exception on one entry is
                // printed, and the loop moves on to the next entry.
                for (int i = 0; i < techList.length; i++) {
                    try {
                        scannedValue = readNdefPayload(tag, techList[i], intent);
                        if (Ndef.class.getName().equals(techList[i])) {
                            break;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Hides the title, result and prompt sections, removes the retry button, and shows the
            // scanned message with the tag icon during the two-second wait.
            titleText.setVisibility(View.INVISIBLE);
            messageText.setText(activity.getResources().getString(ResourceIds.yubikeyScannedMessage));
            resultLayout.setVisibility(View.INVISIBLE);
            promptLayout.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.GONE);

            tagImage.setImageResource(IdResIds.nfcTagIcon);
            // The Handler is created on the main thread, so the runnable runs there after 2000 ms
            // and can safely set the result and finish.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("YubikeyScannedValue", scannedValue);
                    setResult(RESULT_OK,intent);
                    finish();
                    finish();
                }
            },2000);
        }
    }

    // Returns the last 44 characters of the first NDEF record's payload
    private static String readNdefPayload(Tag tag, String type, Intent intent) {
        StringBuilder result = new StringBuilder();
        if (Ndef.class.getName().equals(type)) {
            Ndef.get(tag);
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord record = msg.getRecords()[0];
            String resultString = new String(record.getPayload());
            result.append(new String(resultString.substring(resultString.length()-44)));
        }
        return result.toString();
    }

    @Override
    public void onPause() {
        AppUtils.setPausedActivity(this);
        super.onPause();
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupForegroundDispatch(this, nfcAdapter);

    }

    private void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP makes dispatched tags reuse this instance through onNewIntent instead of
        // stacking a new copy.
        final Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE lets the system add the tag extras to the intent when it fires.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);

        IntentFilter[] filters = new IntentFilter[]{};
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication","Application started Activity YubikeyReader");
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent intent = NotificationHelper.getPendingIntent(activity);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication","Application stopped Activity YubikeyReader");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return ((event.getAction() != MotionEvent.ACTION_OUTSIDE));
    }
}
