package app.imagetarget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import app.util.Logger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * {@link ImageAware} over a weakly held view, so a pending image load does not keep the view
 * alive. Subclasses put the image on the view.
 */
public abstract class ViewTarget implements ImageAware {

    protected Reference<View> viewReference;

    public ViewTarget(View view) {
        viewReference = new WeakReference<>(view);
    }

    /** The view's laid-out width, else its layout width when that is a size, else 0. */
    @Override
    public int getWidth() {
        View view = viewReference.get();
        if (view == null) return 0;
        if (view.getWidth() > 0) return view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.width > 0 ? params.width : 0;
    }

    @Override
    public int getMaxWidth() {
        return getWidth();
    }

    /** Same as the width: the laid-out height, else the layout height when a size, else 0. */
    @Override
    public int getMaxHeight() {
        View view = viewReference.get();
        if (view == null) return 0;
        if (view.getHeight() > 0) return view.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.height > 0 ? params.height : 0;
    }

    @Override
    public ViewScaleType getScaleType() {
        return ViewScaleType.CROP;
    }

    @Override
    public View getView() {
        return viewReference.get();
    }

    /** True while the view has not been collected. */
    @Override
    public boolean isReady() {
        return viewReference.get() != null;
    }

    @Override
    public boolean setBitmap(Bitmap bitmap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.logWarning("Bitmap can be set on the view only on the main thread");
            return false;
        }
        View view = viewReference.get();
        if (view == null) return false;
        setBitmapOnView(bitmap, view);
        return true;
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.logWarning("Drawable can be set on the view only on the main thread");
            return false;
        }
        View view = viewReference.get();
        if (view == null) return false;
        setDrawableOnView(drawable, view);
        return true;
    }

    protected abstract void setBitmapOnView(Bitmap bitmap, View view);

    protected abstract void setDrawableOnView(Drawable drawable, View view);
}
