package otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of an incoming SMS (android.provider.Telephony.SMS_RECEIVED,
 * declared in the manifest; needs RECEIVE_SMS) and hands it to the listener.
 *
 * The system creates a new receiver for every broadcast, so the settings the code screen makes on
 * the reader it creates are static: the latest screen to set them is the one that gets the code.
 */
public class OtpReader extends BroadcastReceiver {
    /** Length of the code (VERIFICATION_CODE_LENGTH). */
    public static int codeLength;
    /** Index of the code among the words of the message (OTP_POS); -1 when unknown. */
    public static int otpPosition = -1;
    public static OtpListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null || listener == null) {
                return;
            }
            Object[] pdus = (Object[]) extras.get("pdus");
            String format = extras.getString("format");
            if (pdus == null) {
                return;
            }
            StringBuilder text = new StringBuilder();
            for (Object pdu : pdus) {
                SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? SmsMessage.createFromPdu((byte[]) pdu, format) : SmsMessage.createFromPdu((byte[]) pdu);
                text.append(sms.getDisplayMessageBody());
            }
            String otp = readOtp(text.toString());
            if (otp != null) {
                listener.onOtpReceived(otp);
            }
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
        }
    }

    /**
     * The word at otpPosition when it has codeLength characters, else the first run of codeLength
     * digits in the text; null when there is none.
     */
    static String readOtp(String message) {
        if (message == null) {
            return null;
        }
        String[] words = message.trim().split("\\s+");
        if (otpPosition >= 0 && otpPosition < words.length) {
            String word = words[otpPosition].replaceAll("[^A-Za-z0-9]", "");
            if (word.length() == codeLength) {
                return word;
            }
        }
        Matcher matcher = Pattern.compile("(?<![0-9])[0-9]{" + codeLength + "}(?![0-9])").matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}
