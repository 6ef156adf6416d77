/*
 * Runs the first-launch walkthrough. It initialises app preferences and orientation, goes straight
 * to HomeActivity when ServerSettings reports a ready setup, and otherwise shows a ViewPager of
 * four inflated slide layouts. The pager has a dot indicator and Skip, Next and Done controls.
 * Page changes rebuild the dots and swap which controls are visible, and the Skip, Done and
 * scroll-past-end paths all call openHome. Skip stays disabled until the privacy policy is
 * accepted when three things hold: no server name is stored, the app is not a store install, and
 * the time zone or locale looks Chinese. The policy counts as accepted through a stored flag or on
 * return from PrivacyPolicyView.
 */
package com.calvodex.adssp.passwordselfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;

import com.calvodex.adssp.passwordselfservice.common.PrivacyPolicyView;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * activity and context are both this, kept as typed fields for helpers and listeners that need
     * an Activity or a Context.
     */
    Activity activity = this;
    private LinearLayout dotsLayout;
    private ViewPager viewPager;
    private Button nextButton, doneButton;
    TextView startButton;
    private int[] pageImages;
    String serverName;

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is the first screen of the process: the preference stores open here.
        AppUtils.initActivity(activity, context);

        AppUtils.storeOrientation(activity, context);

        CommonViewUtil.applyScreenOrientation(activity);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Gets the display size in pixels, from which the button and dot sizes below are computed.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // finish inside openHome does not stop onCreate, so the layout and listeners below are
        // still built even when HomeActivity opens.
        skipToHomeIfReady();

        setContentView(LayoutResIds.slideMain);

        Button skip = (Button) findViewById(ViewResIds.skipButton);
        Button next = (Button) findViewById(ViewResIds.nextButton);
        Button done = (Button) findViewById(ViewResIds.doneButton);
        dotsLayout = (LinearLayout) findViewById(ViewResIds.dotsLayout);

        // Sizes are proportional to the display. On 1080 by 1920, text height is 106, text width
        // is 216, and Skip's left margin is 43.
        int textHeight = height / 18;
        int textWidth = width / 5;
        RelativeLayout.LayoutParams skipTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight);
        skipTextParams.setMargins(width / 25, 0, 0, 0);
        skip.setLayoutParams(skipTextParams);

        String skipText = getResources().getString(StringResIds.skipText);
        SpannableString spannableStr = new SpannableString(skipText);
        // Underlines the whole Skip label by spanning from 0 to its length.
        spannableStr.setSpan(new UnderlineSpan(), 0, spannableStr.length(), 0);
        skip.setText(spannableStr);

        RelativeLayout.LayoutParams nextTextParams = new RelativeLayout.LayoutParams(textWidth, textHeight);
        // On a 1080 wide, 1920 high display the left margin is 800 and the bottom margin is 38.
        // Next and Done share one LayoutParams object, so they sit in the same spot and a change
        // to it moves both.
        int leftMargin = (int) (width / 1.35);
        int bottomMargin = height / 50;
        nextTextParams.setMargins(leftMargin, 0, 0, bottomMargin);
        next.setLayoutParams(nextTextParams);
        done.setLayoutParams(nextTextParams);

        viewPager = (ViewPager) findViewById(ViewResIds.slidesViewPager);

        // The same view as skip above, kept as a field. It is disabled until the privacy checks at
        // the end of onCreate enable it.
        startButton = (TextView) findViewById(ViewResIds.skipButton);
        startButton.setEnabled(false);
        nextButton = (Button) findViewById(ViewResIds.nextButton);
        doneButton = (Button) findViewById(ViewResIds.doneButton);

        // Holds layout ids, one per page. Its length drives the page count, the dot count and the
        // last-page checks in the listener.
        pageImages = new int[]
                {
                        LayoutResIds.firstSlidePage, LayoutResIds.secondSlidePage, LayoutResIds.thirdSlidePage,
                        LayoutResIds.fourthSlidePage
                };

        // The dots are built for page 0 before the adapter is set, because onPageSelected does not
        // fire for the first page.
        buildDots(0);

        PageAdapter adapter = new PageAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHome();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one page forward. On the last page Next is hidden, and ViewPager clamps an
                // index past the end to the last page.
                int currentPage = getPageIndexOffset(+1);
                viewPager.setCurrentItem(currentPage);
            }
        });

        serverName = AppUtils.getEncryptedString("SERVER_NAME");
        // "".equals keeps a null server name out of this branch, so null enables Skip through the
        // else branch. All three conditions must hold for the privacy path.
        if ("".equals(serverName) && !AppUtils.isInstalledFromStore(getApplicationContext()) && (AppUtils.isChinaTimeZone() || AppUtils.isChineseLocale(activity))) {
            String privacyPolicyAgreed = AppUtils.getStringPref("IS_PRIVACY_POLICY_AGREED");
            // getStringPref must return non-null here; "true" in any letter case counts as
            // agreed.
            if (privacyPolicyAgreed.equalsIgnoreCase("true")) {
                startButton.setEnabled(true);
                return;
            }
            if(!CommonViewUtil.isNetworkAvailable(activity)){
                // Request code 100 comes back through onActivityResult, which closes this screen.
                CommonViewUtil.showAlertForResult(activity, getResources().getString(StringResIds.noNetworkMessage), new Intent(), 100);
                return;
            }
            Intent showPrivacyPolicy = new Intent(activity, PrivacyPolicyView.class);
            // Request code 26 enables Skip on return, whatever result code PrivacyPolicyView sets.
            startActivityForResult(showPrivacyPolicy, 26);
        } else {
            startButton.setEnabled(true);
        }
    }

    private void skipToHomeIfReady() {
        if (ServerSettings.isServerSettingsOk()) {
            openHome();
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Remembers the position from the previous scroll report, so the listener can tell a
        // settle onto the last page from a further drag past it.
        int lastPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // scrolling on past the last page leaves the slides
            if (position == pageImages.length - 1 && lastPosition == pageImages.length - 1) {
                // With four pages the last index is 3. The swipe onto page 3 reports 2 and then 3
                // with lastPosition 2, so nothing happens. A later report at 3, while lastPosition
                // is already 3, opens home.
                openHome();
            }
            lastPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            // Dots are rebuilt on every selection so exactly one is coloured active.
            buildDots(position);
            // The last page shows only Done. Every other page shows Skip and Next and hides Done.
            if (position == pageImages.length - 1) {
                doneButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
            } else {
                startButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int value) {
        }
    };

    private void buildDots(int position) {
        int screenCount = pageImages.length;
        // Every call discards the old dots and creates new ones. position must lie between 0 and
        // the page count minus 1, or the lookup at the end throws.
        TextView[] dots = new TextView[screenCount];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        dotsLayout.removeAllViews();
        for (int i = 0; i < screenCount; i++) {
            dots[i] = new TextView(activity);
            // Each dot is a TextView showing the HTML entity rendered as one glyph.
            dots[i].setText(Html.fromHtml("&#8226;"));
            // The dot width follows the shorter screen side. Portrait 1080 by 1920 gives 41, text
            // size 87, row height 120 and a bottom margin of 75.
            if (height > width) {
                int dotWidth = width / 26;
                dots[i].setWidth(dotWidth);
            } else {
                int dotWidth = height / 26;
                dots[i].setWidth(dotWidth);
            }
            double textSize = (double) height / 22;
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);

            double bottomMargin = (double) height / 25.6;
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height / 16);
            textParams.setMargins(0, 0, 0, (int) bottomMargin);
            dots[i].setLayoutParams(textParams);
            dots[i].setTextColor(getResources().getColor(ColorResIds.colorDotInactive));

            dotsLayout.addView(dots[i]);
        }

        // Guards the active-dot lookup for an empty page list, where dots has no elements.
        if (screenCount > 0) {
            dots[position].setTextColor(getResources().getColor(ColorResIds.colorDotActive));
        }
    }

    private int getPageIndexOffset(int offset) {
        // Adds the offset to the current page index without bounds checks. The caller relies on
        // ViewPager clamping the result.
        return viewPager.getCurrentItem() + offset;
    }

    private void openHome() {
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task, instead of
        // stacking a new one on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CommonViewUtil.startActivityAndFinish(activity, intent);
    }

    public class PageAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            // The page count always matches the layout list, which also sizes the dots.
            return pageImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, so the page is added to the container exactly once, by
            // the addView below.
            View pageView = inflater.inflate(pageImages[position], container, false);
            // a page may not contain either of the images
            try {
                // A missing view gives null, and the exception makeImageSquare then throws is
                // caught and ignored, so the page still shows.
                ImageView backgroundImage  = pageView.findViewById(ViewResIds.slideBackgroundImg);
                makeImageSquare(backgroundImage);
            } catch (Exception e) {
            }
            try {
                ImageView backgroundImage  = pageView.findViewById(ViewResIds.slideBackgroundImgLarge);
                makeImageSquare(backgroundImage);
            } catch (Exception e) {
            }
            container.addView(pageView);

            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, which keeps the container from holding
            // pages the pager has dropped.
            container.removeView((View) object);
        }
    }

    private void makeImageSquare(final ImageView imageView) {
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        // Waits for the pre-draw pass, when layout has given the image real sizes. Before layout,
        // both width and height would read 0.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the adjustment runs once and is not repeated after the
                // resulting relayout.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Shrinks the longer side to match the shorter one. For example, 600 wide by 900
                // high becomes 600 by 600.
                if (imageView.getWidth() < imageView.getHeight()) {
                    params.height = imageView.getWidth();
                } else {
                    params.width = imageView.getHeight();
                }
                imageView.setLayoutParams(params);
                // Returning true lets the current frame draw. The new size applies on the next
                // layout pass.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Only the privacy-policy (26) and no-network (100) requests are handled here. Any other
        // request code is ignored.
        switch (requestCode) {
            case 26:
                startButton.setEnabled(true);
                break;
            case 100:
                CommonViewUtil.finishWithTransition(activity);
                break;
        }
    }
}
