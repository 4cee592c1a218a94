// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which is not served here:
// an ImageView whose picture fits the view and can be zoomed (pinch, setScale) and moved
// while zoomed; the zoom is kept by its PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attacher = new PhotoViewAttacher(this);
        setScaleType(ScaleType.MATRIX);
        attacher.update();
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    /** Zooms to scale (1 = the picture fits the view), around the middle of the view. */
    public void setScale(float scale) {
        attacher.setScale(scale);
    }

    public float getScale() {
        return attacher.getScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = attacher.onTouch(event);
        return super.onTouchEvent(event) || handled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor too, before the attacher exists.
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (attacher != null) attacher.update();
    }
}
