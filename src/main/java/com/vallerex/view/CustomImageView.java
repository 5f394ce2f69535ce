/*
 * Draws a dashed red frame over the image, with a bold red label centred in it. The frame is
 * highlightRect when set, otherwise layoutRect, which onLayout recomputes from the measured width.
 * With neither rectangle present, nothing extra is drawn.
 */
package com.vallerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
    public Paint borderPaint;
    public Paint textPaint;
    public Rect highlightRect;
    public Rect layoutRect;

    /**
     * The label is skipped when empty or null; after a change the view must be invalidated for the
     * new text to show.
     */
    public String label = "NFC";

    public CustomImageView(Context context) {
        super(context);
        initPaints();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Final because the constructors call it, so a subclass override cannot run before the
     * subclass is initialised. The null checks reuse existing paints if it is called again.
     */
    public final void initPaints() {

        if (borderPaint == null) {
            borderPaint = new Paint();
        }
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 先放置实线的长度，然后放实线之间空的长度
        borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        borderPaint.setStrokeWidth(4.0f);
        borderPaint.setAntiAlias(true);
        if (textPaint == null) {
            textPaint = new Paint();
        }
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制边框
        if (borderPaint != null) {
            if (highlightRect == null) {
                if (layoutRect != null) {
                    canvas.drawRect(layoutRect, borderPaint);
                }
            } else {
                canvas.drawRect(highlightRect, borderPaint);
            }
        }
        // 绘制文字
        if (TextUtils.isEmpty(label) || textPaint == null) {
            return;
        }
        if (highlightRect == null) {
            if (layoutRect == null) {
                return;
            }
            // The y coordinate is the text baseline, so the glyphs sit just above the frame's
            // vertical centre.
            canvas.drawText(label, layoutRect.centerX(), layoutRect.centerY(), textPaint);
        } else {
            canvas.drawText(label, highlightRect.centerX(), highlightRect.centerY(), textPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bottom edge uses integer arithmetic. Width 1000 gives 900/3*2 = 600, a frame from
        // (50,100) to (950,600). Width 400 gives 300/3*2 = 200, so the frame is only 100 pixels
        // tall.
        layoutRect = new Rect(50, 100, getMeasuredWidth() - 50, (getMeasuredWidth() - 100) / 3 * 2);
    }
}
