package otp;

/**
 * The code screen that an OtpReader fills: it gets the code read from an incoming SMS and puts it
 * in its code field.
 */
public interface OtpListener {
    void onOtpReceived(String otp);
}
