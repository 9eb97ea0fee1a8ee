package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the modified BGAQRCode's ScanBoxView (cn.bingoogolapple is not served): the scan
 * box drawn over the camera preview, horizontally centred at its top offset, with the area
 * outside it dimmed and the tip text below it. Inflatable from XML.
 */
public class ScanBoxView extends View {
    private static final int MASK_COLOR = 0x60000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mRectWidth;
    private int mRectHeight;
    private int mTopOffset;
    private String mTipText = "";

    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mRectWidth = Math.round(200 * mDensity);
        mRectHeight = mRectWidth;
        mTopOffset = Math.round(90 * mDensity);
    }

    public void setRectWidth(int rectWidth) {
        mRectWidth = rectWidth;
        postInvalidate();
    }

    public void setRectHeight(int rectHeight) {
        mRectHeight = rectHeight;
        postInvalidate();
    }

    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
        postInvalidate();
    }

    /** Never null. */
    public String getTipText() {
        return mTipText;
    }

    public void setTipText(String tipText) {
        mTipText = tipText != null ? tipText : "";
        postInvalidate();
    }

    /**
     * The box in this view's coordinates scaled by previewHeight / the measured height: pass the
     * measured height for view coordinates, a frame's height for that frame's scale.
     */
    public Rect getScanBoxAreaRect(int previewHeight) {
        Rect rect = boxRect();
        int height = getMeasuredHeight();
        if (height > 0 && previewHeight != height) {
            float ratio = (float) previewHeight / height;
            rect.set(Math.round(rect.left * ratio), Math.round(rect.top * ratio),
                    Math.round(rect.right * ratio), Math.round(rect.bottom * ratio));
        }
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect box = boxRect();
        int width = getWidth();
        int height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, box.top, mPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, mPaint);
        canvas.drawRect(box.right, box.top, width, box.bottom, mPaint);
        canvas.drawRect(0, box.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(box, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(14 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float y = box.bottom + 24 * mDensity;
        for (String line : mTipText.split("\n")) {
            canvas.drawText(line, width / 2f, y, mPaint);
            y += 18 * mDensity;
        }
    }

    private Rect boxRect() {
        int left = (getMeasuredWidth() - mRectWidth) / 2;
        return new Rect(left, mTopOffset, left + mRectWidth, mTopOffset + mRectHeight);
    }
}
