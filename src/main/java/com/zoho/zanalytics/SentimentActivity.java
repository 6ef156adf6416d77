/*
 * Hosts the shake-for-feedback screen: a toolbar from NavbarBinding above one frame whose fragment
 * is swapped between Feedback, ReportBug and OtherDetailsFragment. onCreate reads the "type" extra
 * to pick the first fragment. The show methods replace the fragment, set the toolbar icons through
 * setViewState, and carry the typed feedback text in draftText so showFeedback can restore it. The
 * attachments list is shared: image picks from onActivityResult (capped at five) and saved
 * scribbles from saveScribble both land in it. Most other public methods and getters delegate to
 * the current ReportBug fragment, so they need reportBugFragment to be set first.
 */
package com.zoho.zanalytics;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zoho.zanalytics.databinding.NavbarBinding;
import com.zoho.zanalytics.databinding.ReportBugBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SentimentActivity extends AppCompatActivity
{
    /**
     * Field initializers run when the activity object is built. So headers and appInfo take
     * whatever Utils holds at that moment, which is after SentimentDialogModel has called
     * setLogLines and setAttachmentName and started this activity.
     */
    List<String> headers = Utils.getUserLogs();
    /**
     * Created fresh in onCreate, so attachments live only as long as this activity instance.
     * onActivityResult checks its size against the limit of five, and saveScribble updates or
     * appends entries.
     */
    List<Attachment> attachments;
    ReportBug reportBugFragment;
    Feedback feedbackFragment;
    OtherDetailsFragment otherDetailsFragment;
    String appInfo = Utils.getAttachmentName();
    /**
     * Holds the Feedback text saved when leaving the Feedback fragment, handed back as its
     * "content" argument in showFeedback. It starts empty, so showFeedback before any switch
     * passes an empty string.
     */
    String draftText = "";
    FrameLayout frameLayout;
    Toolbar toolbar;
    int counter = 0;
    /**
     * Inflated from sentiment_layout in onCreate and cast to NavbarBinding wherever the toolbar
     * views are touched.
     */
    ViewDataBinding binding;
    /**
     * backEnabled decides whether back from the ReportBug fragment returns to Feedback. onCreate
     * clears it when the activity opens straight on ReportBug, and onBackPressed and showFeedback
     * set it back to true.
     */
    Boolean backEnabled = true, hasAccount = true, pendingAction = true, ready = true;
    /**
     * source and type are overwritten from intent extras in onCreate.
     */
    int source = 0;
    int type = 0;
    Boolean pendingReport = false;

    /**
     * Hides the keyboard using the window token of the given view; a null view is ignored.
     */
    private void hideSoftKeyboard(View view)
    {

        if(view != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) Utils.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    /**
     * Switches to the ReportBug fragment for the named screenshot file, passed as "file_name" with
     * "mask" false. It reads the current text from feedbackFragment first, so it must only run
     * once a Feedback fragment has been created.
     */
    public void showReportBug(String bitmap) {
        setViewState(1);
        ((NavbarBinding)binding).titleText.setText(getResources().getString(R.string.zanalytics_feedback_navbar_title_reportbug));
        hideSoftKeyboard(getWindow().getDecorView().getRootView());
        draftText = feedbackFragment.descriptionInput.getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString("file_name", bitmap);
        bundle.putBoolean("mask",false);
        reportBugFragment = ReportBug.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, reportBugFragment).commit();
    }

    /**
     * Chooses toolbar icons: 0 shows both feedback icons, 1 shows only the report-bug icon, and
     * any other value, such as the -1 used by the detail screens, hides all three.
     */
    void setViewState(int state)
    {
        if(state == 0)
        {
            ((NavbarBinding)binding).feedbackPrimaryIcon.setVisibility(View.VISIBLE);
            ((NavbarBinding)binding).feedbackSecondaryIcon.setVisibility(View.VISIBLE);
            ((NavbarBinding)binding).reportBugIcon.setVisibility(View.GONE);
        }
        else if(state == 1)
        {
            ((NavbarBinding)binding).feedbackPrimaryIcon.setVisibility(View.GONE);
            ((NavbarBinding)binding).feedbackSecondaryIcon.setVisibility(View.GONE);
            ((NavbarBinding)binding).reportBugIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            ((NavbarBinding)binding).feedbackPrimaryIcon.setVisibility(View.GONE);
            ((NavbarBinding)binding).feedbackSecondaryIcon.setVisibility(View.GONE);
            ((NavbarBinding)binding).reportBugIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the toolbar up arrow through onBackPressed so it follows the same fragment rules as
     * the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Replaces the frame with a new Feedback fragment seeded with draftText, re-enables back and
     * asks for the keyboard on the root view.
     */
    public void showFeedback() {
        backEnabled = true;
        showSoftKeyboard(getWindow().getDecorView().getRootView());
        Bundle bundle = new Bundle();
        bundle.putString("content", draftText);
        feedbackFragment = Feedback.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, feedbackFragment).commit();
    }

    /**
     * Shows OtherDetailsFragment with empty arguments after saving the draft text, which needs
     * feedbackFragment to exist.
     */
    public void showDiagnosticInfo()
    {
        setViewState(-1);
        ((NavbarBinding)binding).titleText.setText(getResources().getString(R.string.zanalytics_feedback_navbar_title_diagnosticinfo));
        hideSoftKeyboard(getWindow().getDecorView().getRootView());
        draftText = feedbackFragment.descriptionInput.getText().toString();
        Bundle bundle = new Bundle();
        otherDetailsFragment = OtherDetailsFragment.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, otherDetailsFragment).commit();
    }

    public void showSystemLogs()
    {
        setViewState(-1);
        ((NavbarBinding)binding).titleText.setText(getResources().getString(R.string.zanalytics_feedback_navbar_title_systemlogs));
        hideSoftKeyboard(getWindow().getDecorView().getRootView());
        draftText = feedbackFragment.descriptionInput.getText().toString();
        Bundle bundle = new Bundle();
        // This flag and the title are all that differ from showDiagnosticInfo.
        bundle.putBoolean("is_trace", true);
        otherDetailsFragment = OtherDetailsFragment.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, otherDetailsFragment).commit();
    }

    /**
     * Delegates to the ReportBug fragment's undoTouch.
     */
    public void sendReportBug()
    {
        reportBugFragment.undoTouch();
    }

    /**
     * Delegates to the ReportBug fragment's redoTouch.
     */
    public void attachReportBugFile()
    {
        reportBugFragment.redoTouch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 101 opens an image chooser using GET_CONTENT, allowing multiple selection on API 18
        // and above, and asks for the picks back under request code 1.
        if(requestCode == 101)
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
        }

        // Code 1 with data adds picked images through the Feedback fragment. If the list already
        // holds five, nothing is added and a toast shows instead.
        if(requestCode == 1 && data != null)
        {
            if(attachments.size() < 5) {
                // A single pick arrives through getData with no ClipData; multiple picks arrive as
                // ClipData items.
                if(data.getClipData() == null)
                {
                    feedbackFragment.addAttachment(data.getData());
                }
                else
                {
                    // The size check is repeated before each clip item, so items are skipped once
                    // attachments reaches five.
                    for (int i = 0; i < data.getClipData().getItemCount() && attachments.size() < 5; i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        feedbackFragment.addAttachment(uri);
                    }
                }
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.zanalytics_attachment_limit_exceeded), Toast.LENGTH_SHORT).show();
            }
            // Reopens the keyboard whether or not the limit was hit.
            showSoftKeyboard(getWindow().getDecorView().getRootView());
        }

        // Code 23 is the account choice. OK stores the chosen account name as the Feedback
        // fragment's userEmail and shows it. CANCELED unchecks the account switch, shows the
        // anonymous label and clears hasAccount. Any other result code changes nothing.
        if(requestCode == 23)
        {
            if(resultCode == RESULT_OK) {
                Utils.logDebug(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                feedbackFragment.userEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                feedbackFragment.binding.accountText.setText(feedbackFragment.userEmail);
                hasAccount = true;
            }
            else if(resultCode == RESULT_CANCELED)
            {
                feedbackFragment.binding.accountSwitch.setChecked(false);
                feedbackFragment.binding.accountText.setText(getResources().getString(R.string.zanalytics_feedback_label_title_anonymous));
                hasAccount = false;
            }
        }
    }

    /**
     * Back from OtherDetailsFragment always returns to Feedback, and back from ReportBug returns
     * only if backEnabled. Otherwise default handling runs; the transactions here never use the
     * back stack, so that closes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sentiment_frame);
        if((fragment instanceof OtherDetailsFragment) || ((fragment instanceof ReportBug) && backEnabled))
        {
            showFeedback();
        }
        else {
            super.onBackPressed();
        }

        // Reset after every back press, whichever branch ran.
        backEnabled = true;
    }

    /**
     * Closes the screen on any configuration change delivered to this callback, rather than
     * rebuilding it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        finish();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A custom theme is applied before super.onCreate and before any view is inflated, so the
        // layout picks it up.
        if (ShakeForFeedbackEngine.themeId != -1)
        {
            setTheme(ShakeForFeedbackEngine.themeId);
        }

        // Resets the shared sending flag on SentimentModel for each new screen.
        SentimentModel.sending = false;
        super.onCreate(savedInstanceState);

        attachments = new ArrayList<>();
        binding = DataBindingUtil.setContentView(this, R.layout.sentiment_layout);
        setContentView(binding.getRoot());
        frameLayout = ((NavbarBinding)binding).sentimentFrame;
        toolbar = ((NavbarBinding)binding).toolbar;
        setSupportActionBar(toolbar);
        ((NavbarBinding)binding).setModel(new SentimentModel());

        // With a custom theme, the toolbar takes colorPrimary, while the title and the three icons
        // take toolsColor. One TypedValue is reused, so each color is resolved just before it is
        // applied.
        if (ShakeForFeedbackEngine.themeId != -1)
        {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            toolbar.setBackgroundColor(tv.data);
            getTheme().resolveAttribute(R.attr.toolsColor, tv, true);
            ((NavbarBinding)binding).titleText.setTextColor(tv.data);
            ((NavbarBinding)binding).feedbackPrimaryIcon.setColorFilter(tv.data);
            ((NavbarBinding)binding).reportBugIcon.setColorFilter(tv.data);
            ((NavbarBinding)binding).feedbackSecondaryIcon.setColorFilter(tv.data);
        }

        Intent intent = getIntent();
        // Missing extras default to source 0 and type 1, so a launch without "type" opens the
        // Feedback screen.
        source = intent.getIntExtra("source", 0);
        type = intent.getIntExtra("type", 1);

        // Type 0 opens ReportBug with no arguments and turns off back-to-Feedback; type 1 opens
        // Feedback; any other type leaves the frame empty.
        switch (type)
        {
            case 0:
                setViewState(1);
                backEnabled = false;
                ((NavbarBinding)binding).titleText.setText(getResources().getString(R.string.zanalytics_feedback_navbar_title_reportbug));
                reportBugFragment = ReportBug.newInstance(new Bundle());
                getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, reportBugFragment).commit();
                break;

            case 1:
                setViewState(0);
                ((NavbarBinding)binding).titleText.setText(getResources().getString(R.string.zanalytics_feedback_navbar_title_feedback));
                feedbackFragment = Feedback.newInstance(new Bundle());
                getSupportFragmentManager().beginTransaction().replace(R.id.sentiment_frame, feedbackFragment).commit();
                break;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs after setDisplayHomeAsUpEnabled, which is what gives the toolbar a navigation icon
        // to tint.
        if (ShakeForFeedbackEngine.themeId != -1)
        {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.toolsColor, tv, true);
            toolbar.getNavigationIcon().setColorFilter(tv.data, PorterDuff.Mode.SRC_ATOP);
        }

        // Applies the engine's language to the default Locale and to the base context resources;
        // this comes after the title and fragment have already been set.
        if(ShakeForFeedbackEngine.language != null)
        {
            String languageToLoad = ShakeForFeedbackEngine.language;
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }


    /**
     * For request 101, any denied permission closes the activity, but only when a ReportBug
     * fragment has been created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == 101)
        {
            for(int i = 0; i < permissions.length; i++)
            {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    if(reportBugFragment != null)
                    {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * After the fragment saves its screenshot, the bitmap stored under "bitmap"/"sff" is written
     * to a file for each attachment whose name equals the fragment's file name, replacing its
     * path, URL and thumbnail and returning to Feedback. An empty file name instead appends a new
     * "Scribble" attachment with its size.
     */
    public void saveScribble()
    {
        reportBugFragment.saveScreenshot();
        for(Attachment attachment : attachments)
        {
            if(attachment.name.equals(reportBugFragment.getFileName()))
            {
                attachment.filePath = Utils.saveBitmap(Utils.getContext(), attachment.name, PrefWrapper.loadBitmap(this, "bitmap", "sff"));
                attachment.url = Uri.fromFile(new File(attachment.filePath)).toString();
                attachment.setThumbnail(PrefWrapper.loadBitmap(this, "bitmap", "sff"));
                showFeedback();
            }
        }

        if (reportBugFragment.getFileName().equals(""))
        {
            Attachment attachment = new Attachment();
            attachment.setName("Scribble");
            attachment.filePath = Utils.saveBitmap(Utils.getContext(), attachment.name, PrefWrapper.loadBitmap(this, "bitmap", "sff"));
            attachment.url = Uri.fromFile(new File(attachment.filePath)).toString();
            attachment.setSize(Utils.getFileSize(this, Uri.parse(attachment.url)));
            attachment.setThumbnail(PrefWrapper.loadBitmap(this, "bitmap", "sff"));
            attachments.add(attachment);
            showFeedback();
        }

        // Runs on both paths and needs ShakeForFeedbackEngine.loaderDialog to be non-null.
        ShakeForFeedbackEngine.loaderDialog.dismiss();
    }

    /**
     * Delegates to the ReportBug fragment's clearTouch.
     */
    public void showScribble()
    {
        reportBugFragment.clearTouch();
    }

    /**
     * Delegates to the ReportBug fragment's refreshRects.
     */
    public void showAttachmentPicker()
    {
        reportBugFragment.refreshRects();
    }

    /**
     * Delegates to the ReportBug fragment's startTouchView.
     */
    public void removeAttachment()
    {
        reportBugFragment.startTouchView();
    }

    /**
     * Unlike hideSoftKeyboard, there is no null check here. The view is focused first because
     * showSoftInput works on the view that has focus.
     */
    public void showSoftKeyboard(View view)
    {
        InputMethodManager  inputMethodManager = (InputMethodManager) Utils.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Delegates to the ReportBug fragment's stopTouchView.
     */
    public void onReportBugSubmitted()
    {
        reportBugFragment.stopTouchView();
    }

    /**
     * These getters read fields straight from the current fragments, so each needs its fragment to
     * have been created.
     */
    ReportBugBinding getReportBugBinding()
    {
        return reportBugFragment.binding;
    }

    /**
     * Returns the ReportBug fragment's foregroundColor.
     */
    int getReportBugFlag()
    {
        return reportBugFragment.foregroundColor;
    }

    /**
     * Returns the ReportBug fragment's backgroundColor.
     */
    int getReportBugCount()
    {
        return reportBugFragment.backgroundColor;
    }

    /**
     * Returns the ReportBug fragment's tintFactor.
     */
    float getReportBugScale()
    {
        return reportBugFragment.tintFactor;
    }

    ViewDataBinding getFeedbackBinding()
    {
        return feedbackFragment.binding;
    }
}
