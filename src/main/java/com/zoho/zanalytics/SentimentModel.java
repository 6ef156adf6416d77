/*
 * Backs the feedback and bug-report screens: getters supply icons and tool colours to bindings,
 * and click handlers pass user actions on to the current SentimentActivity. submitFeedback checks
 * the form and claims the static sending flag. It then shows a loader dialog stored in
 * ShakeForFeedbackEngine, decodes attachments into bitmaps and starts a SendTicketThread carrying
 * the user, privacy and log options. The mask toggle flips maskEnabled and notifies BR.maskIcon so
 * that getMaskIcon is read again. Loader dialogs are kept in ShakeForFeedbackEngine's static
 * fields, and each new loader replaces the stored reference.
 */
package com.zoho.zanalytics;

import android.app.AlertDialog;
import android.content.Intent;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zoho.zanalytics.databinding.FeedbackLayoutBinding;
import com.zoho.zanalytics.databinding.ReportBugBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Data-binding model for the feedback and bug-report screens. Every call goes through
 * Utils.getActivity() cast to SentimentActivity, so these methods only work while that activity
 * is current. maskEnabled and sending are static, so their values outlive any one instance.
 */
public class SentimentModel extends BaseObservable {
    /**
     * Starts true and only onMaskToggleClick flips it; getMaskIcon reads it to choose between the
     * enabled and disabled mask icons.
     */
    static boolean maskEnabled = true;
    /**
     * submitFeedback sets this before a ticket thread starts and checks it to drop repeat submits;
     * in this class it is cleared only when setup fails after this call claimed the flag.
     */
    static boolean sending;

    public Drawable getArrowIcon() {
        return Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_arrow);
    }

    public Drawable getBlurIcon() {
        return Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_blur);
    }

    public Drawable getBrushIcon() {
        return Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_brush);
    }

    /**
     * Read through the BR.maskIcon binding, which onMaskToggleClick refreshes after flipping
     * maskEnabled.
     */
    public Drawable getMaskIcon() {
        return maskEnabled ? Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_mask_enabled) : Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_mask_disabled);
    }

    public Drawable getScribbleIcon() {
        return Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_scribble);
    }

    /**
     * Runs when the toggle turns the mask off, with maskEnabled already set to false; disableMask
     * below runs when the toggle turns it back on.
     */
    public void enableMask() {
        ((SentimentActivity) Utils.getActivity()).removeAttachment();
    }

    public void disableMask() {
        ((SentimentActivity) Utils.getActivity()).onReportBugSubmitted();
    }

    /**
     * These three values come from the activity and drive tintTool: getBrushColor is the active
     * tool's tint, while getSelectedColor and getStrokeWidth are handed to Utils.withAlpha for the
     * two inactive tools.
     */
    public int getBrushColor() {
        return ((SentimentActivity) Utils.getActivity()).getReportBugFlag();
    }

    public int getSelectedColor() {
        return ((SentimentActivity) Utils.getActivity()).getReportBugCount();
    }

    public float getStrokeWidth() {
        return ((SentimentActivity) Utils.getActivity()).getReportBugScale();
    }

    /**
     * Any exception becomes null, such as a ClassCastException when the current activity is not a
     * SentimentActivity or a NullPointerException when there is none, so callers must expect null.
     */
    public ViewDataBinding getFeedbackBinding() {
        try {
            return ((SentimentActivity) Utils.getActivity()).getFeedbackBinding();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on the same failures as getFeedbackBinding; tintTool dereferences it without a
     * check, so a null editor throws there and is absorbed by the tool-click handlers' catch
     * blocks.
     */
    public ReportBugBinding getEditor() {
        try {
            return ((SentimentActivity) Utils.getActivity()).getReportBugBinding();
        } catch (Exception e) {
            return null;
        }
    }

    // Highlights the selected tool and dims the other two.
    void tintTool(int tool) {
        // 0 tints scribble, 1 arrow and 2 blur; any other value leaves all three filters
        // unchanged. MULTIPLY combines each icon pixel with the tint colour.
        switch (tool) {
            case 0: {
                getEditor().scribble.setColorFilter(getBrushColor(), PorterDuff.Mode.MULTIPLY);
                getEditor().arrow.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
                getEditor().blur.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
            }
            break;

            case 1: {
                getEditor().arrow.setColorFilter(getBrushColor(), PorterDuff.Mode.MULTIPLY);
                getEditor().scribble.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
                getEditor().blur.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
            }
            break;

            case 2: {
                getEditor().blur.setColorFilter(getBrushColor(), PorterDuff.Mode.MULTIPLY);
                getEditor().arrow.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
                getEditor().scribble.setColorFilter(Utils.withAlpha(getSelectedColor(), getStrokeWidth()), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void showLoaderDialog(View view) {
        ShakeForFeedbackEngine.dialogBuilder = new AlertDialog.Builder(Utils.getActivity());
        LayoutInflater inflater = LayoutInflater.from(((SentimentActivity) Utils.getActivity()));
        // A layout id of -1 in ShakeForFeedbackEngine means no custom layout was set, so the
        // library's loader_view_report_bug is used.
        View dialogView = inflater.inflate(ShakeForFeedbackEngine.reportBugLoaderLayout != -1 ? ShakeForFeedbackEngine.reportBugLoaderLayout : R.layout.loader_view_report_bug, null);
        ShakeForFeedbackEngine.dialogBuilder.setView(dialogView);
        ShakeForFeedbackEngine.loaderDialog = ShakeForFeedbackEngine.dialogBuilder.create();
        ShakeForFeedbackEngine.dialogBuilder.setPositiveButton(null, null);
        ShakeForFeedbackEngine.dialogBuilder.setNegativeButton(null, null);
        ShakeForFeedbackEngine.dialogBuilder.setNeutralButton(null, null);
        // Not cancelable, so the back key and outside taps cannot close the loader; it has to be
        // dismissed in code.
        ShakeForFeedbackEngine.loaderDialog.setCancelable(false);
        ShakeForFeedbackEngine.loaderDialog.show();
        // new Handler() binds to the calling thread's looper, so onReportDelayed runs on that
        // thread 700 ms after the loader is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onReportDelayed();
            }
        }, 700L);
    }

    /**
     * The tint is applied before the activity call, so if tintTool throws, sendReportBug is
     * skipped and the exception is swallowed; the other two tool handlers behave the same way.
     */
    public void onFirstToolClick(View view) {
        try {
            tintTool(0);
            ((SentimentActivity) Utils.getActivity()).sendReportBug();
        } catch (Exception e) {

        }
    }

    public void onSecondToolClick(View view) {
        try {
            tintTool(1);
            ((SentimentActivity) Utils.getActivity()).attachReportBugFile();
        } catch (Exception e) {

        }
    }

    public void onThirdToolClick(View view) {
        try {
            tintTool(2);
            ((SentimentActivity) Utils.getActivity()).showScribble();
        } catch (Exception e) {

        }

    }

    /**
     * Reached from showLoaderDialog's delayed task; a failure in saveScribble is swallowed, and
     * nothing in this method dismisses the loader.
     */
    public void onReportDelayed() {
        try {
            ((SentimentActivity) Utils.getActivity()).saveScribble();
        } catch (Exception e) {

        }

    }

    /**
     * The email prompt's buttons: the prompt is the dialog that Feedback.showEmailPrompt stored.
     */
    public void onConfirmClick(View view) {
        // Turning the switch on makes submitFeedback require a non-blank emailInput. No catch
        // surrounds these calls, so a null binding throws here before the prompt is dismissed.
        FeedbackLayoutBinding editor = ((FeedbackLayoutBinding) getFeedbackBinding());
        editor.emailSwitch.setChecked(true);
        ShakeForFeedbackEngine.dialog.dismiss();
    }

    public void onDismissClick(View view) {
        ShakeForFeedbackEngine.dialog.dismiss();
    }

    /**
     * The flag is flipped before the activity is called, so enableMask runs with maskEnabled
     * already false and disableMask with it true.
     */
    public void onMaskToggleClick(View view) {
        if (maskEnabled) {
            maskEnabled = false;
            enableMask();
        } else {
            maskEnabled = true;
            disableMask();
        }
        // Makes bound views re-read getMaskIcon, which now returns the other icon.
        notifyPropertyChanged(BR.maskIcon);
    }

    public void onResetClick(View view) {
        ((SentimentActivity) Utils.getActivity()).showAttachmentPicker();
    }

    /**
     * The listener is told before the chooser starts, so it hears of the picker even if starting
     * it fails.
     */
    public void onAttachImageClick(View view) {
        if (ShakeForFeedbackEngine.statusListener != null) {
            ShakeForFeedbackEngine.statusListener.onImagePickerOpened();
        }
        // Asks for local-only image content, and on API 18 (JELLY_BEAN_MR2) and newer several
        // images may be chosen. The result returns to the activity's onActivityResult under
        // request code 1.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        ((SentimentActivity) Utils.getActivity()).startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), 1);
    }

    /**
     * claimed records whether this call set sending, so the catch block clears the flag only for
     * the submit that owns it and never for one already in flight.
     */
    public void submitFeedback(View view) {
        boolean claimed = false;
        try {
            FeedbackLayoutBinding binding = (FeedbackLayoutBinding) getFeedbackBinding();
            // The form is checked before the sending guard. A checked email switch with a blank or
            // whitespace-only email shakes the email field; otherwise, no attachments together
            // with blank feedback text shakes the feedback field. Both cases return without
            // touching sending.
            if (binding.emailSwitch.isChecked() && binding.emailInput.getText().toString().trim().isEmpty()) {
                Animation animationVar = AnimationUtils.loadAnimation(((SentimentActivity) Utils.getActivity()), R.anim.janalytics_shake);
                binding.emailInput.startAnimation(animationVar);
                return;
            } else if (((SentimentActivity) Utils.getActivity()).attachments.size() == 0 && binding.feedbackInput.getText().toString().trim().length() == 0) {
                Animation animationVar = AnimationUtils.loadAnimation(((SentimentActivity) Utils.getActivity()), R.anim.janalytics_shake);
                binding.feedbackInput.startAnimation(animationVar);
                return;
            }
            // A second tap while a ticket is in progress stops here.
            if (sending)
                return;

            sending = true;
            claimed = true;
            ShakeForFeedbackEngine.dialogBuilder = new android.app.AlertDialog.Builder(Utils.getActivity());
            LayoutInflater inflater = LayoutInflater.from(Utils.getActivity());
            // Same -1 rule as showLoaderDialog, with loader_view_feedback as the default.
            View dialogView = inflater.inflate(ShakeForFeedbackEngine.feedbackLoaderLayout != -1 ? ShakeForFeedbackEngine.feedbackLoaderLayout : R.layout.loader_view_feedback, null);
            ShakeForFeedbackEngine.dialogBuilder.setView(dialogView);
            ShakeForFeedbackEngine.loaderDialog = ShakeForFeedbackEngine.dialogBuilder.create();
            ShakeForFeedbackEngine.dialogBuilder.setPositiveButton(null, null);
            ShakeForFeedbackEngine.dialogBuilder.setNegativeButton(null, null);
            ShakeForFeedbackEngine.dialogBuilder.setNeutralButton(null, null);
            ShakeForFeedbackEngine.loaderDialog.setCancelable(false);
            // The dialog is built in every case but shown only when the current activity is a
            // SentimentActivity.
            if (Utils.getActivity() instanceof SentimentActivity)
                ShakeForFeedbackEngine.loaderDialog.show();
            List<Bitmap> bitmaps = new ArrayList<>();
            List<String> attachmentPaths = new ArrayList<>();
            // Counts attachments whose image could not be decoded; a path is added only after its
            // bitmap succeeds, so bitmaps and attachmentPaths stay index-aligned.
            int skipped = 0;
            for (Attachment attachment : ((SentimentActivity) Utils.getActivity()).attachments) {
                try {
                    bitmaps.add(MediaStore.Images.Media.getBitmap(Utils.getContext().getApplicationContext().getContentResolver(), Uri.parse(attachment.url)));
                    attachmentPaths.add(attachment.filePath);
                } catch (Throwable t) {
                    skipped++;
                }
            }
            // The count passed is the number of attachments minus the failures: three attachments
            // with one unreadable URL give 3 - 1 = 2, matching bitmaps.size(). The ticket text
            // comes from feedbackFragment.descriptionInput.
            SendTicketThread sendTicketThread = new SendTicketThread(((SentimentActivity) Utils.getActivity()).feedbackFragment.descriptionInput.getText().toString(), Utils.getActivity(), Utils.getContext(), ((SentimentActivity) Utils.getActivity()).attachments.size() - skipped);
            sendTicketThread.setSource(((SentimentActivity) Utils.getActivity()).source);
            sendTicketThread.setType(((SentimentActivity) Utils.getActivity()).type);
            sendTicketThread.setStatusListener(ShakeForFeedbackEngine.statusListener);
            sendTicketThread.setBitmaps(bitmaps);
            sendTicketThread.setAttachmentPaths(attachmentPaths);
            UInfo uInfo = UInfoProcessor.getActiveUser();

            String accessLevel = "";

            // Decides the anonymous flag. For an active user whose identifier matches
            // Patterns.EMAIL_ADDRESS, a switch that is off gives "true", while a switch that is on
            // attaches the server id and identifier and gives "false". Without such a user, the
            // typed email is sent as the guest address when the switch is on, and the flag is
            // "true" either way.
            if (uInfo != null && !uInfo.getUserIdentifier().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(uInfo.getUserIdentifier()).matches()) {
                if (!binding.emailSwitch.isChecked()) {
                    accessLevel = "true";
                } else {
                    if (uInfo != null && uInfo.getServerId() != null && !uInfo.getServerId().equals(""))
                        sendTicketThread.setUserMam(uInfo.getServerId());

                    if (uInfo != null && uInfo.getUserIdentifier() != null && !uInfo.getUserIdentifier().equals(""))
                        sendTicketThread.setMam(uInfo.getUserIdentifier());

                    // The outer test already required a non-empty identifier, so within this
                    // branch the result is "false".
                    if (uInfo != null) {
                        if ((uInfo.getServerId() != null && !uInfo.getServerId().equals("")) || (uInfo.getUserIdentifier() != null && !uInfo.getUserIdentifier().equals("")))
                            accessLevel = "false";
                        else
                            accessLevel = "true";
                    } else {
                        accessLevel = "true";
                    }
                }
            } else {
                if (binding.emailSwitch.isChecked())
                    sendTicketThread.setGuestMam(binding.emailInput.getText().toString());

                accessLevel = "true";
            }
            sendTicketThread.setAnonymous(accessLevel);
            // The log and dyns switches are passed as they stand at submit time.
            sendTicketThread.setIncludeLogs(binding.logsSwitch.isChecked());
            sendTicketThread.setIncludeDyns(binding.dynsSwitch.isChecked());

            // Nothing after this point in the method resets sending; only the catch below does.
            sendTicketThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Runs only when this call claimed the flag; clearing it and closing a showing loader
            // lets the user submit again after a setup failure.
            if (claimed) {
                sending = false;
                if (ShakeForFeedbackEngine.loaderDialog != null && ShakeForFeedbackEngine.loaderDialog.isShowing())
                    ShakeForFeedbackEngine.loaderDialog.dismiss();
            }
        }
    }
}
