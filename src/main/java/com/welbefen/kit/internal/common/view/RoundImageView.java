package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.kit.R;

/**
 * Draws its bitmap drawable as a centre-cropped circle, optionally surrounded by one or two
 * stroked rings set by XML attributes. onDraw replaces the normal ImageView drawing, sizes
 * everything from the view dimensions seen on the first usable draw, and draws the rings before
 * the image. toCircleBitmap does the cropping, scaling and circular masking on a copy of the
 * bitmap and recycles its input and temporary bitmaps.
 */
public class RoundImageView extends ImageView {
    private Context mContext;
    private int borderWidth = 0;
    /**
     * Marker for an unset border colour; since it is white, a border explicitly set to white also
     * draws no ring.
     */
    private int unsetColor = Color.WHITE;
    private int innerBorderColor = 0;
    private int borderColor = 0;
    /**
     * Captured on the first draw with a non-zero size and kept afterwards, so later size changes
     * do not change the circle.
     */
    private int defaultWidth = 0;
    private int defaultHeight = 0;

    public RoundImageView(Context context) {
        super(context);
        mContext = context;
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAttributes(attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.mx_roundedimageview);
        // The border width is in px; the outside colour is borderColor and the inside colour
        // innerBorderColor. Missing colours default to white, meaning no ring.
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.mx_roundedimageview_mx_border_thickness, 0);
        innerBorderColor = typedArray.getColor(R.styleable.mx_roundedimageview_mx_border_inside_color, unsetColor);
        borderColor = typedArray.getColor(R.styleable.mx_roundedimageview_mx_border_outside_color, unsetColor);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Nothing is drawn without a drawable or before the view has a size.
        if (drawable == null) { return; }
        if (this.getWidth() == 0 || this.getHeight() == 0) { return; }
        measure(0, 0);
        // Nine-patch drawables draw nothing at all.
        if (drawable.getClass() == NinePatchDrawable.class) { return; }

        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        // Mutable ARGB_8888 copy; toCircleBitmap recycles it, leaving the drawable's own bitmap
        // untouched.
        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
        if (defaultWidth == 0) {
            defaultWidth = getWidth();
        }
        if (defaultHeight == 0) {
            defaultHeight = getHeight();
        }
        if (defaultWidth != 0 & defaultHeight != 0) {
            // Pins the view to its first measured size through LinearLayout params.
            setLayoutParams(new LinearLayout.LayoutParams(defaultWidth, defaultHeight));
        }

        int radius = 0;

        // Two rings take two widths from the radius. E.g. for 100x80 and a 4px border: radius 40 -
        // 8 = 32, the borderColor ring spans 32–36 and the innerBorderColor ring spans 36–40.
        if (borderColor != unsetColor && innerBorderColor != unsetColor) {
            radius = (defaultWidth < defaultHeight ? defaultWidth : defaultHeight) / 2 - 2 * borderWidth;
            drawBorder(canvas, radius + borderWidth / 2, borderColor);
            drawBorder(canvas, radius + borderWidth + borderWidth / 2, innerBorderColor);
        } else if (borderColor != unsetColor && innerBorderColor == unsetColor) {
            // One ring takes one width, e.g. 40 - 4 = 36, and the ring then spans 36–40.
            radius = (defaultWidth < defaultHeight ? defaultWidth : defaultHeight) / 2 - borderWidth;
            drawBorder(canvas, radius + borderWidth / 2, borderColor);
        } else if (borderColor == unsetColor && innerBorderColor != unsetColor) {
            radius = (defaultWidth < defaultHeight ? defaultWidth : defaultHeight) / 2 - borderWidth;
            drawBorder(canvas, radius + borderWidth / 2, innerBorderColor);
        } else {
            // With no ring the circle fills the shorter side.
            radius = (defaultWidth < defaultHeight ? defaultWidth : defaultHeight) / 2;
        }
        Bitmap circleBitmap = toCircleBitmap(bitmap, radius);
        // Centres the circle, e.g. 100x80 with no ring gives radius 40 and a top-left corner at
        // (10, 0).
        canvas.drawBitmap(circleBitmap, defaultWidth / 2 - radius, defaultHeight / 2 - radius, null);
    }

    /**
     * Centre-crops to a square on the shorter side, scales it to a 2*radius square, paints a
     * filled circle and draws the bitmap with SRC_IN so only pixels inside the circle remain. The
     * input bitmap is recycled, so callers must not use it afterwards.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap, int radius) {

        int length = 2 * radius;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int pivotX = 0;
        int pivotY = 0;

        Bitmap squareBmp= null;

        if (bitmapHeight > bitmapWidth) {
            pivotX = pivotY = 0;
            // Tall images lose equal strips top and bottom, e.g. 100x160 is cut from y = 30 to a
            // 100x100 square.
            squareBmp = Bitmap.createBitmap(bitmap, pivotX, (bitmapHeight - bitmapWidth) / 2, bitmapWidth, bitmapWidth);
        } else if (bitmapHeight < bitmapWidth) {
            pivotX = pivotY = 0;
            squareBmp = Bitmap.createBitmap(bitmap, (bitmapWidth - bitmapHeight) / 2, pivotY, bitmapHeight, bitmapHeight);
        } else {
            // Already square: the same object is reused, so recycling squareBmp also recycles the
            // input.
            squareBmp = bitmap;
        }

        Bitmap scaledSrcBmp ;
        if (squareBmp.getWidth() != length || squareBmp.getHeight() != length) {
             scaledSrcBmp = Bitmap.createScaledBitmap(squareBmp, length, length, true);
        } else {
            scaledSrcBmp = squareBmp;
        }
        Bitmap output = Bitmap.createBitmap(scaledSrcBmp.getWidth(), scaledSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaledSrcBmp.getWidth(), scaledSrcBmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Starts from fully transparent pixels, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(scaledSrcBmp.getWidth() / 2, scaledSrcBmp.getHeight() / 2, scaledSrcBmp.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap only where the circle was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledSrcBmp, rect, rect, paint);
        // Only output survives; the copy and any cropped or scaled intermediates are freed here.
        bitmap.recycle();
        squareBmp.recycle();
        scaledSrcBmp.recycle();
        bitmap = null;
        squareBmp = null;
        scaledSrcBmp = null;
        return output;
    }

    /**
     * The stroke is borderWidth wide and centred on radius, so it covers radius ± borderWidth/2
     * around the view's centre (integer division).
     */
    private void drawBorder(Canvas canvas, int radius, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawCircle(defaultWidth / 2, defaultHeight / 2, radius, paint);
    }

}
