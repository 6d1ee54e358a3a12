/*
 * Adapts an ImageView to the ViewTarget base. When the base reports no positive maximum size, the
 * view's own maximum width or height is read by reflection. The scale type comes from the view,
 * and images are applied through the ImageView setters, with animated drawables started.
 */
package app.imagetarget;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import app.util.Logger;

import java.lang.reflect.Field;

/**
 * {@link ImageAware} target that wraps an {@link ImageView ImageView}.
 */
public class ImageViewTarget extends ViewTarget {
    public ImageViewTarget(ImageView imageView) {
        super(imageView);
    }

    @Override
    public int getMaxHeight() {
        int maxHeight = super.getMaxHeight();
        // The field is consulted only when the base value is not positive; if the view is gone,
        // the base value is returned unchanged.
        if (maxHeight <= 0) {
            ImageView imageView = (ImageView) viewReference.get();
            if (imageView != null) {
                maxHeight = readIntField(imageView, "mMaxHeight");
            }
        }
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {
        int maxWidth = super.getMaxWidth();
        if (maxWidth <= 0) {
            ImageView imageView = (ImageView) viewReference.get();
            if (imageView != null) {
                maxWidth = readIntField(imageView, "mMaxWidth");
            }
        }
        return maxWidth;
    }

    @Override
    public ViewScaleType getScaleType() {
        ImageView imageView = (ImageView) viewReference.get();
        if (imageView != null) {
            // The live view's scale type wins; the base class decides only when the view is no
            // longer available.
            return ViewScaleType.fromImageView(imageView);
        }
        return super.getScaleType();
    }

    @Override
    protected void setBitmapOnView(Bitmap bitmap, View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    @Override
    protected void setDrawableOnView(Drawable drawable, View view) {
        ((ImageView) view).setImageDrawable(drawable);
        // An AnimationDrawable stays on its first frame until started, so it is started after
        // being set.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    public ImageView getView() {
        return (ImageView) super.getView();
    }

    /**
     * Reads a named int field declared on ImageView. Values of 0 or below, or Integer.MAX_VALUE,
     * give 0, and so do read failures. SizeUtils.getTargetSize then falls back to its default size
     * for that dimension.
     */
    private static int readIntField(Object object, String fieldName) {
        int result = 0;
        try {
            final Field declaredField = ImageView.class.getDeclaredField(fieldName);
            // Lets a non-public field be read; without it, get throws and the result stays 0.
            declaredField.setAccessible(true);
            int value = (int) declaredField.get(object);
            if (value > 0 && value < Integer.MAX_VALUE) {
                result = value;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers always receive 0 rather than an
            // error.
            Logger.logException(e);
        }
        return result;
    }
}
