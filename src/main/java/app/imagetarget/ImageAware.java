/*
 * Contract for an image display target: it supplies size limits and a scale type for decoding, and
 * its setters report whether the image was applied.
 */
package app.imagetarget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public interface ImageAware {

	int getWidth();

	int getMaxHeight();

	int getMaxWidth();

	boolean setBitmap(Bitmap bitmap);

	boolean setDrawable(Drawable drawable);

	View getView();

	ViewScaleType getScaleType();

	boolean isReady();
}
