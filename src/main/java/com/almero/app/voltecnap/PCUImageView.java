/*
 * Draws the image through an offscreen bitmap and then erases part of it with a mask drawable, so
 * the mask's opaque areas cut through the picture. The constructor loads the mask and sets its
 * paint to DST_OUT, and onSizeChanged keeps a bitmap the size of the view. onDraw renders the
 * normal ImageView content into that bitmap, draws the mask over it and copies the result to the
 * real canvas. When the mask is not a BitmapDrawable or the view has no area, the view draws like
 * a plain ImageView.
 */
package com.almero.app.voltecnap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 마스크 Drawable 을 DST_OUT 으로 덮어 그려 주는 ImageView
 */
public class PCUImageView extends ImageView {
    private BitmapDrawable mMaskDrawable = null;
    private Bitmap mMaskBitmap = null;
    /**
     * Reused on every frame; onDraw points it at mMaskBitmap.
     */
    private Canvas mMaskCanvas = new Canvas();

    public PCUImageView(Context context) {
        this(context, null);
    }

    public PCUImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PCUImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Drawable d = context.getResources().getDrawable(R.drawable.pcu_cnap_imageview_mask_dark);
        if (d != null && (d instanceof BitmapDrawable)) {
            mMaskDrawable = (BitmapDrawable)d;
            // DST_OUT keeps the pixels already drawn only where the mask is transparent, scaling
            // them by one minus the mask's alpha.
            mMaskDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMaskBitmap != null) {
            // The old bitmap is freed before it is replaced on each resize.
            mMaskBitmap.recycle();
        }
        // an empty bitmap cannot be created
        if (w > 0 && h > 0) {
            mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            mMaskBitmap = null;
        }
    }

    protected void onDraw(Canvas canvas) {
        if (mMaskDrawable != null && mMaskBitmap != null) {
            mMaskCanvas.setBitmap(mMaskBitmap);
            mMaskCanvas.drawColor(Color.TRANSPARENT);
            // The image is drawn offscreen so the mask erases from it and not from whatever lies
            // under the view.
            super.onDraw(mMaskCanvas);
            mMaskDrawable.setBounds(0, 0, getWidth(), getHeight());
            // Top or left padding shifts the mask to the content origin. For example, left 8 and
            // top 4 draws it from (8, 4) while its bounds still span the whole view, and the save
            // and restore undo the shift.
            if (0 != mPaddingTop || 0 != mPaddingLeft) {
                int state = mMaskCanvas.getSaveCount();
                mMaskCanvas.save();
                mMaskCanvas.translate(mPaddingLeft, mPaddingTop);
                mMaskDrawable.draw(mMaskCanvas);
                mMaskCanvas.restoreToCount(state);
            } else {
                mMaskDrawable.draw(mMaskCanvas);
            }
            canvas.drawBitmap(mMaskBitmap, 0, 0, null);
        } else {
            super.onDraw(canvas);
        }
    }
}
