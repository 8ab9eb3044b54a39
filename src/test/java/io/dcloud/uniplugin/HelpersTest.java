/*
 * Checks the static helpers in SYUtils and Utils against fixed inputs with exact expected outputs.
 * The checks cover YUV frame turning and chroma reordering, ARGB to NV21 conversion, preview and
 * picture size choice from the parameters of the PhoneCamera shadow, plane geometry and a
 * transform matrix, and a few value conversions. Native graphics mode lets Bitmap and Matrix
 * compute real results.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import io.dcloud.uniplugin.util.SYUtils;
import io.dcloud.uniplugin.util.Utils;
import standin.PhoneCamera;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    // 4x2 NV21: Y 0..7, then one row of chroma: V0 U0 V1 U1
    static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};

    @Test
    public void yuvTurnsAndReorders() {
        byte[] out = new byte[12];
        // Turning 90 degrees reads each Y column from bottom to top: column 0 holds 0 over 4, so
        // it becomes 4,0, then 5,1 and so on. The single chroma row of two pairs keeps its order.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, SYUtils.rotateYUV420Degree90(FRAME, out, 4, 2));
        // At 180 degrees the Y bytes run fully reversed, and the two V/U pairs swap places while V
        // stays ahead of U inside each pair.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, SYUtils.rotateYUV420Degree180(FRAME, out, 4, 2));
        // At 270 degrees the columns are read from the right, top to bottom: column 3 gives 3,7.
        // The chroma pairs swap as they do at 180.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, SYUtils.rotateYUV420Degree270(FRAME, out, 4, 2));
        SYUtils.NV21toI420SemiPlanar(FRAME, out, 4, 2);
        // Y is copied unchanged and each V/U pair is swapped to U,V, so 10,11 becomes 11,10.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 10, 13, 12}, out);
    }

    @Test
    public void argbToNv21FillsEveryChromaPair() {
        // A 2x2 frame needs four Y bytes plus one V/U pair, six bytes in all.
        byte[] yuv = new byte[6];
        SYUtils.argbToNv21(new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE}, 2, 2, yuv);
        // White gives luma 235 and neutral chroma 128 in both bytes of the one pair.
        assertArrayEquals(new byte[]{(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128}, yuv);
        Bitmap small = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        // A 1x2 bitmap does not match the requested 2x2 size, and bitmapToNv21 answers null.
        assertNull(SYUtils.bitmapToNv21(small, 2, 2, yuv, new int[4]));
    }

    @Test
    public void sizeChoice() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // The expected widths follow from the size lists PhoneCamera reports. A near miss such as
        // 1910x1075 still picks 1920, and a portrait 400x700 request picks 1280.
        assertEquals(1280, Utils.getOptimalSizeByBest(parameters, 1920, 1080).width);
        assertEquals(640, Utils.getOptimalSizeByBest(parameters, 470, 320).width);
        assertEquals(1920, Utils.getOptimalPictureSize(parameters, 1910, 1075).width);
        assertEquals(640, Utils.getOptimalPictureSize(parameters, 640, 480).width);
        assertEquals(1280, Utils.getOptimalPictureSize(parameters, 400, 700).width);
    }

    @Test
    public void geometry() {
        assertEquals(45f, Utils.degree(1, 1), 1e-4);
        // The angle from (0,0) to (1,0) comes out as -180, not 0.
        assertEquals(-180f, Utils.angleBetweenPoints(0, 0, 1, 0), 1e-4);
        assertEquals(5.0, Utils.spacing(0, 0, 3, 4), 1e-9);
        Matrix expected = new Matrix();
        // Scale y by 2 and shift by -500: a 1000-high surface scaled to 2000 keeps its middle at
        // 1000*2-500 = 1500-...; concretely the centre 500 maps to 500*2-500 = 500, so the stretch
        // stays centred.
        expected.setValues(new float[]{1, 0, 0, 0, 2, -500, 0, 0, 1});
        assertEquals(expected, Utils.calculateSurfaceHolderTransform(1000, 1000, 500, 1000));
    }

    @Test
    public void dataValues() {
        // A missing key answers an empty string rather than null.
        assertEquals("", Utils.getValueByKey(Collections.emptyMap(), "title"));
        assertEquals(255, Utils.getAlphaValue255(0));
        // Transparency 50 gives half of 255 rounded down, 127; transparency 0 gives full alpha,
        // 255.
        assertEquals(127, Utils.getAlphaValue255(50));
        // A file URI resolves to its plain path.
        assertEquals("/sdcard/a.jpg", Utils.uriToFileApiQ(RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/a.jpg")));
    }
}
