/*
 * Lets an image loader deliver into a view held only weakly. Size queries read the view's laid-out
 * size and fall back to its layout params. The two set calls hand the image to the subclass hooks
 * only on the main thread and only while the view still exists. Every method reads the reference
 * again, so a view collected between calls shows up as a size of 0, a null view, not ready, or a
 * false set result.
 */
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
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A laid-out width wins; before layout it is 0, so the params width is used instead, where
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative and end up as 0.
        return knownSize(view.getWidth(), params == null ? 0 : params.width);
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
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return knownSize(view.getHeight(), params == null ? 0 : params.height);
    }

    private static int knownSize(int laidOut, int layout) {
        // Examples: laidOut 300 gives 300; laidOut 0 with layout 120 gives 120; laidOut 0 with
        // layout -2 gives 0.
        return laidOut > 0 ? laidOut : Math.max(layout, 0);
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
        View view = viewOnMainThread("Bitmap");
        // False tells the loader the image was not applied, either because the call came off the
        // main thread or because the view was collected.
        if (view == null) return false;
        setBitmapOnView(bitmap, view);
        return true;
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        View view = viewOnMainThread("Drawable");
        if (view == null) return false;
        setDrawableOnView(drawable, view);
        return true;
    }

    /** The view, or null when it is gone or when called off the main thread (with a warning). */
    private View viewOnMainThread(String what) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.logWarning(what + " can be set on the view only on the main thread");
            return null;
        }
        return viewReference.get();
    }

    protected abstract void setBitmapOnView(Bitmap bitmap, View view);

    protected abstract void setDrawableOnView(Drawable drawable, View view);
}
