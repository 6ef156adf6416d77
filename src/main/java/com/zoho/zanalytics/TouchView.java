/*
 * Draws a screenshot scaled to fit the view with its aspect ratio kept, black boxes over the mask
 * areas while masking is on, and the user's red strokes on top. setBitmaps sets the image and
 * recomputes the drawn size; touches add strokes, and undo and redo move the newest stroke between
 * the drawn and undone lists.
 */
package com.zoho.zanalytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The screenshot of a bug report, fitted into the view, with the strokes the user draws on it
 * (undo, redo, clear) and, while masking is on, the masked areas painted over. bitmapWidth and
 * bitmapHeight are the size the screenshot is drawn at, from the view's top-left corner.
 */
public class TouchView extends View {
    /**
     * Both stay at least 1: they start at 1 and onSizeChanged clamps them to 1.
     */
    int bitmapWidth = 1;
    int bitmapHeight = 1;
    private Bitmap screenshot;
    private List<Rect> maskRects = new ArrayList<>();
    private boolean masking;
    private final List<Path> strokes = new ArrayList<>();
    private final List<Path> undone = new ArrayList<>();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(8);
        maskPaint.setColor(Color.BLACK);
    }

    /** The screenshot (background: the same image, the masks are drawn over it) and the areas to mask. */
    void setBitmaps(Bitmap screenshot, Bitmap background, List<Rect> maskRects) {
        this.screenshot = screenshot;
        this.maskRects = maskRects;
        masking = !maskRects.isEmpty();
        // Called directly because a new screenshot does not change the view's size, so the
        // platform would not call it; with a zero width or height it changes nothing.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    void setMaskRects(List<Rect> maskRects) {
        this.maskRects = maskRects;
    }

    /** Masking on: the masked areas are painted over. */
    void startDrawing() {
        masking = true;
        invalidate();
    }

    void stopDrawing() {
        masking = false;
        invalidate();
    }

    void undo() {
        if (!strokes.isEmpty()) {
            // Undoing twice from strokes [A, B] leaves undone [B, A], so one redo brings back A,
            // the last one undone.
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    void clear() {
        strokes.clear();
        undone.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (screenshot != null && width > 0 && height > 0) {
            // E.g. a 1080x1920 screenshot in a 540x1200 view gives scale min(0.5, 0.625) = 0.5 and
            // a drawn size of 540x960.
            float scale = Math.min((float) width / screenshot.getWidth(), (float) height / screenshot.getHeight());
            bitmapWidth = Math.max(1, Math.round(screenshot.getWidth() * scale));
            bitmapHeight = Math.max(1, Math.round(screenshot.getHeight() * scale));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (screenshot == null) {
            return;
        }
        RectF area = new RectF(0, 0, bitmapWidth, bitmapHeight);
        canvas.drawBitmap(screenshot, null, area, null);
        if (masking) {
            // Mask rects are in screenshot pixels, so they get the image's scale; width alone
            // gives it because the fit keeps the aspect ratio.
            float scale = (float) bitmapWidth / screenshot.getWidth();
            for (Rect rect : maskRects) {
                canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, maskPaint);
            }
        }
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Path stroke = new Path();
            stroke.moveTo(event.getX(), event.getY());
            strokes.add(stroke);
            // A new stroke clears the undone list, so strokes undone before it can no longer be
            // redone.
            undone.clear();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !strokes.isEmpty()) {
            // Moves extend only the newest stroke, in view coordinates, the same ones the canvas
            // draws in.
            strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true consumes the gesture so later MOVE events reach this view; other actions,
        // such as UP, only redraw.
        return true;
    }
}
