// Stand-in for the Glide WebP integration (com.zlc.glide:webpdecoder, class
// com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation), which is not served
// here. The real one applies a bitmap transformation to every frame of an animated WebP. The
// stand-in WebpDrawable has only its first frame: that frame is transformed and a new drawable of
// it returned.
package com.bumptech.glide.integration.webp.decoder;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.drawable.DrawableResource;

import java.security.MessageDigest;

public class WebpDrawableTransformation implements Transformation<WebpDrawable> {
    private final Transformation<Bitmap> wrapped;

    public WebpDrawableTransformation(Transformation<Bitmap> wrapped) {
        this.wrapped = wrapped;
    }

    @NonNull
    @Override
    public Resource<WebpDrawable> transform(@NonNull Context context,
            @NonNull Resource<WebpDrawable> resource, int outWidth, int outHeight) {
        WebpDrawable drawable = resource.get();
        Bitmap frame = drawable.getFirstFrame();
        if (frame == null) {
            return resource;
        }
        BitmapPool pool = Glide.get(context).getBitmapPool();
        Resource<Bitmap> frameResource = BitmapResource.obtain(frame, pool);
        Resource<Bitmap> transformed = wrapped.transform(context, frameResource, outWidth, outHeight);
        if (transformed.equals(frameResource)) {
            return resource;
        }
        final WebpDrawable result = new WebpDrawable(transformed.get());
        return new DrawableResource<WebpDrawable>(result) {
            @NonNull
            @Override
            public Class<WebpDrawable> getResourceClass() {
                return WebpDrawable.class;
            }

            @Override
            public int getSize() {
                Bitmap bitmap = result.getFirstFrame();
                return bitmap == null ? 0 : bitmap.getAllocationByteCount();
            }

            @Override
            public void recycle() {
            }
        };
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        wrapped.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WebpDrawableTransformation) {
            return wrapped.equals(((WebpDrawableTransformation) o).wrapped);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }
}
