package app.util;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import app.imagetarget.ImageAware;

/**
 * Calculations of target image size, sample size and scale.
 */
public final class SizeUtils {

	/**
	 * Square limit used by fitSampleSize and calculateSampleSizeLimit; set once when the class
	 * loads.
	 */
	private static ImageSize maxTextureSize;

	static {
		int[] maxTextureSizeArray = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
		int maxBitmapSizeFromGL = Math.max(maxTextureSizeArray[0], 2048); // at least 2048, also when the GL query fails
		maxTextureSize = new ImageSize(maxBitmapSizeFromGL, maxBitmapSizeFromGL);
		
	}

	/**
	 * Computes sample size for downscaling image size (<b>srcSize</b>) to target size (<b>targetSize</b>). Sample size is the number of pixels in
	 * either dimension that correspond to a single pixel in the result image. The result is also raised so that the image fits the max texture size.
	 * 
	 * @param srcSize
	 *            Original (image) size
	 * @param targetSize
	 *            Target (view) size
	 * @param viewScaleType
	 *            {@link ViewScaleType} for converting image to view
	 * @param powerOf2Scale
	 *            <i>true</i> - if sample size must be a power of 2 (1, 2, 4, 8, ...)
	 * @return Computed sample size
	 */
	public static int calculateInSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean powerOf2Scale) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();

		int scale = 1;
		// Example 4000x3000 into 1000x1000: FIT_INSIDE gives 2 with powers of 2, else max(4,3)=4;
		// CROP gives 2, else min(4,3)=3. Non-power-of-2 branches divide by the target, so it must
		// be positive. Other scale types keep 1.
		switch (viewScaleType) {
		case FIT_INSIDE:
			if (powerOf2Scale) {
				final int halfWidth = srcWidth / 2;
				final int halfHeight = srcHeight / 2;
				while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
					scale *= 2;
				}
			} else {
				scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
			}
			break;
		case CROP:
			if (powerOf2Scale) {
				final int halfWidth = srcWidth / 2;
				final int halfHeight = srcHeight / 2;
				while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
					scale *= 2;
				}
			} else {
				scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
			}
			break;
		}

		// Integer division gives 0 when the source is smaller than the target.
		if (scale < 1) {
			scale = 1;
		}
		// Applied last so the texture limit can only raise the sample size, never lower it.
		scale = fitSampleSize(srcWidth, srcHeight, scale, powerOf2Scale);

		return scale;
	}

	/**
	 * Computes scale of target size to fit in source size
	 * 
	 * @param srcSize
	 *            Original (image) size
	 * @param targetSize
	 *            Target (view) size
	 * @param viewScaleType
	 *            {@link ViewScaleType} for converting image to view
	 * @param stretch
	 *            Whether target size may be upscaled
	 * @return Computed scale
	 */
	public static float calculateScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();

		float dw = srcWidth / (float) targetWidth;
		float dh = srcHeight / (float) targetHeight;

		int nw, nh;
		// Example 400x300 into 200x200 with FIT_INSIDE: dw=2, dh=1.5, so nw=200, nh=150 and the
		// scale is 200/400=0.5.
		if ((viewScaleType == ViewScaleType.FIT_INSIDE && dw >= dh) || (viewScaleType == ViewScaleType.CROP && dw < dh)) {
			nw = targetWidth;
			nh = (int) (srcHeight / dw);
		} else {
			nw = (int) (srcWidth / dh);
			nh = targetHeight;
		}

		float scale = 1;
		// Without stretch only a downscale is returned; matching or exceeding the source in either
		// dimension gives 1.
		if ((!stretch && nw < srcWidth && nh < srcHeight) || (stretch && nw != srcWidth && nh != srcHeight)) {
			scale = nw / (float) srcWidth;
		}

		return scale;
	}

	/**
	 * Computes minimal sample size for downscaling image so result image size won't exceed max OpenGL texture size.
	 * 
	 * @param srcSize
	 *            Original image size
	 * @return Sample size
	 */
	public static int calculateSampleSizeLimit(ImageSize srcSize) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = maxTextureSize.getWidth();
		int targetHeight = maxTextureSize.getHeight();

		// Example: 5000 px against a 2048 limit gives ceil(2.44)=3.
		int widthScale = (int) Math.ceil((float) srcWidth / targetWidth);
		int heightScale = (int) Math.ceil((float) srcHeight / targetHeight);

		return Math.max(widthScale, heightScale);
	}

	/**
	 * Raises the sample size until both divided sides fit the texture limit. Doubling keeps a
	 * power-of-2 start a power of 2. The start must be at least 1, or the loop divides by zero or
	 * never grows.
	 */
	private static int fitSampleSize(int srcWidth, int srcHeight, int targetSampleSize, boolean powerOf2Scale) {
		int maxWidth = maxTextureSize.getWidth();
		int maxHeight = maxTextureSize.getHeight();

		int scale = targetSampleSize;
		while (true) {
			int testDimension1 = srcWidth / scale;
			int testDimension2 = srcHeight / scale;
			if (testDimension1 > maxWidth || testDimension2 > maxHeight) {
				if (powerOf2Scale) {
					scale *= 2;
				} else {
					scale++;
				}
			} else {
				break;
			}
		}
		return scale;
	}

	/** Returns target image size for the image aware; a dimension that is not positive falls back to the default target size. */
	public static ImageSize getTargetSize(ImageAware ia, ImageSize defaultTargetSize) {
		int width = ia.getMaxWidth();
		if (width <= 0)
			width = defaultTargetSize.getWidth();

		int height = ia.getMaxHeight();
		if (height <= 0)
			height = defaultTargetSize.getHeight();

		return new ImageSize(width, height);
	}
}
