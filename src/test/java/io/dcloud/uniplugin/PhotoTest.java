/*
 * Takes photos of the scene image through CameraExample.Host and decodes the saved JPEG. The
 * checks are its size, its orientation, the scene colours at fixed spots, watermark pixels, and
 * where the file goes: the album through AlbumProvider rows, public Pictures below Android Q, or
 * the media scanner. Colours are compared loosely by near().
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import standin.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * This is the colour expected in the upper part of the scene.
     */
    static final int SKY = Color.rgb(135, 206, 235);

    /**
     * Sums the absolute red, green and blue differences and accepts under 40. For example,
     * (140,200,230) against SKY gives 5+6+5 = 16, which is accepted.
     */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
                + Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    static Bitmap takePhoto(CameraExample.Host host) throws Exception {
        host.call("takePhoto");
        // The save finishes on the looper. Without idling, last("onTakePhotoSuccess") could still
        // be null and the cast below would fail.
        host.idle(100);
        return BitmapFactory.decodeFile((String) host.last("onTakePhotoSuccess").get("imageSavePath"));
    }

    @Test
    public void photoIsUprightScaledAndCarriesWatermark() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        // Transparency 0 makes the watermark opaque, so its pixels are fully visible in the photo.
        host.call("setTextWaterMark {\"title\":\"A\",\"content\":\"b\",\"transparency\":0}");
        Bitmap photo = takePhoto(host);
        assertTrue(host.events.contains("onReceiveInfo 200"));
        assertEquals(App.saveWidth, photo.getWidth());
        // Height greater than width shows the portrait frame was turned upright.
        assertTrue(photo.getHeight() > photo.getWidth());
        assertTrue(near(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 4), SKY));
        assertTrue(near(photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 3 / 4), Color.rgb(34, 139, 34)));
        // The top-left corner is near black where the opaque text watermark lies, not the scene
        // colour.
        assertTrue(near(photo.getPixel(12, 12), Color.BLACK));
    }

    @Test
    public void photoToAlbumThroughMediaStore() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("isSave2Album true");
        Bitmap photo = takePhoto(host);
        assertEquals(App.saveWidth, photo.getWidth());
        // host.album is the provider that received the insert. Its first row's display name must
        // follow lq_img_<digits>.jpg.
        assertTrue(((String) host.album.rows.get(0).get(MediaStore.MediaColumns.DISPLAY_NAME)).matches("lq_img_\\d+\\.jpg"));
    }

    @Test
    public void photoToPublicPicturesBelowAndroidQ() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("isSave2Album true");
        // Setting SDK_INT to 28 takes the pre-Q path. The finally restores 35 even if the photo
        // fails, because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Bitmap photo;
        try {
            photo = takePhoto(host);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        String path = (String) host.last("onTakePhotoSuccess").get("imageSavePath");
        assertTrue(path.contains("Pictures"));
        // The saved public path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals(App.saveWidth, photo.getWidth());
    }

    @Test
    public void landscapePhotoTurnsWithTheDevice() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("isAbleLandscape true");
        // With landscape allowed, a device turn of 90 makes the photo wider than tall, with the
        // sky on the right. At 270 the sky moves to the left.
        host.call("turn 90");
        Bitmap photo = takePhoto(host);
        assertTrue(photo.getWidth() > photo.getHeight());
        assertTrue(near(photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() / 2), SKY));
        host.call("turn 270");
        photo = takePhoto(host);
        assertTrue(near(photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2), SKY));
    }

    @Test
    public void undecodableDataAnswers2004() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        // Three bytes are not an image, so saveImage answers code 2004 as its last event.
        host.camera.saveImage(new byte[]{1, 2, 3});
        assertEquals("onReceiveInfo 2004", host.events.get(host.events.size() - 1));
    }
}
