/*
 * Runs a biometric prompt as soon as it is created and reports the outcome to the static
 * authListener. onCreate hides the frame layout over a transparent background, builds a callback
 * that ends the activity and forwards cancellations, errors and successes to the listener, then
 * starts authentication at once. The listener must be set through setAuthListener before this
 * activity is launched, because every callback path calls it directly. onStart and onPause report
 * the activity to the notification and pause-tracking helpers.
 */
package com.calvodex.adssp.passwordselfservice.oneauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.biometric.AuthenticatorListener;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.DialogCallback;

public class BiometricPromptAuthenticator extends FragmentActivity implements DialogCallback {

    Activity activity = this;
    BiometricPrompt biometricPrompt;
    // Receives the outcome of the biometric prompt
    public static AuthenticatorListener authListener;

    /**
     * The field is static, so one listener is shared by every instance and each call replaces the
     * previous one.
     */
    public static void setAuthListener(AuthenticatorListener listener) {
        authListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(LayoutIds.biometricLayout);
        FrameLayout layout = (FrameLayout) findViewById(ViewIds.biometricFrame);
        layout.setVisibility(View.GONE);
        // BiometricPrompt delivers its callbacks on this executor, so finish() and the listener
        // calls below run on this single background thread rather than the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                switch (errorCode) {
                    // The negative button is reported as a cancellation. Every other error code
                    // goes to onAuthError with its message, and both paths close the activity
                    // first.
                    case (BiometricPrompt.ERROR_NEGATIVE_BUTTON): {
                        finish();
                        authListener.onCancel();
                        break;
                    }
                    default: {
                        finish();
                        authListener.onAuthError(errorCode, errString);
                        break;
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // When the caller passed INVOKED_FROM_ACTIVITY equal to OneAuthActivity
                // (case-insensitive), one unrecognised biometric cancels the prompt. Otherwise the
                // prompt stays open for another try and the listener only hears about the failure.
                if (getIntent().hasExtra("INVOKED_FROM_ACTIVITY") && getIntent().getStringExtra("INVOKED_FROM_ACTIVITY").equalsIgnoreCase("OneAuthActivity")) {
                    biometricPrompt.cancelAuthentication();
                }
                authListener.onAuthFailed();
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                finish();
                authListener.onAuthSucceeded(result);
                super.onAuthenticationSucceeded(result);
            }
        };
        biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);
        // BIOMETRIC_WEAK also admits Class 2 biometrics. A negative button text is required when
        // device credentials are not allowed, and confirmation required makes passive modalities
        // such as face wait for an explicit tap.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getResources().getString(ResourceIds.biometricPromptTitle)).setNegativeButtonText((getResources().getString(ResourceIds.biometricPromptMessage))).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).setConfirmationRequired(true).build();
        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void onPause() {
        AppUtils.setPausedActivity(activity);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity BiometricPromptAuthenticator");
        if (NotificationHelper.updateCurrentActivity(activity)) {
            Intent moveToPendingIntent = NotificationHelper.getPendingIntent(activity);
            if (moveToPendingIntent != null) {
                startActivity(moveToPendingIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity BiometricPromptAuthenticator");
    }

    // Every touch except ACTION_DOWN is reported as handled
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return motionEvent.getAction() != MotionEvent.ACTION_DOWN;
    }
}
