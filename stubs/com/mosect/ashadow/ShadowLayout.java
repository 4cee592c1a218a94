// Stand-in for AShadow's ShadowLayout (com.mosect.ashadow), which is not served here:
// a FrameLayout that draws a shadow behind each child, as that child's LayoutParams say
// (XML: app:layout_showShadow, layout_shadowColor, layout_shadowRadius, layout_shadowDx,
// layout_shadowDy, layout_shadowCornerRadius, layout_shadowSolidColor, layout_shadowNoSolid).
package com.mosect.ashadow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mt.cydalin.baselibrary.R;

public class ShadowLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        // Shadow layers are drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (child.getVisibility() == VISIBLE && params instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) params;
            if (lp.showShadow) {
                drawShadow(canvas, child, lp.getShadow());
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private void drawShadow(Canvas canvas, View child, Shadow shadow) {
        rect.set(child.getLeft() + child.getTranslationX(), child.getTop() + child.getTranslationY(),
                child.getRight() + child.getTranslationX(), child.getBottom() + child.getTranslationY());
        path.reset();
        path.addRoundRect(rect, shadow.cornerRadius, shadow.cornerRadius, Path.Direction.CW);
        paint.setColor(shadow.solidColor | 0xFF000000);
        paint.setShadowLayer(Math.max(shadow.shadowRadius, 0.01f), shadow.shadowDx, shadow.shadowDy, shadow.shadowColor);
        int save = canvas.save();
        if (shadow.noSolid) {
            // Only the shadow: the shape itself is cut out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(path);
            } else {
                canvas.clipPath(path, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // A child's params set again (with a changed shadow) come through here: draw anew.
        invalidate();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /** What a child's shadow looks like. */
    public static class Shadow {
        public int shadowColor = 0x33000000;
        /** Blur radius, px. */
        public float shadowRadius;
        public float shadowDx;
        public float shadowDy;
        /** Corner radius of the shape that casts the shadow, px. */
        public float cornerRadius;
        /** Colour the shape is filled with under the child (drawn opaque). */
        public int solidColor = Color.WHITE;
        /** True: only the shadow is drawn, the shape is not filled. */
        public boolean noSolid;

        public Shadow() {
        }

        public Shadow(Shadow source) {
            shadowColor = source.shadowColor;
            shadowRadius = source.shadowRadius;
            shadowDx = source.shadowDx;
            shadowDy = source.shadowDy;
            cornerRadius = source.cornerRadius;
            solidColor = source.solidColor;
            noSolid = source.noSolid;
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /** False: no shadow is drawn behind the child. */
        public boolean showShadow = true;
        private final Shadow shadow;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            shadow = new Shadow();
            shadow.shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    c.getResources().getDisplayMetrics());
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ShadowLayout_Layout);
            showShadow = a.getBoolean(R.styleable.ShadowLayout_Layout_layout_showShadow, showShadow);
            shadow.shadowColor = a.getColor(R.styleable.ShadowLayout_Layout_layout_shadowColor, shadow.shadowColor);
            shadow.shadowRadius = a.getDimension(R.styleable.ShadowLayout_Layout_layout_shadowRadius, shadow.shadowRadius);
            shadow.shadowDx = a.getDimension(R.styleable.ShadowLayout_Layout_layout_shadowDx, shadow.shadowDx);
            shadow.shadowDy = a.getDimension(R.styleable.ShadowLayout_Layout_layout_shadowDy, shadow.shadowDy);
            shadow.cornerRadius = a.getDimension(R.styleable.ShadowLayout_Layout_layout_shadowCornerRadius, shadow.cornerRadius);
            shadow.solidColor = a.getColor(R.styleable.ShadowLayout_Layout_layout_shadowSolidColor, shadow.solidColor);
            shadow.noSolid = a.getBoolean(R.styleable.ShadowLayout_Layout_layout_shadowNoSolid, shadow.noSolid);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            shadow = new Shadow();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            shadow = new Shadow();
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
            shadow = new Shadow();
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            showShadow = source.showShadow;
            shadow = new Shadow(source.shadow);
        }

        /** The child's shadow; changes show after the params are set again (view.layoutParams = it). */
        public Shadow getShadow() {
            return shadow;
        }
    }
}
