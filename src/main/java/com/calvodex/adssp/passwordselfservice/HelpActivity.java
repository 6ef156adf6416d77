/*
 * Builds the help screen. It applies fonts, fills the platform note, and wires the back, phone and
 * mail links. Each topic link scrolls the ScrollView to its matching section, and an intent extra
 * can jump straight to the setup section on open. A scroll listener starts the looping intro video
 * the first time the video view comes into sight, and it shows a scroll-to-top image whenever the
 * view is away from the origin. The ActivityListener callbacks finish the activity they receive,
 * and the yes path also opens this app's system settings page.
 */
package com.calvodex.adssp.passwordselfservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.MessageFormat;

import app.loginflow.FlowCodes;
import app.net.ActivityListener;
import app.notification.NotificationHelper;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

public class HelpActivity extends Activity implements ActivityListener, FlowCodes {

    /**
     * The same object as this, kept so anonymous listeners can pass the Activity to helpers
     * without qualifying HelpActivity.this.
     */
    final Activity activity = this;
    private VideoView videoView;
    private ImageView imageView;
    /**
     * Guards the intro video so it starts once per onCreate, not on every scroll event. It is
     * reset to false at 124.
     */
    boolean videoSeen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonViewUtil.applyScreenOrientation(activity);
        setContentView(LayoutResIds.helpScreen);
        // Must follow setContentView, because applyTypefaces looks up views that only exist once
        // the layout is inflated.
        applyTypefaces();
        videoSeen = false;

        final TextView commentTextView = (TextView) findViewById(ViewResIds.platformNoteText);
        String commentText = getResources().getString(StringResIds.platformNoteFormat);
        // MessageFormat fills any {0} placeholder in the resource string with the platform name.
        // Single quotes in that string are treated as MessageFormat quoting.
        commentTextView.setText(MessageFormat.format(commentText, "Android"));

        ((TextView) findViewById(ViewResIds.backText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls Activity's own back handling directly, which by default finishes this
                // screen.
                HelpActivity.super.onBackPressed();
            }
        });

        final TextView callToSales = (TextView) findViewById(ViewResIds.salesPhoneText);
        final TextView callToSupport = (TextView) findViewById(ViewResIds.supportPhoneText);
        final TextView mailToSupport = (TextView) findViewById(ViewResIds.supportMailText);
        callToSales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // dialNumber already catches its own failures and shows the dial-failed alert.
                    // This catch covers anything thrown before that point.
                    dialNumber("tel:" + "+15550100001");
                } catch (Exception e) {
                    CommonViewUtil.showAlert(HelpActivity.this, getResources().getString(StringResIds.dialFailedMessage));
                }
            }
        });

        callToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialNumber("tel:" + "+15550100002");
                } catch (Exception e) {
                    CommonViewUtil.showAlert(HelpActivity.this, getResources().getString(StringResIds.dialFailedMessage));
                }
            }
        });

        mailToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                // The subject carries the app version from AppUtils, so each feedback mail names
                // the build that sent it.
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback: Android App - Version " + AppUtils.getAppVersion(activity));
                // The chooser lets the user pick which installed app sends the mail.
                startActivity(Intent.createChooser(intent, "Send mail..."));
            }
        });

        // Parallel arrays: link i scrolls to section i. Both must keep the same length and order,
        // or a link scrolls to the wrong section, or the second array is read past its end.
        final int[] helpOptions = new int[]{
                ViewResIds.firstTopicLink, ViewResIds.setupTopicLink, ViewResIds.thirdTopicLink,
                ViewResIds.fourthTopicLink, ViewResIds.fifthTopicLink, ViewResIds.sixthTopicLink,
                ViewResIds.seventhTopicLink, ViewResIds.eighthTopicLink, ViewResIds.ninthTopicLink
        };
        final int[] helpOptionsLayouts = new int[]{
                ViewResIds.firstTopicSection, ViewResIds.setupTopicSection, ViewResIds.thirdTopicSection,
                ViewResIds.fourthTopicSection, ViewResIds.fifthTopicSection, ViewResIds.sixthTopicSection,
                ViewResIds.seventhTopicSection, ViewResIds.eighthTopicSection, ViewResIds.ninthTopicSection
        };
        final ScrollView scrollView = (ScrollView) findViewById(ViewResIds.helpScrollView);
        int optionsCount = helpOptions.length;
        for (int i = 0; i < optionsCount; i++) {
            // Copied into a final local because the anonymous listener can only capture final or
            // effectively final values, and i keeps changing.
            final int index = i;
            ((TextView) findViewById(helpOptions[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout layout = (RelativeLayout) findViewById(helpOptionsLayouts[index]);
                    // getTop is measured within the section's parent. Scrolling to it places the
                    // section's top at the top of the viewport when that parent starts at the
                    // scroll origin.
                    scrollView.smoothScrollTo(0, layout.getTop());
                }
            });
        }

        // Only an explicit true extra jumps to the setup section. A missing extra, or false,
        // leaves the screen at the top.
        if (getIntent().hasExtra("HOW_TO_SETUP")) {
            if (getIntent().getBooleanExtra("HOW_TO_SETUP", false)) {
                // Posted so the scroll runs after layout. Before layout, getTop would still report
                // 0. This jump is instant, unlike the smooth scroll used for link taps.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout layout = (RelativeLayout) findViewById(ViewResIds.setupTopicSection);
                        scrollView.scrollTo(0, layout.getTop());
                    }
                });
            }
        }

        videoView = (VideoView) findViewById(ViewResIds.helpVideoView);
        imageView = (ImageView) findViewById(ViewResIds.scrollTopImage);
        // Runs on every scroll change, so the work inside is kept cheap once videoSeen is true.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                int scrollX = scrollView.getScrollX();
                if (!videoSeen) {
                    Rect rect = new Rect();
                    scrollView.getHitRect(rect);
                    // getLocalVisibleRect overwrites rect with the visible part of the video view
                    // and returns true if any of it is on screen.
                    if (videoView.getLocalVisibleRect(rect)) { // starts playing the video when it can be seen.
                        // Set before starting playback so further scroll events in the same
                        // gesture do not call playIntroVideo again.
                        videoSeen = true;
                        playIntroVideo();
                    }
                }
                // The scroll-to-top image appears only when the view has moved. For example,
                // scrollY 0 hides it and scrollY 40 shows it.
                if (scrollX == 0 && scrollY == 0) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scrollTo also fires the scroll listener, which would hide the image at 0,0.
                // Hiding it here makes the change immediate.
                scrollView.scrollTo(0, 0);
                imageView.setVisibility(View.GONE);
            }
        });
    }

    private void playIntroVideo() {
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays from the app's own resources.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + RawResIds.introVideo));
        // Restarting on completion makes the intro loop until the screen goes away.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.start();
    }

    private void applyTypefaces() { // applying Typefaces to the text views of HelpActivity.
        // Views in this list get the app typeface in its normal style. The second list below gets
        // the same typeface in bold.
        int[] typefaceApplyingViews = new int[]
                {
                        ViewResIds.firstTopicLink, ViewResIds.setupTopicLink, ViewResIds.thirdTopicLink,
                        ViewResIds.fifthTopicLink, ViewResIds.sixthTopicLink, ViewResIds.seventhTopicLink,
                        ViewResIds.platformNoteText, ViewResIds.firstBodyText, ViewResIds.secondBodyText,
                        ViewResIds.thirdBodyText, ViewResIds.fourthBodyText, ViewResIds.fifthBodyText,
                        ViewResIds.sixthBodyText, ViewResIds.ninthTopicLink, ViewResIds.seventhBodyText,
                        ViewResIds.supportPhoneText, ViewResIds.eighthBodyText, ViewResIds.salesPhoneText,
                        ViewResIds.ninthBodyText, ViewResIds.supportMailText
                };
        for (int viewId : typefaceApplyingViews) {
            ((TextView) findViewById(viewId)).setTypeface(CommonViewUtil.getAppTypeface(activity));
        }

        int[] boldTypefaceApplyingViews = new int[]
                {
                        ViewResIds.backText, ViewResIds.firstHeadingText, ViewResIds.secondHeadingText,
                        ViewResIds.thirdHeadingText, ViewResIds.fourthHeadingText, ViewResIds.fifthHeadingText,
                        ViewResIds.sixthHeadingText, ViewResIds.seventhHeadingText, ViewResIds.eighthHeadingText,
                        ViewResIds.ninthHeadingText, ViewResIds.tenthHeadingText
                };
        int textStyle = Typeface.BOLD;
        for (int viewId : boldTypefaceApplyingViews) {
            ((TextView) findViewById(viewId)).setTypeface(CommonViewUtil.getAppTypeface(activity), textStyle);
        }
    }

    @Override
    public void onNoClicked(Activity activity) {
        // Finishes the activity passed in, which need not be this one.
        activity.finish();
    }

    @Override
    public void onYesClicked(Activity activity) {
        // The passed activity is finished first, then this activity launches the app-details
        // settings screen for its own package with request code 2.
        activity.finish();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name makes the settings screen open on this app rather
        // than on a list.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 2);
    }

    public void dialNumber(String number) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in. The user still has to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(number));
            startActivity(intent);
        } catch (Exception e) {
            // Catches launch failures, for example when no app handles ACTION_DIAL, and shows an
            // alert instead.
            CommonViewUtil.showAlert(this, getResources().getString(StringResIds.dialFailedMessage));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResIds.helpMenu, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this screen as the last one paused, for AppUtils to use elsewhere.
        AppUtils.setPausedActivity(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ADSSPApplication", "Application started Activity HelpActivity");
        {
            // Only when NotificationHelper reports a change for this activity is a pending intent
            // fetched. A null intent starts nothing.
            if (NotificationHelper.updateCurrentActivity(activity)) {
                Intent intent = NotificationHelper.getPendingIntent(activity);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ADSSPApplication", "Application stopped Activity HelpActivity");
    }
}
