/*
 * Hosts the support screens. On first creation it places a Feedback or ReportBug fragment, chosen
 * by the "type" extra, in one container and registers itself with the SupportModel singleton,
 * which drives most of the behavior. Activity results are routed by request code to image picking
 * and account handling, and back presses may return to the feedback screen instead of leaving.
 * Night-mode changes are pushed to the model. The activity finishes on an orientation change, on
 * state restore, and when a permission is denied while the report screen is present.
 */
package com.zoho.zanalytics;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import databinding.ActivitySupportBinding;

public class SupportActivity extends AppCompatActivity {

    ActivitySupportBinding binding;
    ReportBug reportBugFragment;
    Feedback feedbackFragment;
    OtherDetails otherDetailsFragment;
    int orientation;

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it follows the same fragment-based back
        // rules.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void finish() {
        // The model's dialog is dismissed on every finish, including finishes forced by an
        // orientation change, a restore or a denied permission.
        SupportModel.getInstance().dismissDialog();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 opens a chooser for images through GET_CONTENT; the picker's result comes back
        // here with code 1.
        if(requestCode == 101) {

            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // EXTRA_ALLOW_MULTIPLE exists only from API 18, so older devices get a single-pick
            // request.
            if (Build.VERSION.SDK_INT >= 18) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            intent = Intent.createChooser(intent, "Select Picture");
            startActivityForResult(intent, 1);
        }
        if (requestCode == 1) {
            if (data != null) {
                SupportModel.getInstance().handleImagePicked(data);
            }
        }
        if (requestCode == 23) {
            SupportModel.getInstance().onAccountResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.R);
        // From OtherDetails, or from ReportBug while in feedback mode, back shows the feedback
        // screen instead of leaving the activity.
        if( currentFragment instanceof OtherDetails || (currentFragment instanceof ReportBug && SupportModel.getInstance().isFeedbackMode()) ) {
            SupportModel.getInstance().showFeedback();
        } else {
            super.onBackPressed();
        }
        // Feedback mode is set back to true after every back press, whichever branch ran.
        SupportModel.getInstance().setFeedbackMode(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(SupportModel.getInstance().supportStatus!=null) {
            // Only the night bits of uiMode are tested, and each of the three values is copied
            // unchanged to supportStatus when it exists.
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    SupportModel.getInstance().supportStatus.setNightMode(Configuration.UI_MODE_NIGHT_UNDEFINED);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    //Theme Light
                    SupportModel.getInstance().supportStatus.setNightMode(Configuration.UI_MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    //Theme Dark
                    SupportModel.getInstance().supportStatus.setNightMode(Configuration.UI_MODE_NIGHT_YES);
                    break;
            }
        }
        // Any orientation different from the one saved at the end of onCreate ends the activity.
        if(orientation!=newConfig.orientation) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and inflation for the layout to use it; -1
        // keeps the default theme.
        if(SupportModel.getInstance().customThemeRes!= -1 ){
            setTheme(SupportModel.getInstance().customThemeRes);
        }
        super.onCreate(savedInstanceState);
        binding  = DataBindingUtil.setContentView(this, R.layout.s);

        // Fragments are added only on first creation; a recreated activity keeps its existing
        // fragments, and onRestoreInstanceState finishes it anyway.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing "type" defaults to 1, which is Feedback; values other than 0 or 1 add no
            // fragment.
            int type = intent.getIntExtra("type", 1);
            switch (type) {
                case 1:
                    feedbackFragment = new Feedback();
                    getSupportFragmentManager().beginTransaction().l(R.id.R, feedbackFragment).g();
                    break;
                case 0:
                    reportBugFragment = new ReportBug();
                    getSupportFragmentManager().beginTransaction().l(R.id.R, reportBugFragment).g();
                    break;
            }
        }
        // Model state is reset unless the launching intent says a session is already present;
        // attachActivity runs in both cases.
        if(!(getIntent().getBooleanExtra("isAlreadyPresent",false))) {
            SupportModel.getInstance().initState();
        }
        SupportModel.getInstance().attachActivity(this);

        orientation = getResources().getConfiguration().orientation;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 101) {
            // Only request 101 is checked. Any denied result finishes the activity, but only when
            // reportBugFragment is set, which happens only for type 0 on first creation.
            for(int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];
                if(grantResults[i] == PackageManager.PERMISSION_DENIED && reportBugFragment!=null ) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

}
