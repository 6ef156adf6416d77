package app.biometric;

import androidx.biometric.BiometricPrompt;

/**
 * Receives the outcome of the biometric prompt shown by oneauth/BiometricPromptAuthenticator.
 * The prompt delivers these calls on its own background thread, not on the main thread.
 */
public interface AuthenticatorListener {

    /** Called when the prompt has started; nothing is required. */
    default void onAuthStarted() {}

    void onAuthSucceeded(BiometricPrompt.AuthenticationResult result);

    /** A biometric was read but did not match. */
    void onAuthFailed();

    /** errorCode is one of the BiometricPrompt.ERROR_* codes (7 = ERROR_LOCKOUT). */
    void onAuthError(int errorCode, CharSequence errString);

    /** The user pressed the prompt's negative button; nothing is required. */
    default void onCancel() {}
}
