/*
 * Shared model, held as one instance by getInstance, for the support screen. It keeps the feedback
 * form's state (description, attachments, account list, and the logs and device-info choices),
 * swaps the activity between the feedback, report-bug drawing and details fragments, and colors
 * and binds their views. Fragments hand over their bindings through bindFeedback, bindReportBug
 * and loadOtherDetails, and later clicks read and change the shared fields. reset() creates the
 * lists, executor and flags the other methods dereference, and setActivity applies the theme, so
 * both come before any binding. Slow work runs on a single-thread executor or a delayed Handler,
 * and submit packs everything into a Ticket sent by a SendTicketThread.
 */
package com.zoho.zanalytics;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import databinding.ConfirmDialogBinding;
import databinding.DetailItemBinding;
import databinding.FeedbackBinding;
import databinding.InfoDialogBinding;
import databinding.OtherDetailsBinding;
import databinding.ReportBugBinding;

/**
 * BaseObservable lets data-bound layouts read the public getters and call the click handlers here.
 * The spinner listener role serves the account picker wired up in setupViews.
 */
public class SupportModel extends BaseObservable implements AdapterView.OnItemSelectedListener {

    /**
     * Intent extra keys and defaults. applyTheme reads the same literals "source", "type" and
     * "screen" with default type 1, and onItemSelected passes 23, the value of accountRequestCode,
     * as its request code.
     */
    final String sourceKey = "source";
    final String typeKey = "type";
    final String screenKey = "screen";
    final int defaultType = 1;
    final int accountRequestCode = 23;
    /**
     * Set by setActivity. Nearly every method dereferences it, so setActivity has to run first.
     */
    SupportActivity activity;
    /**
     * The fragment bound most recently. onThemeChanged and resetTheme choose which screen to
     * rebuild by its type, and treat anything other than Feedback or ReportBug as OtherDetails.
     */
    private SupportFragment fragment;
    /**
     * Lines shown on the details screen in log mode. reset() leaves it empty, and an empty list is
     * what makes loadOtherDetails start a file read through ReadLogTask.
     */
    ArrayList<String> otherItems;
    /**
     * Device-info rows taken from SupportUtils at reset(). bindReportItem draws a row containing
     * "HEADER:" as a section header.
     */
    private ArrayList<String> reportItems;
    /**
     * Images attached to the ticket. addAttachment skips a URI already in the list, and
     * onAttachmentResult stops adding once five are held.
     */
    private ArrayList<Attachment> attachments;
    /**
     * Only one dialog is tracked. Each new dialog overwrites these, so dismissDialog and
     * closeDialog act on whichever was shown last.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * State of the guest and info-dialog flow. It is 0 until the info dialog has been shown and -1
     * when bindFeedback found no signed-in email; showInfoDialog advances it.
     */
    private int dialogIndex;
    /**
     * Chooses the icon returned by getShakeIcon and whether the recorded shake strokes are drawn.
     * onToggleShakeClick flips it.
     */
    private boolean shakeStrokesVisible;
    SupportStatus supportStatus;
    /**
     * True when a real account is chosen and false for guest use. submit sends its negation as the
     * ticket's anonymous flag and shows the confirm dialog only when it is false.
     */
    private Boolean accountSelected;
    /**
     * Set when an attachment click submits the save task, so further clicks do not queue another.
     * bindReportBug clears it once the editor is bound, and so does reset().
     */
    private Boolean attachmentLoading;
    /**
     * Set while an attachment removal runs. bindAttachment attaches a remove listener only when it
     * is false.
     */
    private Boolean removingAttachment;
    /**
     * Spinner position restored by setupViews and after a cancelled account pick. It becomes -1
     * when the guest entry is looked up but is not in the list.
     */
    private int selectedAccountIndex;
    private Boolean includeDeviceInfo;
    private Boolean includeLogs;
    private AttachmentAdapter attachmentAdapter;
    OtherDetailsAdapter otherDetailsAdapter;
    private ArrayList<String> accountList;
    private ArrayAdapter<String> accountAdapter;
    /**
     * Counts preview dialogs shown. submit shows the confirm dialog only while this is 0, so it
     * appears once per reset().
     */
    private int dialogShownCount;
    /**
     * Log text captured at reset(). bindFeedback hides the logs controls when this is blank and no
     * log file exists.
     */
    private String logText;
    private Boolean feedbackMode;
    /**
     * Chooses log lines (true) or device info (false) for the details screen and its title.
     */
    private boolean showingLogs;
    /**
     * reset() sets it true and openReportBug sets it false. setupTouchView and onResetClick load
     * shake strokes only while it is true.
     */
    private boolean drawingVisible;
    private String description;
    private String screenName;
    private int requestType;
    private int sourceType;
    /**
     * Name of the attachment opened for drawing. saveScribble overwrites attachments with this
     * name, and the empty string set by reset() makes it add a new "Scribble" attachment instead.
     */
    private String lastScribbleName;
    private FeedbackBinding feedbackBinding;
    private ReportBugBinding reportBinding;
    private OtherDetailsBinding otherBinding;
    /**
     * Single worker thread for the attachment-save and log-read tasks. pendingTask is the last
     * submitted one and is cancelled when another attachment is opened.
     */
    private ExecutorService executor;
    private Future<?> pendingTask;
    /**
     * Tool icon tints computed in bindReportBug. The tools that are not selected get
     * secondaryColor faded by overlayAlpha.
     */
    private int primaryColor;
    private int secondaryColor;
    private float overlayAlpha;
    /**
     * Screen colors applied by setupViews and the adapters. Between onThemeChanged and applyTheme
     * they hold resource ids. resetTheme sets them to -1 before applyTheme loads the defaults.
     */
    private int backgroundColor;
    private int foregroundColor;
    private int hintColor;
    /**
     * Blocks a second submit while one is in progress. The submit comment says when it is cleared.
     */
    private boolean submitting;
    /**
     * Customization hooks. -1 means unset, so the built-in layout, theme, color or alpha is used.
     */
    int attachLayoutRes = -1;
    int submitLayoutRes = -1;
    int customThemeRes = -1;
    int customPrimaryColorRes = -1;
    int customSecondaryColorRes = -1;
    float customOverlayAlpha = -1;
    /**
     * Feature switches: the one-time info dialog for guest use, the confirm dialog before an
     * anonymous send, and whether the guest entry is offered in the account list.
     */
    Boolean infoDialogEnabled = false;
    Boolean confirmDialogEnabled = false;
    Boolean showGuestOption = true;
    /**
     * Becomes true once onThemeChanged supplies colors. applyTheme then resolves the stored ids
     * instead of loading the default colors.
     */
    private Boolean useCustomColors = false;

    /**
     * Dismisses the current dialog and reopens the account spinner so another account can be
     * picked.
     */
    public void onDismissClick(View view) {
        SupportUtils.dismissDialog(dialog);
        feedbackBinding.accountSpinner.performClick();
    }

    /**
     * Handles a null view. The window token of any attached view is enough to close the soft
     * keyboard.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Focus is requested first because showSoftInput acts on the view that has focus.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        if (item.equals(activity.getResources().getString(R.string.k))) {
            // supportStatus gets a callback before another activity is started on top of this one.
            if (getInstance().supportStatus != null) {
                getInstance().supportStatus.beforeActivityLaunch();
            }
            // The chooser lists only accounts of type "com.google", and its result comes back with
            // request code 23.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null,
                    null, null, null);
            activity.startActivityForResult(intent, 23);
        } else if (item.equals(activity.getResources().getString(R.string.l))) {
            showInfoDialog();
        } else {
            accountSelected = true;
            selectedAccountIndex = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Loads the chosen attachment into the report screen so it can be drawn on.
     */
    private Runnable createAttachmentSaveTask(final int position) {
        return new Runnable() {
            @Override
            public void run() {
                // Runs on the executor and decodes the image from the attachment's stored URI.
                Bitmap bitmap = SupportUtils.decodeBitmap(activity, Uri.parse(attachments.get(position).uri));
                if (bitmap != null) {
                    // Compressing at quality 70 and decoding the bytes back yields the reduced
                    // bitmap that is stored for the editor.
                    byte[] bytes = CompressionUtils.INSTANCE.compress(bitmap, 70, true).toByteArray();
                    Bitmap compressed = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    PrefWrapper.init(activity);
                    // setupTouchView reads this bitmap back under the same "bitmap" and "sff"
                    // keys.
                    if (PrefWrapper.saveBitmap(compressed, activity, "bitmap", "sff")) {
                        // On success the UI work is posted to the main thread. lastScribbleName
                        // tells saveScribble which attachment to overwrite, and the report screen
                        // opens after the loading dialog is cleared.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastScribbleName = attachments.get(position).name;
                                pendingTask = null;
                                if (dialog != null) {
                                    SupportUtils.dismissDialog(dialog);
                                }
                                dialog = null;
                                dialogBuilder = null;
                                openReportBug();
                            }
                        });
                        return;
                    }
                }
                // Reached when decoding or saving fails. The loading dialog is closed and the
                // editor is not opened.
                SupportUtils.dismissDialog(dialog);
            }
        };
    }

    /**
     * Scaling Bitmap - utility
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize, boolean filter) {
        // Picks the smaller scale factor so both sides fit within maxImageSize and the aspect
        // ratio is kept. A 400x200 bitmap with 40 gives ratio 0.1 and 40x20. A 20x10 bitmap is
        // enlarged with ratio 2 to 40x20.
        float ratio = Math.min(
                maxImageSize / bitmap.getWidth(),
                maxImageSize / bitmap.getHeight());
        int width = Math.round(ratio * bitmap.getWidth());
        int height = Math.round(ratio * bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, width,
                height, filter);
    }

    /**
     * Wraps ReadLogTask so loadOtherDetails can submit it to the executor.
     */
    private Runnable createLoadFileTask(final OtherDetailsBinding binding) {
        return new ReadLogTask(this, binding);
    }

    /**
     * Highlights one tool icon in the report toolbar: 0 for draw, 1 for attach, 2 for shake. The
     * chosen icon gets primaryColor and the other two get secondaryColor faded by overlayAlpha.
     * Any other value leaves the tints unchanged.
     */
    private void updateTabColors(int position) {
        switch (position) {
            case 0:
                reportBinding.drawIcon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
                reportBinding.attachIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                reportBinding.shakeIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                break;
            case 1:
                reportBinding.attachIcon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
                reportBinding.drawIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                reportBinding.shakeIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                reportBinding.shakeIcon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
                reportBinding.attachIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                reportBinding.drawIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
                break;
            default:
                break;
        }
    }

    /**
     * Needs otherBinding and otherDetailsAdapter, which loadOtherDetails or ReadLogTask sets
     * before calling it.
     */
    final void refreshOtherDetails() {
        otherBinding.rootLayout.setBackgroundColor(backgroundColor);
        otherDetailsAdapter.g();
    }

    /**
     * Opens the device-info details screen with no toolbar actions.
     */
    private void openOtherDetails() {
        setTabVisibility(-1);
        activity.binding.title.setText(activity.getResources().getString(R.string.m));
        hideKeyboard(activity.binding.getRoot());
        // The typed description is kept because the feedback fragment is replaced. bindFeedback
        // writes it back into the new input.
        description = feedbackBinding.descriptionInput.getText().toString();
        showingLogs = false;
        activity.otherDetailsFragment = new OtherDetails();
        activity.getSupportFragmentManager().beginTransaction()
                .l(R.id.R, activity.otherDetailsFragment)
                .g();
    }

    void setFeedbackMode(Boolean feedbackMode) {
        this.feedbackMode = feedbackMode;
    }

    /**
     * Opens the drawing editor with only the done action visible. drawingVisible is cleared, so
     * setupTouchView gives the editor no shake strokes.
     */
    private void openReportBug() {
        setTabVisibility(1);
        activity.binding.title.setText(activity.getResources().getString(R.string.o));
        hideKeyboard(activity.binding.getRoot());
        description = feedbackBinding.descriptionInput.getText().toString();
        drawingVisible = false;
        activity.reportBugFragment = new ReportBug();
        activity.getSupportFragmentManager().beginTransaction()
                .l(R.id.R, activity.reportBugFragment)
                .g();
    }

    /**
     * Same as openOtherDetails except that showingLogs is set. That makes loadOtherDetails show
     * log lines and makes onThemeChanged pick the logs title.
     */
    private void openOtherDetailsForLogs() {
        setTabVisibility(-1);
        activity.binding.title.setText(activity.getResources().getString(R.string.p));
        hideKeyboard(activity.binding.getRoot());
        description = feedbackBinding.descriptionInput.getText().toString();
        showingLogs = true;
        activity.otherDetailsFragment = new OtherDetails();
        activity.getSupportFragmentManager().beginTransaction()
                .l(R.id.R, activity.otherDetailsFragment)
                .g();
    }

    /**
     * View Holder Bindings
     */
    void bindReportItem(DetailItemBinding binding, int position) {
        binding.itemText.setTextColor(foregroundColor);
        binding.headerDivider.setBackgroundColor(foregroundColor);
        // A row holding "HEADER:" shows the text after its first colon, up to any second colon,
        // enlarged 1.5x with a divider. For example, "HEADER:Device" shows "Device".
        if (reportItems.get(position).contains("HEADER:")) {
            String text = reportItems.get(position).split(":")[1];
            SpannableString value = new SpannableString(text);
            value.setSpan(new RelativeSizeSpan(1.5f), 0, value.length(), 0);
            binding.setVariable(BR.h, value);
            binding.headerDivider.setVisibility(View.VISIBLE);
        } else {
            String text = reportItems.get(position);
            // Other rows need at least two lines. The 1.25x span runs from the start to
            // items[1].length() + 1. For "\nModel\nPixel", items[1] is "Model", so the first six
            // characters, the leading newline and the label, are enlarged.
            String[] items = text.split("\n");
            SpannableString value = new SpannableString(text);
            value.setSpan(new RelativeSizeSpan(1.25f), 0, items[1].length() + 1, 0);
            binding.setVariable(BR.h, value);
            binding.headerDivider.setVisibility(View.GONE);
        }

    }

    /**
     * Log and detail lines are shown as plain text with no header styling.
     */
    void bindOtherItem(DetailItemBinding binding, int position) {
        binding.itemText.setTextColor(foregroundColor);
        binding.headerDivider.setBackgroundColor(foregroundColor);
        String text = otherItems.get(position);
        binding.setVariable(BR.h, new SpannableString(text));
        binding.headerDivider.setVisibility(View.GONE);
    }

    /**
     * Binds one attachment row: its name, its size, a thumbnail loaded asynchronously, a click
     * that opens the attachment in the editor, and a remove button.
     */
    void bindAttachment(final SingleAttachmentBinding binding, final int position, final AttachmentAdapter.AttachmentHolder holder) {
        binding.fileName.setTextColor(foregroundColor);
        binding.itemLayout.setBackgroundColor(hintColor);
        binding.setAttachment(attachments.get(position));
        binding.fileName.setText(attachments.get(position).name);
        binding.fileSize.setText(attachments.get(position).size);
        // DownloadImageTask decodes the thumbnail off the main thread. It is scaled to fit 40
        // pixels on its longer side before it is set.
        new DownloadImageTask(new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null)
                    binding.thumbnail.setImageBitmap(scaleBitmap(bitmap, 40f, true));
            }
        }).execute(Uri.parse(attachments.get(position).uri));
        binding.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    hideKeyboard(view);
                    dialogBuilder = new AlertDialog.Builder(activity);
                    // Shows a loading dialog while the save task prepares the bitmap. It uses
                    // attachLayoutRes, or the built-in layout when that is -1.
                    View alertDialogView = LayoutInflater.from(activity).inflate(attachLayoutRes != -1 ? attachLayoutRes : R.layout.l, null);
                    dialogBuilder.setView(alertDialogView);
                    dialog = dialogBuilder.create();
                    SupportUtils.setDialogCancelable(dialog, true);
                    SupportUtils.showDialog(dialog);
                    // attachmentLoading lets only the first click submit a task. A previous task
                    // that is still pending is cancelled before the new one is queued.
                    if (!attachmentLoading) {
                        attachmentLoading = true;
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                        }
                        // The index passed is the value of holder.j() read at click time, not the
                        // position captured at bind time.
                        pendingTask = executor.submit(createAttachmentSaveTask(holder.j()));
                    }
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
            }
        });
        // While a removal is in progress, no new remove listener is attached to rebound rows.
        if (!removingAttachment) {
            binding.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is cleared on both the normal path and the caught-exception path,
                    // so later removals are not blocked. When the list becomes empty, the
                    // attachments section is hidden.
                    removingAttachment = true;
                    try {
                        attachments.remove(holder.j());
                        attachmentAdapter.l(holder.j());
                        feedbackBinding.attachmentCount.setText(String.format(activity.getResources().getString(R.string.j), attachments.size()));
                        if (attachments.size() == 0) {
                            feedbackBinding.attachmentsLayout.setVisibility(View.GONE);
                            feedbackBinding.attachmentCount.setText(String.format(activity.getResources().getString(R.string.j)
                                    , attachments.size()));
                        }
                        removingAttachment = false;
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                        removingAttachment = false;
                    }
                }
            });
        }
    }

    /**
     * Adds one picked image after checks. A null URI is ignored, and a URI already attached
     * returns early. The file's extension must be jpg, jpeg, gif or png in any case; otherwise a
     * toast is shown.
     */
    private void addAttachment(Uri path) {
        if (path != null) {
            Attachment attachment;
            try {
                for (Attachment a : attachments) {
                    if (a.uri.equals(path.toString()))
                        return;
                }
                attachment = new Attachment();
                attachment.setName(SupportUtils.getFileName(activity, path));
                // The extension is the text after the last dot, lowercased: "a.b.PNG" gives "png".
                // A name without a dot yields the whole name and is rejected.
                String ext = attachment.name.split("\\.")[attachment.name.split("\\.").length - 1].toLowerCase();
                if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png")) {
                    attachment.setUri(path.toString());
                    attachment.setPath(SupportUtils.getFilePath(activity, path));
                    // When no file path can be resolved, the image is skipped with no message.
                    // Otherwise it is copied into the cache under its last path segment, and the
                    // list, adapter and count are updated.
                    if (attachment.path != null) {
                        String[] paths = attachment.path.split("/");
                        attachment.path = SupportUtils.copyToCache(activity, paths[paths.length - 1], path);
                        attachment.setSize(SupportUtils.getFileSize(activity, path));
                        attachments.add(attachment);
                        attachmentAdapter.g();
                        feedbackBinding.attachmentCount.setText(String.format(activity.getString(R.string.j), attachments.size()));
                        feedbackBinding.attachmentsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.t), Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {
                Toast.makeText(activity, activity.getResources().getString(R.string.r), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Confirm dialog shown before an anonymous send. It is bound to the model so its layout can
     * reach the click handlers here. dialogShownCount rises so submit does not show it again.
     */
    private void showPreviewDialog() {
        dialogBuilder = new AlertDialog.Builder(activity);
        ConfirmDialogBinding previewView = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.c, null, false);
        previewView.container.setBackgroundColor(backgroundColor);
        previewView.message.setTextColor(foregroundColor);
        previewView.setModel(getInstance());
        // With a custom theme, the two buttons take their text color from a theme attribute.
        if (customThemeRes != -1) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.a, value, true);
            previewView.positiveButton.setTextColor(value.data);
            previewView.negativeButton.setTextColor(value.data);
        }
        dialogBuilder.setView(previewView.getRoot());
        dialog = dialogBuilder.create();
        dialogBuilder.setPositiveButton(null, null);
        dialogBuilder.setNegativeButton(null, null);
        dialogBuilder.setNeutralButton(null, null);
        SupportUtils.setDialogCancelable(dialog, true);
        SupportUtils.showDialog(dialog);
        dialogShownCount++;
    }

    /**
     * Handles three cases. With infoDialogEnabled and dialogIndex 0, it shows a non-cancelable
     * info dialog and advances the index, so the dialog appears once. Otherwise, unless the index
     * is -1, it switches to guest use without advancing. At -1 (no signed-in email) it clears
     * accountSelected and advances to 0, so a later guest pick can show the dialog.
     */
    private void showInfoDialog() {
        if (infoDialogEnabled && dialogIndex == 0) {
            dialogBuilder = new AlertDialog.Builder(activity);
            InfoDialogBinding dialogView = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.d, null, false);
            dialogView.container.setBackgroundColor(backgroundColor);
            dialogView.message.setTextColor(foregroundColor);
            dialogView.setModel(getInstance());
            if (customThemeRes != -1) {
                TypedValue value = new TypedValue();
                activity.getTheme().resolveAttribute(R.attr.a, value, true);
                dialogView.positiveButton.setTextColor(value.data);
                dialogView.negativeButton.setTextColor(value.data);
            }
            dialogBuilder.setView(dialogView.getRoot());
            dialog = dialogBuilder.create();
            dialogBuilder.setPositiveButton(null, null);
            dialogBuilder.setNegativeButton(null, null);
            dialogBuilder.setNeutralButton(null, null);
            SupportUtils.setDialogCancelable(dialog, false);
            SupportUtils.showDialog(dialog);
        } else if (dialogIndex != -1) {
            accountSelected = false;
            // indexOf returns -1 if the guest entry is not in the list.
            selectedAccountIndex = accountList.indexOf(activity.getResources().getString(R.string.l));
            return;
        } else {
            accountSelected = false;
        }
        dialogIndex++;
    }

    /**
     * Stores the new colors on the shared instance and marks them as custom; applyTheme resolves
     * them as resource ids. The description is saved, the theme is reapplied, and the current
     * screen is rebuilt according to the type of the bound fragment.
     */
    void onThemeChanged(int fColor, int bgColor, int hintColor) {
        getInstance().backgroundColor = bgColor;
        getInstance().foregroundColor = fColor;
        getInstance().hintColor = hintColor;
        getInstance().useCustomColors = true;
        if (feedbackBinding != null)
            description = feedbackBinding.descriptionInput.getText().toString();
        if (activity != null) {
            if (getInstance().customThemeRes != -1)
                activity.setTheme(getInstance().customThemeRes);
            applyTheme();
            updateStatusBarColor();
            // Feedback is recreated as a new fragment. ReportBug and the details screen are
            // rebound in place with their stored bindings.
            if (fragment instanceof Feedback)
                showFeedback();
            else if (fragment instanceof ReportBug) {
                setTabVisibility(1);
                activity.binding.title.setText(activity.getResources().getString(R.string.o));
                bindReportBug(reportBinding, (ReportBug) fragment);
            } else {
                setTabVisibility(-1);
                if (showingLogs)
                    activity.binding.title.setText(activity.getResources().getString(R.string.p));
                else
                    activity.binding.title.setText(activity.getResources().getString(R.string.m));
                loadOtherDetails(otherBinding, (OtherDetails) fragment);
            }
        }

    }

    /**
     * Same flow as onThemeChanged, but the -1 colors and the cleared flag make applyTheme load the
     * built-in default colors.
     */
    void resetTheme() {
        getInstance().backgroundColor = -1;
        getInstance().foregroundColor = -1;
        getInstance().hintColor = -1;
        getInstance().useCustomColors = false;
        if (feedbackBinding != null)
            description = feedbackBinding.descriptionInput.getText().toString();
        if (activity != null) {
            if (getInstance().customThemeRes != -1)
                activity.setTheme(getInstance().customThemeRes);
            applyTheme();
            updateStatusBarColor();
            if (fragment instanceof Feedback)
                showFeedback();
            else if (fragment instanceof ReportBug) {
                setTabVisibility(1);
                activity.binding.title.setText(activity.getResources().getString(R.string.o));
                bindReportBug(reportBinding, (ReportBug) fragment);
            } else {
                setTabVisibility(-1);
                if (showingLogs)
                    activity.binding.title.setText(activity.getResources().getString(R.string.p));
                else
                    activity.binding.title.setText(activity.getResources().getString(R.string.m));
                loadOtherDetails(otherBinding, (OtherDetails) fragment);
            }
        }
    }

    /**
     * Resolves the screen colors, sets up the toolbar and binds the model to the activity layout.
     * It then reads the request extras and sets the title, tabs and mode from them.
     */
    private void applyTheme() {
        if (!useCustomColors) {
            backgroundColor = activity.getResources().getColor(R.color.d);
            foregroundColor = activity.getResources().getColor(R.color.a);
            hintColor = activity.getResources().getColor(R.color.b);
        } else {
            // Custom colors hold resource ids until they are resolved here
            try {
                // If one lookup throws, the fields after it keep their stored values.
                backgroundColor = activity.getResources().getColor(backgroundColor);
                foregroundColor = activity.getResources().getColor(foregroundColor);
                hintColor = activity.getResources().getColor(hintColor);
            } catch (Exception ignored) {
            }
        }
        activity.setSupportActionBar(activity.binding.toolbar);
        activity.binding.setModel(getInstance());
        // A custom theme tints the toolbar background, the title and the action icons from theme
        // attributes.
        if (customThemeRes != -1) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.b, value, true);
            activity.binding.toolbar.setBackgroundColor(value.data);
            TypedValue iconValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.d, iconValue, true);
            activity.binding.title.setTextColor(iconValue.data);
            activity.binding.attachIcon.setColorFilter(iconValue.data);
            activity.binding.doneIcon.setColorFilter(iconValue.data);
            activity.binding.sendIcon.setColorFilter(iconValue.data);
        }
        // source defaults to 0 and type to 1. Type 0 opens on the report screen with feedbackMode
        // off, and type 1 opens the feedback tab. Any other value leaves the tabs and title as
        // they were.
        sourceType = activity.getIntent().getIntExtra("source", 0);
        requestType = activity.getIntent().getIntExtra("type", 1);
        screenName = activity.getIntent().getStringExtra("screen");
        if (requestType == 0) {
            setTabVisibility(1);
            feedbackMode = false;
            activity.binding.title.setText(activity.getResources().getString(R.string.o));
        } else if (requestType == 1) {
            setTabVisibility(0);
            activity.binding.title.setText(activity.getResources().getString(R.string.n));
        }
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().s(true);
            activity.getSupportActionBar().t(true);
        }
        // The navigation icon is tinted only if the toolbar has one after the action bar is set
        // up.
        if (customThemeRes != -1) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.d, value, true);
            if (activity.binding.toolbar.getNavigationIcon() != null) {
                activity.binding.toolbar.getNavigationIcon().setColorFilter(value.data, PorterDuff.Mode.SRC_ATOP);
            }
        }
        Utils.applyActivitySettings(activity);
    }

    private void updateStatusBarColor() {
        // On API 19 and up, translucency is cleared. On API 21 and up, the window draws the system
        // bar background and takes the status bar color from the attribute resolved here.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.c, value, true);
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(value.data);
            }
        }
    }

    private void setupTouchView() {
        // Loads the saved editor bitmap into the touch view. Shake strokes are passed only when
        // drawingVisible is set and ShakeForFeedback has recorded some, and then the toggle is
        // shown. Otherwise an empty stroke list is passed and the toggle is hidden. Failures are
        // logged.
        try {
            if (drawingVisible && ShakeForFeedback.getShakeStrokes().size() > 0) {
                shakeStrokesVisible = true;
                reportBinding.touchView.setup(PrefWrapper.getBitmap(activity, "bitmap", "sff"), PrefWrapper.getBitmap(activity, "bitmap", "sff"), ShakeForFeedback.getShakeStrokes());
                reportBinding.shakeToggle.setVisibility(View.VISIBLE);
            } else {
                reportBinding.touchView.setup(PrefWrapper.getBitmap(activity, "bitmap", "sff"), PrefWrapper.getBitmap(activity, "bitmap", "sff"), new ArrayList<>());
                reportBinding.shakeToggle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Sets the toolbar actions for a screen. 0 (feedback) shows attach and send, 1 (report editor)
     * shows only done, and any other value hides all three. Case 1 returns early because the
     * shared line after the switch would hide done again.
     */
    void setTabVisibility(int current) {
        switch (current) {
            case 0:
                activity.binding.attachIcon.setVisibility(View.VISIBLE);
                activity.binding.sendIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                activity.binding.attachIcon.setVisibility(View.GONE);
                activity.binding.sendIcon.setVisibility(View.GONE);
                activity.binding.doneIcon.setVisibility(View.VISIBLE);
                return;
            default:
                activity.binding.attachIcon.setVisibility(View.GONE);
                activity.binding.sendIcon.setVisibility(View.GONE);
                break;
        }
        activity.binding.doneIcon.setVisibility(View.GONE);
    }

    /**
     * Binds the details screen. Device info uses adapter tab 2. Logs use tab 1 and come from
     * SupportUtils.getLogLines when there is no log file. With a file, ReadLogTask reads it on the
     * executor while a progress view shows, and later visits reuse the lines already in
     * otherItems.
     */
    void loadOtherDetails(OtherDetailsBinding binding, OtherDetails otherDetails) {
        fragment = otherDetails;
        otherBinding = binding;
        if (showingLogs) {
            if (SupportUtils.getLogFile() == null) {
                otherItems = SupportUtils.getLogLines();
                binding.detailsList.setLayoutManager(new LinearLayoutManager(activity));
                otherDetailsAdapter = new OtherDetailsAdapter();
                otherDetailsAdapter.setTab(1);
                binding.detailsList.setAdapter(otherDetailsAdapter);
                refreshOtherDetails();
            } else {
                // An empty list means no read has completed since reset(). ReadLogTask fills it
                // and sets up the adapter on the main thread.
                if (otherItems.size() == 0) {
                    binding.progress.setVisibility(View.VISIBLE);
                    pendingTask = executor.submit(createLoadFileTask(binding));
                } else {
                    binding.detailsList.setLayoutManager(new LinearLayoutManager(activity));
                    otherDetailsAdapter = new OtherDetailsAdapter();
                    otherDetailsAdapter.setTab(1);
                    binding.detailsList.setAdapter(otherDetailsAdapter);
                    refreshOtherDetails();
                }
            }
        } else {
            binding.detailsList.setLayoutManager(new LinearLayoutManager(activity));
            otherDetailsAdapter = new OtherDetailsAdapter();
            otherDetailsAdapter.setTab(2);
            binding.detailsList.setAdapter(otherDetailsAdapter);
            refreshOtherDetails();
        }
    }


    /**
     * Returns to the feedback form with attach and send visible and the keyboard shown. A new
     * Feedback fragment replaces the current one.
     */
    void showFeedback() {
        setTabVisibility(0);
        activity.binding.title.setText(activity.getResources().getString(R.string.n));
        feedbackMode = true;
        showKeyboard(activity.binding.getRoot());
        activity.feedbackFragment = new Feedback();
        activity.getSupportFragmentManager().beginTransaction()
                .l(R.id.R, activity.feedbackFragment)
                .g();
    }

    /**
     * Binds the drawing editor and computes the tool tints. Each step overrides the one before it:
     * built-in color resources, then theme attributes when customThemeRes is set, then explicit
     * color resources, then customOverlayAlpha.
     */
    void bindReportBug(ReportBugBinding binding, ReportBug reportBug) {
        fragment = reportBug;
        reportBinding = binding;
        binding.setModel(getInstance());
        setupTouchView();
        primaryColor = binding.getRoot().getResources().getColor(R.color.a);
        secondaryColor = binding.getRoot().getResources().getColor(R.color.d);
        if (customThemeRes != -1) {
            TypedValue value = new TypedValue();
            binding.getRoot().getContext().getTheme().resolveAttribute(R.attr.b, value, true);
            binding.toolsBar.setBackgroundColor(value.data);
            TypedValue iconValue = new TypedValue();
            binding.getRoot().getContext().getTheme().resolveAttribute(R.attr.d, iconValue, true);
            primaryColor = iconValue.data;
            // secondaryColor here is faded with the current overlayAlpha, before any
            // customOverlayAlpha is applied below.
            secondaryColor = Utils.colorWithAlpha(primaryColor, overlayAlpha);
        }
        if (customPrimaryColorRes != -1) {
            primaryColor = binding.getRoot().getContext().getResources().getColor(customPrimaryColorRes);
        }
        if (customSecondaryColorRes != -1) {
            secondaryColor = binding.getRoot().getContext().getResources().getColor(customSecondaryColorRes);
        }
        if (customOverlayAlpha != -1.0f) {
            overlayAlpha = customOverlayAlpha;
        }
        // The draw tool starts highlighted, matching updateTabColors(0).
        binding.drawIcon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        binding.attachIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
        binding.shakeIcon.setColorFilter(Utils.colorWithAlpha(secondaryColor, overlayAlpha), PorterDuff.Mode.MULTIPLY);
        binding.resetIcon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        binding.shakeToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        // Clearing attachmentLoading here lets another attachment click start a save task once the
        // editor is up.
        attachmentLoading = false;
    }

    /**
     * Binds the feedback form and restores its state: the description, the attachment list, the
     * account list, and the logs and device-info options.
     */
    void bindFeedback(FeedbackBinding binding, Feedback feedback) {
        fragment = feedback;
        feedbackBinding = binding;
        binding.descriptionInput.setText(description);
        feedbackBinding.attachmentList.setLayoutManager(new LinearLayoutManager(activity));
        attachmentAdapter = new AttachmentAdapter();
        feedbackBinding.descriptionInput.requestFocus();
        feedbackBinding.attachmentList.setAdapter(attachmentAdapter);
        feedbackBinding.deviceInfoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOtherDetails();
            }
        });
        feedbackBinding.logsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOtherDetailsForLogs();
            }
        });
        if (attachments.size() > 0) {
            feedbackBinding.attachmentsLayout.setVisibility(View.VISIBLE);
        } else {
            feedbackBinding.attachmentsLayout.setVisibility(View.GONE);
        }
        UInfo info = UInfoProcessor.getUserInfo();
        // Built only while empty, so once per reset(). The signed-in email comes first if it is a
        // valid address; otherwise dialogIndex becomes -1. The guest entry follows if allowed, and
        // the chooser entry goes last. With both, the list is [email, guest, chooser];
        // onAccountResult relies on the chooser being last.
        if (accountList.size() == 0) {
            if (info != null && Patterns.EMAIL_ADDRESS.matcher(info.getEmail()).matches()) {
                accountList.add(info.getEmail());
            } else {
                dialogIndex = -1;
            }
            if (showGuestOption) {
                accountList.add(activity.getResources().getString(R.string.l));
            }
            accountList.add(activity.getResources().getString(R.string.k));
        }
        // The logs row is hidden when the text captured at reset() is blank and no log file is
        // set. Otherwise the box is checked.
        if (logText.trim().length() <= 0 && SupportUtils.getLogFile() == null) {
            feedbackBinding.logsDivider.setVisibility(View.GONE);
            feedbackBinding.logsLayout.setVisibility(View.GONE);
            feedbackBinding.logsLink.setVisibility(View.GONE);
        } else {
            feedbackBinding.logsCheck.setChecked(true);
        }
        // The device-info controls are hidden when there are no rows to send.
        if (reportItems.size() > 0) {
            feedbackBinding.deviceInfoCheck.setChecked(true);
        } else {
            feedbackBinding.deviceInfoLayout.setVisibility(View.GONE);
            feedbackBinding.deviceInfoLink.setVisibility(View.GONE);
            feedbackBinding.deviceInfoDivider.setVisibility(View.GONE);
        }
        // Without user info, the form starts as a guest send.
        if (info == null) {
            accountSelected = false;
        }
        // These restore the saved choices and override the setChecked(true) calls above. The
        // listeners that record later changes are attached afterwards.
        feedbackBinding.logsCheck.setChecked(includeLogs);
        feedbackBinding.deviceInfoCheck.setChecked(includeDeviceInfo);
        feedbackBinding.logsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                includeLogs = checked;
            }
        });
        feedbackBinding.deviceInfoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                includeDeviceInfo = checked;
            }
        });
        feedbackBinding.attachmentCount.setText(String.format(activity.getString(R.string.j), attachments.size()));
        feedbackBinding.inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(activity.binding.getRoot());
            }
        });
        setupViews();
    }

    void setupViews() {
        // Applies the current colors to the feedback form and rebuilds the spinner adapter so each
        // row uses them. The saved selection is restored last.
        feedbackBinding.rootLayout.setBackgroundColor(backgroundColor);
        feedbackBinding.descriptionInput.setTextColor(foregroundColor);
        feedbackBinding.inputDivider.setBackgroundColor(foregroundColor);
        feedbackBinding.descriptionInput.setTextColor(foregroundColor);
        feedbackBinding.descriptionInput.setHintTextColor(hintColor);
        feedbackBinding.deviceInfoDivider.setBackgroundColor(foregroundColor);
        feedbackBinding.logsDivider.setBackgroundColor(foregroundColor);
        feedbackBinding.accountLabel.setTextColor(foregroundColor);
        feedbackBinding.sendInfoLabel.setTextColor(foregroundColor);
        feedbackBinding.attachmentCount.setTextColor(foregroundColor);
        feedbackBinding.accountSpinner.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
        accountAdapter =
                new ArrayAdapter<String>(feedbackBinding.getRoot().getContext(), R.layout.t, accountList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view.findViewById(R.id.s)).setTextColor(foregroundColor);
                        view.findViewById(R.id.s).setBackgroundColor(backgroundColor);
                        return view;
                    }
                };
        feedbackBinding.accountSpinner.setOnItemSelectedListener(this);
        feedbackBinding.accountSpinner.setAdapter(accountAdapter);
        feedbackBinding.accountSpinner.setSelection(selectedAccountIndex);
        attachmentAdapter.g();
    }

    public void onAttachClick(View view) {
        // Editor tool switches swallow exceptions, for example when no report binding has been
        // bound yet.
        try {
            updateTabColors(1);
            reportBinding.touchView.useAttachTool();
        } catch (Exception ignored) {
        }
    }

    public void onShakeClick(View view) {
        try {
            updateTabColors(2);
            reportBinding.touchView.useShakeTool();
        } catch (Exception ignored) {
        }
    }

    public void onToggleDrawingClick(View view) {
        try {
            updateTabColors(0);
            reportBinding.touchView.useDrawTool();
        } catch (Exception ignored) {
        }
    }

    /**
     * Confirms a real account. The spinner goes back to selectedAccountIndex and the dialog
     * closes.
     */
    public void onSelectAccountClick(View view) {
        accountSelected = true;
        feedbackBinding.accountSpinner.setSelection(selectedAccountIndex);
        SupportUtils.dismissDialog(dialog);
    }

    void closeDialog() {
        // Clears the references only when a dialog is showing, so a hidden dialog stays
        // referenced.
        if (dialog != null && dialog.isShowing()) {
            SupportUtils.dismissDialog(dialog);
            dialog = null;
            dialogBuilder = null;
        }
    }

    /**
     * Switches to guest use. selectedAccountIndex becomes -1 if there is no guest entry.
     */
    public void onUseGuestClick(View view) {
        accountSelected = false;
        SupportUtils.dismissDialog(dialog);
        selectedAccountIndex = accountList.indexOf(activity.getResources().getString(R.string.l));
    }

    public Drawable getBackIcon() {
        return activity.getResources().getDrawable(R.drawable.a);
    }

    ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public Drawable getSendIcon() {
        return activity.getResources().getDrawable(R.drawable.c);
    }

    public Drawable getAttachIcon() {
        return activity.getResources().getDrawable(R.drawable.b);
    }

    ArrayList<String> getReportItems() {
        return reportItems;
    }

    ArrayList<String> getOtherItems() {
        return otherItems;
    }

    public Drawable getShakeIcon() {
        // The icon depends on shakeStrokesVisible. onToggleShakeClick notifies a property change
        // after flipping that flag.
        if (shakeStrokesVisible)
            return activity.getResources().getDrawable(R.drawable.e);
        else
            return activity.getResources().getDrawable(R.drawable.d);
    }

    public Drawable getDoneIcon() {
        return activity.getResources().getDrawable(R.drawable.f);
    }

    /**
     * Handles the account chooser result. -1 is Activity.RESULT_OK: the account name arrives in
     * the "authAccount" extra and is selected, after being added if it is new. 0 is
     * RESULT_CANCELED: the previous selection is restored.
     */
    void onAccountResult(int resultCode, Intent data) {
        if (resultCode == -1) {
            Utils.log(data.getStringExtra("authAccount"));
            String account = data.getStringExtra("authAccount");
            if (accountList.contains(account)) {
                feedbackBinding.accountSpinner.setSelection(accountList.indexOf(account));
            } else {
                // Insert before the last entry, which opens the account chooser
                accountList.add(accountList.size() - 1, account);
                // For example, [email, guest, chooser] becomes [email, guest, new, chooser]. The
                // adapter is notified before the new position is looked up.
                accountAdapter.notifyDataSetChanged();
                int position = accountAdapter.getPosition(account);
                feedbackBinding.accountSpinner.setSelection(position);
                selectedAccountIndex = accountList.indexOf(account);
            }
            accountSelected = true;
        } else if (resultCode == 0) {
            // With no guest option and only the chooser entry in the list, there is nothing to
            // fall back on, so the activity is closed.
            if (!showGuestOption && accountList.size() == 1) {
                activity.finish();
                return;
            }
            feedbackBinding.accountSpinner.setSelection(selectedAccountIndex);
        }
    }

    void onAttachmentResult(Intent data) {
        // Adds picked images up to five. A single pick arrives as getData, several as ClipData.
        // With three attached and four picked, the loop adds until the size reaches 5. A rejected
        // or duplicate pick adds nothing, so the next one is tried. With five already held, a
        // toast is shown instead.
        if (attachments.size() < 5) {
            if (data.getClipData() == null) {
                addAttachment(data.getData());
            } else {
                for (int i = 0; i < data.getClipData().getItemCount() && attachments.size() < 5; i++) {
                    addAttachment(data.getClipData().getItemAt(i).getUri());
                }
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.i), Toast.LENGTH_SHORT).show();
        }
        showKeyboard(activity.binding.getRoot());
    }

    void setActivity(SupportActivity activity) {
        // Must come before any screen binding, because applyTheme reads this activity's resources,
        // theme and intent.
        this.activity = activity;
        applyTheme();
    }

    Boolean isFeedbackMode() {
        return feedbackMode;
    }

    public void onAddAttachmentClick(View view) {
        // Opens a chooser for local images with request code 1, allowing multiple picks on API 18
        // and up. supportStatus is told first.
        if (getInstance().supportStatus != null) {
            getInstance().supportStatus.beforeActivityLaunch();
        }
        Intent intent = new Intent("android.intent.action.GET_CONTENT")
                .putExtra("android.intent.extra.LOCAL_ONLY", true).setType("image/*");
        if (Build.VERSION.SDK_INT >= 18) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    public void onResetClick(View view) {
        // Resets the shake strokes on the canvas. It uses the recorded strokes when drawingVisible
        // is set and some exist, shown or hidden per shakeStrokesVisible. Otherwise it uses an
        // empty list.
        try {
            if (drawingVisible && ShakeForFeedback.getShakeStrokes().size() > 0) {
                reportBinding.touchView.setShakeStrokes(ShakeForFeedback.getShakeStrokes());
                if (shakeStrokesVisible) {
                    reportBinding.touchView.invalidate();
                } else {
                    reportBinding.touchView.hideShakeStrokes();
                }
            } else {
                reportBinding.touchView.setShakeStrokes(new ArrayList<>());
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public void onToggleShakeClick(View view) {
        if (shakeStrokesVisible) {
            shakeStrokesVisible = false;
            reportBinding.touchView.hideShakeStrokes();
        } else {
            shakeStrokesVisible = true;
            reportBinding.touchView.showShakeStrokes();
        }
        // Bound views are told a property changed so they refresh after the flag flips.
        notifyPropertyChanged(BR.k);
    }

    public void onScribbleButtonClick(View view) {
        // Shows a non-cancelable loading dialog, then runs saveScribble 700 ms later on the thread
        // that created the Handler, here the one delivering the click.
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(getInstance().attachLayoutRes != -1 ? getInstance().attachLayoutRes : R.layout.l, null);
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialogBuilder.setPositiveButton(null, null);
        dialogBuilder.setNegativeButton(null, null);
        dialogBuilder.setNeutralButton(null, null);
        SupportUtils.setDialogCancelable(dialog, false);
        SupportUtils.showDialog(dialog);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveScribble();
            }
        }, 700);
    }

    public void onSubmitClick(View view) {
        // Dismisses the confirm dialog and submits again. dialogShownCount is now above 0, so
        // submit goes on past the preview step.
        SupportUtils.dismissDialog(dialog);
        submit(view);
    }

    void reset() {
        // Starts a new session with empty lists and first positions. Logs and device info are
        // included, a real account is assumed, the alpha defaults to 0.6, and a fresh executor is
        // created. Device-info rows and log text are captured from SupportUtils at this point.
        dialogIndex = 0;
        dialogShownCount = 0;
        drawingVisible = true;
        submitting = false;
        showingLogs = false;
        lastScribbleName = "";
        attachments = new ArrayList<>();
        accountList = new ArrayList<>();
        selectedAccountIndex = 0;
        accountAdapter = null;
        reportItems = SupportUtils.getDeviceInfoItems();
        logText = SupportUtils.getLogs();
        description = "";
        feedbackMode = true;
        accountSelected = true;
        includeLogs = true;
        includeDeviceInfo = true;
        attachmentLoading = false;
        overlayAlpha = 0.6f;
        removingAttachment = false;
        executor = Executors.newSingleThreadExecutor();
        pendingTask = null;
        dialog = null;
        dialogBuilder = null;
        otherItems = new ArrayList<>();
    }

    private void saveScribble() {
        // Captures the edited image from the touch view's drawing cache and stores it under the
        // editor keys. It then writes the image to a file for the attachment named
        // lastScribbleName, or as a new "Scribble" attachment, returns to the feedback form and
        // closes the loading dialog.
        reportBinding.touchView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = reportBinding.touchView.getDrawingCache();
        TouchView touchView = reportBinding.touchView;
        // The cast binds before the division, so offsetX 120.7 gives x = 120 / 2 = 60. The crop is
        // imageWidth by imageHeight from that point.
        Bitmap bitmap = Bitmap.createBitmap(drawingCache, (int) touchView.offsetX / 2, (int) touchView.offsetY / 2,
                touchView.imageWidth, touchView.imageHeight);
        if (reportBinding.touchView != null && reportBinding.touchView.getDrawingCache() != null) {
            PrefWrapper.init(activity);
            PrefWrapper.saveBitmap(bitmap, activity, "bitmap", "sff");
        }
        if (reportBinding.touchView != null) {
            reportBinding.touchView.setDrawingCacheEnabled(false);
        }
        // Every attachment whose name equals lastScribbleName is rewritten from the stored bitmap
        // and gets a file URI.
        for (Attachment attachment : attachments) {
            if (attachment.name.equals(lastScribbleName)) {
                attachment.path = SupportUtils.saveBitmap(activity, attachment.name, PrefWrapper.getBitmap(activity, "bitmap", "sff"));
                attachment.uri = Uri.fromFile(new File(attachment.path)).toString();
                attachment.setBitmap(PrefWrapper.getBitmap(activity, "bitmap", "sff"));
                showFeedback();
            }
        }
        // An empty name means the scribble was not started from an existing attachment
        if (lastScribbleName.equals("")) {
            Attachment attachment = new Attachment();
            attachment.setName("Scribble");
            attachment.path = SupportUtils.saveBitmap(activity, attachment.name, PrefWrapper.getBitmap(activity, "bitmap", "sff"));
            String uri = attachment.uri = Uri.fromFile(new File(attachment.path)).toString();
            attachment.setSize(SupportUtils.getFileSize(activity, Uri.parse(uri)));
            attachment.setBitmap(PrefWrapper.getBitmap(activity, "bitmap", "sff"));
            attachments.add(attachment);
            showFeedback();
        }
        SupportUtils.dismissDialog(dialog);
    }

    /**
     * Order matters. First, no attachments and invalid text shakes the input and stops. Next, an
     * anonymous send shows the confirm dialog once. Then the submitting flag blocks repeats; it is
     * cleared by reset() and when the ticket fails the final check.
     */
    public void submit(View view) {
        try {
            // The text is trimmed. With no attachments, it must pass the "report" validator.
            final String text = feedbackBinding.descriptionInput.getText().toString().trim();
            if (attachments.size() == 0 && !Validator.INSTANCE.isValid("report", text)) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.a);
                feedbackBinding.descriptionInput.startAnimation(animation);
                return;
            }
            if (confirmDialogEnabled && dialogShownCount == 0 && !accountSelected) {
                showPreviewDialog();
                return;
            }
            if (submitting) {
                return;
            }
            hideKeyboard(view);
            submitting = true;
            dialogBuilder = new AlertDialog.Builder(activity);
            View dialogView = LayoutInflater.from(activity).inflate(getInstance().submitLayoutRes != -1 ? getInstance().submitLayoutRes : R.layout.k, null);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialogBuilder.setPositiveButton(null, null);
            dialogBuilder.setNegativeButton(null, null);
            dialogBuilder.setNeutralButton(null, null);
            SupportUtils.setDialogCancelable(dialog, false);
            SupportUtils.showDialog(dialog);
            // The ticket is built 500 ms later on the Handler's thread, after the progress dialog
            // is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.log("Start of ticket processing");
                    List<Bitmap> bitmaps = new ArrayList<>();
                    List<String> paths = new ArrayList<>();
                    HashMap<Bitmap, String> bitmapPaths = new HashMap<>();
                    int failed = 0;
                    // Each attachment is reloaded from its URI. One that throws or fails
                    // isValidBitmap counts as failed and is left out. With 3 attachments and 1
                    // failure, the ticket's count is 2.
                    for (Attachment attachment : attachments) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(),
                                    Uri.parse(attachment.uri));
                            if (Validator.INSTANCE.isValidBitmap(bitmap)) {
                                bitmaps.add(bitmap);
                                paths.add(attachment.path);
                                // bitmapPaths maps each kept bitmap to its file path for the
                                // ticket.
                                bitmapPaths.put(bitmap, attachment.path);
                                continue;
                            }
                        } catch (Throwable ignored) {
                        }
                        failed++;
                    }
                    UInfo info = UInfoProcessor.getUserInfo();
                    Ticket ticket = new Ticket();
                    ticket.setDescription(text);
                    ticket.setAttachmentCount(attachments.size() - failed);
                    ticket.setBitmaps(bitmaps);
                    ticket.setPaths(paths);
                    ticket.setSource(sourceType);
                    ticket.setType(requestType);
                    ticket.setAppVersion(String.valueOf(BasicInfo.getAppVersion()));
                    ticket.setTimestamp(String.valueOf(Utils.getTimestamp()));
                    ticket.setScreen(screenName);
                    ticket.setIncludeLogs(feedbackBinding.logsCheck.isChecked());
                    ticket.setIncludeDeviceInfo(feedbackBinding.deviceInfoCheck.isChecked());
                    ticket.setAnonymous(String.valueOf(!accountSelected.booleanValue()));
                    ticket.setDeviceId(String.valueOf(BasicInfo.getDeviceInfo().getId()));
                    // A signed-in user whose email is the selected spinner text gets the real user
                    // id. Any other choice is sent with user id "-1", plus the selected text as
                    // email when it passes the "guestmam" check.
                    if (info != null && info.getEmail().equals(feedbackBinding.accountSpinner.getSelectedItem().toString())) {
                        ticket.setUserId(BasicInfo.getUserId());
                    } else {
                        if (Validator.INSTANCE.isValid("guestmam", feedbackBinding.accountSpinner.getSelectedItem().toString())) {
                            ticket.setEmail(feedbackBinding.accountSpinner.getSelectedItem().toString());
                        }
                        ticket.setUserId("-1");
                    }
                    // When a log file exists and no logs are cached, the file is read here and
                    // cached with setLogs, so the check below sees it. Read errors keep whatever
                    // was read.
                    if (SupportUtils.getLogFile() != null && SupportUtils.getLogs().isEmpty() && ticket.isIncludeLogs()) {
                        StringBuilder logBuilder = new StringBuilder();
                        try {
                            FileReader reader = new FileReader(SupportUtils.getLogFile());
                            int read;
                            while ((read = reader.read()) != -1) {
                                logBuilder.append((char) read);
                            }
                        } catch (Exception ignored) {
                        }
                        SupportUtils.setLogs(logBuilder.toString());
                    }
                    if (ticket.isIncludeLogs() && Validator.INSTANCE.isValid("logfile.txt", SupportUtils.getLogs())) {
                        ticket.setLogs(SupportUtils.getLogs());
                    }
                    // Device info is sent with the "HEADER:" markers removed, and only if the
                    // stripped text passes validation.
                    if (ticket.isIncludeDeviceInfo() && Validator.INSTANCE.isValid("dyninfo.txt", SupportUtils.getDeviceInfoText().replace("HEADER:", ""))) {
                        ticket.setDeviceInfo(SupportUtils.getDeviceInfoText().replace("HEADER:", ""));
                    }
                    ticket.setBitmapPaths(bitmapPaths);
                    // A ticket that fails the final check closes the dialog and clears submitting,
                    // so the user can try again.
                    if (!Validator.INSTANCE.isValid("feedinfo", ticket.toString())) {
                        SupportUtils.dismissDialog(dialog);
                        submitting = false;
                        return;
                    }
                    SendTicketThread thread = new SendTicketThread();
                    thread.setContext(activity);
                    thread.setTicket(ticket);
                    thread.setListener(null);
                    thread.setStatus(supportStatus);
                    thread.setDeviceInfo(BasicInfo.getDeviceInfo());
                    // User info goes to the sending thread only for an identified user.
                    if (!ticket.getUserId().equals("-1")) {
                        thread.setUserInfo(info);
                    }
                    thread.setResend(false);
                    Utils.log("End of ticket processing");
                    thread.start();
                }
            }, 500);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * The holder class is initialized on first use, so the shared instance is created at the first
     * getInstance call.
     */
    public static SupportModel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final SupportModel INSTANCE = new SupportModel();
    }

    /**
     * Receives DownloadImageTask results. bindAttachment ignores a null bitmap.
     */
    interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Decodes the first URI on a background thread. As AsyncTask does, onPostExecute passes the
     * result to the listener on the main thread.
     */
    private static class DownloadImageTask extends AsyncTask<Uri, Void, Bitmap> {

        BitmapListener listener;

        DownloadImageTask(BitmapListener listener) {
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            return SupportUtils.decodeBitmap(Utils.getContext(), uris[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            listener.onBitmapLoaded(result);
        }
    }
}
