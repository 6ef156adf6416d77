/*
 * Drives a flip screen with a front and a back face. The show methods toggle which title bars,
 * tool rows and the mask button are visible, and faceState records the face in use when a flip
 * starts. flipFace animates the container and, when the animation ends, runs the show method for
 * the other face. The flip and cancel buttons are disabled while an animation or a mask action
 * runs. onSendClicked may copy the stored user id or email into the report before calling the
 * inherited onSend.
 */
package com.zoho.zanalytics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

/**
 * Default implementation for report module
 */
public class DefaultFeedbackModel extends BaseFeedbackModel {

    /**
     * SCREEN_SHOT makes the end of a flip run showFeedbackFace; FEEDBACK makes it run
     * showScreenShotFace and open the keyboard.
     */
    enum CURRENT_FACE_STATES {
        SCREEN_SHOT,
        FEEDBACK
    }

    /**
     * Starts as SCREEN_SHOT; the show methods and onCancelClicked reassign it.
     */
    CURRENT_FACE_STATES faceState = CURRENT_FACE_STATES.SCREEN_SHOT;

    /**
     * Shows the back bars and hides the mask button and the front rows. The email row is filled
     * and pre-checked only when the stored email is non-empty and matches Patterns.EMAIL_ADDRESS.
     */
    private void showScreenShotFace(final ShakeBinding binding) {

        binding.backTitleBar.setVisibility(View.VISIBLE);
        binding.backBottomBar.setVisibility(View.VISIBLE);
        binding.maskFab.setVisibility(View.GONE);
        binding.frontTitleBar.setVisibility(View.GONE);
        binding.frontOptionsLayout.setVisibility(View.GONE);
        binding.frontToolsLayout.setVisibility(View.GONE);

        UInfo userInfo = BasicInfo.getUInfo();

        if (userInfo != null && userInfo.getEmailId() != null && !userInfo.getEmailId().equals("") && Patterns.EMAIL_ADDRESS.matcher(userInfo.getEmailId()).matches()) {
            binding.emailLayout.setVisibility(View.VISIBLE);
            binding.emailText.setText(userInfo.getEmailId());
            binding.emailCheckBox.setChecked(true);
        }

        // When the back face is hidden this also runs showFeedbackFace, closes the keyboard and
        // records SCREEN_SHOT; showFeedbackFace can in turn call back here when the front face is
        // hidden.
        if (binding.backFace.getVisibility() == View.GONE) {
            showFeedbackFace(binding);
            hideKeyboard(binding.feedbackInput);
            faceState = CURRENT_FACE_STATES.SCREEN_SHOT;
        }
    }

    /**
     * Hides the back bars, shows the front title and the mask button, and refreshes the screenshot
     * view on every call.
     */
    private void showFeedbackFace(final ShakeBinding binding) {

        binding.backTitleBar.setVisibility(View.GONE);
        binding.backBottomBar.setVisibility(View.GONE);
        binding.frontTitleBar.setVisibility(View.VISIBLE);

        binding.screenshotView.refresh();
        binding.maskFab.setVisibility(View.VISIBLE);

        if (binding.frontFace.getVisibility() == View.GONE) {
            showScreenShotFace(binding);
            showKeyboard(binding.feedbackInput);
            faceState = CURRENT_FACE_STATES.FEEDBACK;
        }
    }

    private void disableButtons(final ShakeBinding binding) {

        // Used both during flips and by the mask button callbacks, so either can leave the buttons
        // locked until its matching enable call.
        binding.flipButton.setEnabled(false);
        binding.cancelButton.setEnabled(false);
    }

    private void enableButtons(final ShakeBinding binding) {
        binding.flipButton.setEnabled(true);
        binding.cancelButton.setEnabled(true);
    }

    /**
     * Animation for flipping feedback and screenshot facets
     * <p>
     * Called when the flip or cancel button is clicked
     */
    private void flipFace() {
        final ShakeBinding binding = (ShakeBinding) getBinding();
        //Creating rotation Animation to flip a facet
        final FlipAnimation rotation = new FlipAnimation(binding.frontFace, binding.backFace);
        // Flip the other way while the front face is hidden
        if (binding.frontFace.getVisibility() == View.GONE) {
            rotation.reverse();
        }

        binding.flipContainer.startAnimation(rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Blocking flip and cancel here keeps a second click from starting another flip
                // mid-animation; onAnimationEnd re-enables them.
                disableButtons(binding);
                /* when transition of swiping page is started not to keep
                  feedback page keyboard visible..*/
                switch (faceState) {
                    case SCREEN_SHOT:
                        hideKeyboard(binding.feedbackInput);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /* when  flip  transition  is finished
                for keeping either feedback or screenshot face specifically..*/
                switch (faceState) {
                    case SCREEN_SHOT:
                        showFeedbackFace(binding);
                        break;
                    case FEEDBACK:
                        showScreenShotFace(binding);
                        showKeyboard(binding.feedbackInput);
                        break;
                }
                enableButtons(binding);
            }
        });
    }

    /**
     * Assigning listener for floating masking button
     * called from blur , scribble and arrow icons
     */
    private void setFabListener(final View view) {
        final ShakeBinding binding = (ShakeBinding) getBinding();
        // Registers the clicked tool icon with the mask button. Picking a fab item returns to the
        // feedback face, and the enable and disable callbacks lock or unlock flip and cancel when
        // the mask button asks.
        binding.maskFab.setFabClickListener(view, new JpFabClickListener() {
            @Override
            public void onFabItemClicked() {
                showFeedbackFace(binding);
            }

            @Override
            public void onEnableControls() {
                enableButtons(binding);
            }

            @Override
            public void onDisableControls() {
                disableButtons(binding);
            }
        });
    }

    /**
     * Hiding keyboard
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            // The window token lets any view in the window close the keyboard; the 0 flag requests
            // no special hide behaviour.
            InputMethodManager input = (InputMethodManager) Utils.getAltContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Showing keyboard
     */
    private void showKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) Utils.getAltContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the soft input attaches to this view.
        view.requestFocus();
        keyboard.showSoftInput(view, 0);
    }

    public Drawable getTransparentDrawable() {
        // Each drawable getter resolves its resource through Utils.getAltContext() on every call
        // rather than caching it.
        return Utils.getAltContext().getResources().getDrawable(android.R.color.transparent);
    }

    public Drawable getRoundRectDrawable() {
        return Utils.getAltContext().getResources().getDrawable(R.drawable.janalytics_round_rect);
    }

    public Drawable getScribbleIconDrawable() {
        return Utils.getAltContext().getResources().getDrawable(R.drawable.janalytics_ic_scribble);
    }

    public Drawable getArrowIconDrawable() {
        return Utils.getAltContext().getResources().getDrawable(R.drawable.janalytics_ic_arrow);
    }

    public Drawable getBlurIconDrawable() {
        return Utils.getAltContext().getResources().getDrawable(R.drawable.janalytics_ic_blur);
    }

    public void onFlipClicked(View view) {
        onBack();
        flipFace();
    }

    public void onCancelClicked(View view) {
        // Forcing SCREEN_SHOT makes the flip end on the feedback face, whatever face was recorded
        // before.
        faceState = CURRENT_FACE_STATES.SCREEN_SHOT;
        flipFace();
    }

    public void onBlurClicked(View view) {
        // All three tool handlers pass their own icon view to the same setFabListener.
        setFabListener(view);
    }

    public void onArrowClicked(View view) {
        setFabListener(view);
    }

    public void onScribbleClicked(View view) {
        setFabListener(view);
    }

    public void onSendClicked(View view) {
        ShakeBinding binding = (ShakeBinding) getBinding();
        // When the email row is visible and checked: a non-empty user id becomes the title,
        // otherwise a non-empty email becomes the description. In those two cases onSend is
        // called after setting it. With neither, onSend runs directly.
        if (binding.emailLayout.getVisibility()==View.VISIBLE && binding.emailCheckBox.isChecked()) {
            UInfo userInfo = BasicInfo.getUInfo();
            // Both checks reject null and empty strings; the email is not pattern-checked here,
            // unlike in showScreenShotFace.
            if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
                setTitle(userInfo.getUserId());
                onSend(view);
            } else if (userInfo != null && userInfo.getEmailId() != null && !userInfo.getEmailId().equals("")) {
                setDescription(userInfo.getEmailId());
                onSend(view);
            } else {
                onSend(view);
            }
        } else {
            onSend(view);
        }
    }
}
