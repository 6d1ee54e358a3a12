/*
 * Covers the image sizing helpers and the image view target. The first test checks three things:
 * the target's size comes from its view's layout width and max height, with a fallback when the
 * view has neither; the target displays bitmaps and drawables; and the logger writes to the image
 * loader's tag only while verbose. The second test pins sample sizes and scales for both scale
 * types, with and without power-of-two steps.
 */
package com.solravex.vtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimero.school.Fixtures;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import app.imagetarget.ImageViewTarget;
import app.util.Logger;
import app.util.SizeUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Image targets over an ImageView, target sizes, sample sizes and the UIL log. */
@RunWith(RobolectricTestRunner.class)
public class ImageSizingJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static int sample(int w, int h, int tw, int th, ViewScaleType type, boolean powerOf2) {
        return SizeUtils.calculateInSampleSize(new ImageSize(w, h), new ImageSize(tw, th), type, powerOf2);
    }

    /** An ImageViewTarget's size comes from its view, it shows images, and the logger writes to UIL's log. */
    @Test
    public void imageViewTargetSizesShowsImagesAndLogs() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageViewTarget target = new ImageViewTarget(view);
        ImageSize fallback = new ImageSize(480, 320);
        // A view with no layout params and no measured size yields the fallback.
        assertEquals("480x320", SizeUtils.getTargetSize(target, fallback).toString());
        // The width comes from the fixed 120 layout width. With a WRAP_CONTENT height, the max
        // height of 80 is used instead.
        view.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setMaxHeight(80);
        assertEquals("120x80", SizeUtils.getTargetSize(target, fallback).toString());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(target.setBitmap(bitmap));
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        ColorDrawable drawable = new ColorDrawable(0xff00ff00);
        assertTrue(target.setDrawable(drawable));
        assertSame(drawable, view.getDrawable());

        int before = ShadowLog.getLogsForTag(ImageLoader.TAG).size();
        Logger.logVerbose("size %d", 7);
        assertEquals(before, ShadowLog.getLogsForTag(ImageLoader.TAG).size());
        // Verbose is static state, so finally resets it; this keeps later tests quiet even if the
        // log call throws.
        Logger.setVerbose(true);
        try {
            Logger.logVerbose("size %d", 7);
        } finally {
            Logger.setVerbose(false);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ImageLoader.TAG);
        assertEquals(Log.DEBUG, logs.get(logs.size() - 1).type);
        assertEquals("size 7", logs.get(logs.size() - 1).msg);
    }

    /** Rule: sample sizes for FIT_INSIDE vs CROP, power-of-two rounding and the 2048 texture limit; scales. */
    @Test
    public void sampleSizesAndScales() {
        // The ratios are 1600/100 = 16 wide and 200/100 = 2 high. FIT_INSIDE must fit both sides,
        // so it takes the larger ratio: 16, or 8 in power-of-two steps. CROP takes the smaller: 2,
        // or 1 in power-of-two steps.
        assertEquals(8, sample(1600, 200, 100, 100, ViewScaleType.FIT_INSIDE, true));
        assertEquals(16, sample(1600, 200, 100, 100, ViewScaleType.FIT_INSIDE, false));
        assertEquals(1, sample(1600, 200, 100, 100, ViewScaleType.CROP, true));
        assertEquals(2, sample(1600, 200, 100, 100, ViewScaleType.CROP, false));
        // 4000/1000 = 4 and 3000/1000 = 3; CROP keeps the smaller, 3.
        assertEquals(3, sample(4000, 3000, 1000, 1000, ViewScaleType.CROP, false));
        assertEquals(1, sample(50, 50, 100, 100, ViewScaleType.CROP, false));

        // The ratio here is 1, but the 5000 width exceeds the 2048 limit. 5000/2 = 2500 still
        // does, while 5000/3 is about 1667 and does not, so plain stepping gives 3 and
        // power-of-two stepping gives 4.
        assertEquals(4, sample(5000, 100, 5000, 100, ViewScaleType.FIT_INSIDE, true));
        assertEquals(3, sample(5000, 100, 5000, 100, ViewScaleType.FIT_INSIDE, false));
        // 5000/2048 is about 2.44, rounded up to 3; a side of 2048 already fits, giving 1.
        assertEquals(3, SizeUtils.calculateSampleSizeLimit(new ImageSize(5000, 1000)));
        assertEquals(1, SizeUtils.calculateSampleSizeLimit(new ImageSize(2048, 100)));

        ImageSize src = new ImageSize(400, 300);
        // FIT_INSIDE takes the smaller of 200/400 and 200/300, which is 0.5. CROP's 0.665 matches
        // 266/400: the width scaled by 200/300 and cut to whole pixels.
        assertEquals(0.5f, SizeUtils.calculateScale(src, new ImageSize(200, 200), ViewScaleType.FIT_INSIDE, false), 0.001f);
        assertEquals(0.665f, SizeUtils.calculateScale(src, new ImageSize(200, 200), ViewScaleType.CROP, false), 0.001f);
        // A target larger than the source keeps the scale at 1 unless the last argument is true,
        // which allows the 2x upscale to 800x600.
        assertEquals(1f, SizeUtils.calculateScale(src, new ImageSize(800, 600), ViewScaleType.FIT_INSIDE, false), 0.001f);
        assertEquals(2f, SizeUtils.calculateScale(src, new ImageSize(800, 600), ViewScaleType.FIT_INSIDE, true), 0.001f);
    }
}
