/*
 * Fragment where the user marks up a stored screenshot before a bug report. onCreateView inflates
 * the layout, takes the TouchView and mask icon from the binding, and loads the screenshot stored
 * under bitmap in the sff preferences into the TouchView. It then tints the tool icons from the
 * theme and ShakeForFeedbackEngine settings. The public helpers forward drawing, undo, redo and
 * clear to the TouchView, and saveScreenshot writes the edited image back under the same key. Mask
 * rectangles from ShakeForFeedback are applied only when the mask argument, true by default,
 * allows them.
 */
package com.zoho.zanalytics;

import androidx.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zoho.zanalytics.databinding.ReportBugBinding;

import java.util.ArrayList;

public class ReportBug extends Fragment
{
    Bitmap background;
    Bitmap screenshot;
    ReportBugBinding binding;
    ImageView maskView;
    TouchView touchView;
    /**
     * Alpha factor for the dimmed colours; ShakeForFeedbackEngine.alphaFactor replaces it when
     * set.
     */
    float tintFactor = 0.6f;
    int foregroundColor;
    int backgroundColor;

    /**
     * The bundle supplies the file_name and mask arguments read by getFileName and isMaskEnabled.
     */
    static ReportBug newInstance(Bundle bundle)
    {
        ReportBug reportBug = new ReportBug();
        reportBug.setArguments(bundle);
        return reportBug;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReportBugBinding b = (ReportBugBinding)DataBindingUtil.inflate(inflater, R.layout.report_bug_layout, container, false);
        // touchView and maskView must be assigned before loadBitmaps, which calls into both.
        this.touchView = b.touchView;
        this.maskView = b.maskIcon;
        b.setSentimentModel(new SentimentModel());
        loadBitmaps();
        this.binding = b;

        // Colour precedence, each later step overriding the earlier: these defaults, then the
        // theme when themeId is set, then the explicit tools and dimmed colours. A value of -1
        // means unset.
        this.foregroundColor = getResources().getColor(R.color.janalytics_black);
        this.backgroundColor = getResources().getColor(R.color.janalytics_wite);

        if(ShakeForFeedbackEngine.themeId != -1)
        {
            TypedValue primaryColor = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor, true);
            binding.headerLayout.setBackgroundColor(primaryColor.data);

            TypedValue toolColor = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.toolsColor, toolColor, true);

            this.foregroundColor = toolColor.data;
            // At this point tintFactor has not yet taken alphaFactor, so the theme's dimmed colour
            // uses the field's current value, 0.6 on a new fragment.
            this.backgroundColor = Utils.withAlpha(toolColor.data, tintFactor);
        }

        if(ShakeForFeedbackEngine.toolsColorRes != -1)
        {
            this.foregroundColor = getResources().getColor(ShakeForFeedbackEngine.toolsColorRes);
        }

        if(ShakeForFeedbackEngine.dimmedColorRes != -1)
        {
            this.backgroundColor = getResources().getColor(ShakeForFeedbackEngine.dimmedColorRes);
        }

        if(ShakeForFeedbackEngine.alphaFactor != -1)
        {
            this.tintFactor = ShakeForFeedbackEngine.alphaFactor;
        }

        binding.tintedIconFirst.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        // The dimmed icons pass backgroundColor through withAlpha with the final tintFactor. In
        // the theme case, that colour has already been through withAlpha once above.
        binding.dimmedIconFirst.setColorFilter(Utils.withAlpha(backgroundColor, tintFactor), android.graphics.PorterDuff.Mode.MULTIPLY);
        binding.dimmedIconSecond.setColorFilter(Utils.withAlpha(backgroundColor, tintFactor), android.graphics.PorterDuff.Mode.MULTIPLY);
        binding.tintedIconSecond.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        // SRC_ATOP paints the foreground colour only over the mask icon's opaque pixels.
        binding.maskIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
        ((SentimentActivity)getActivity()).pendingReport = false;
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The loader shown while the screenshot was prepared is dismissed once this view exists.
        if(ShakeForFeedbackEngine.loaderDialog != null)
        {
            ShakeForFeedbackEngine.loaderDialog.dismiss();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    protected void refreshRects()
    {
        try
        {
            // Masks apply only when the mask argument allows them and ShakeForFeedback has at
            // least one rectangle; otherwise an empty list replaces any set earlier.
            if(isMaskEnabled() && ShakeForFeedback.getMaskRects().size() > 0)
            {
                touchView.setMaskRects(ShakeForFeedback.getMaskRects());

                // If masking is already on, a redraw shows the new rectangles; otherwise drawing
                // is restarted.
                if(SentimentModel.maskEnabled)
                {
                    touchView.invalidate();
                }
                else
                {
                    touchView.startDrawing();
                }

            }
            else
            {
                touchView.setMaskRects(new ArrayList<Rect>());
            }

        }
        catch (Exception e)
        {
            // Errors are only logged, so a failure before setMaskRects leaves the earlier
            // rectangles in place.
            Utils.logError(e.getMessage());
        }
    }

    protected void startTouchView()
    {
        if(touchView != null)
        {
            touchView.startDrawing();
        }
    }

    protected void stopTouchView()
    {
        if(touchView != null)
        {
            touchView.stopDrawing();
        }
    }

    public void undoTouch()
    {
        if(touchView != null)
        {
            touchView.undo();
        }
    }

    public void redoTouch()
    {
        if(touchView != null)
        {
            touchView.redo();
        }
    }

    public void clearTouch()
    {
        if(touchView != null)
        {
            touchView.clear();
        }
    }

    public void saveScreenshot()
    {
        touchView.setDrawingCacheEnabled(true);
        // The drawing cache is cropped from its top-left corner to the TouchView's bitmap size, so
        // any part of the view outside that area is left out. createBitmap throws if that size
        // exceeds the cache.
        Bitmap bitmap = touchView.getDrawingCache() == null ? null : Bitmap.createBitmap(touchView.getDrawingCache(), 0, 0, touchView.bitmapWidth, touchView.bitmapHeight);

        if(touchView != null && touchView.getDrawingCache() != null)
        {
            // The old entry is removed, then the edited image is saved under the same sff and
            // bitmap key that loadBitmaps reads.
            PrefWrapper.clearBitmap(Utils.getActivity());
            PrefWrapper.saveBitmap(bitmap, getContext(), "bitmap", "sff");
        }

        touchView.setDrawingCacheEnabled(false);
    }

    public String getFileName()
    {
       // Empty string when no file_name argument was given.
       return getArguments().getString("file_name", "");
    }

    public Boolean isMaskEnabled()
    {
        return  getArguments().getBoolean("mask", true);
    }

    protected void loadBitmaps()
    {
        try
        {
            // The same stored entry is decoded twice, giving two separate bitmaps for the
            // screenshot and the background layer.
            screenshot = PrefWrapper.loadBitmap(getContext(), "bitmap", "sff");
            background = PrefWrapper.loadBitmap(getContext(), "bitmap", "sff");

            if(isMaskEnabled() && ShakeForFeedback.getMaskRects().size() > 0)
            {
                // Sets the static flag that refreshRects reads to choose between redrawing and
                // restarting drawing.
                SentimentModel.maskEnabled = true;
                touchView.setBitmaps(screenshot, background, ShakeForFeedback.getMaskRects());
                maskView.setVisibility(View.VISIBLE);
            }
            else
            {
                touchView.setBitmaps(screenshot, background, new ArrayList<Rect>());
                maskView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, and the fragment continues with whatever was set before
            // the exception.
            Utils.logError(e.getMessage());
        }
    }
}
