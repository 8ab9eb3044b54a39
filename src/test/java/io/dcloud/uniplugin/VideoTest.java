/*
 * Records clips through CameraExample.Host and reads the raw output file. The file length splits
 * into whole frames of previewHeight*previewWidth*3/2 bytes plus audio in 22050-byte multiples.
 * The tests check the luma of the first frame at scene and watermark spots, that each recording
 * gets a new path scanned for the album, and that destroy mid-recording still leaves a whole file.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import standin.PhoneCamera;

import java.nio.file.Files;
import java.nio.file.Path;

/** The encoders stand-in passes frames through, so the file holds the upright YUV420SP frames and the silent PCM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    /**
     * The stop argument is "stopRecord" or "destroy". The method returns the videoSavePath of the
     * newest onRecordSuccess.
     */
    static String record(CameraExample.Host host, String stop) throws Exception {
        host.call("startRecord");
        host.call("wait 1000");
        host.call(stop);
        return (String) host.last("onRecordSuccess").get("videoSavePath");
    }

    @Test
    public void clipHoldsUprightFramesWithWatermarkAndSound() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setTextWaterMark {\"title\":\"A\",\"content\":\"b\",\"transparency\":0}");
        byte[] clip = Files.readAllBytes(Path.of(record(host, "stopRecord")));
        // Upright frames are as wide as the preview is high. With a 640x480 preview, for example,
        // a frame is 480*640*3/2 = 460800 bytes.
        int width = App.previewHeight;
        int frameSize = width * App.previewWidth * 3 / 2;
        int sound = clip.length % frameSize;
        // The remainder is the audio. 22050 bytes is a quarter second at the microphone's pace of
        // 2*44100 bytes per second, so audio arrives in whole quarter-second reads.
        assertTrue(sound > 0 && sound % 22050 == 0);
        // One second of recording yields at least ten frames.
        assertTrue(clip.length / frameSize >= 10);
        int first = 0;
        while (clip[first] == 0) first++;
        // The expected luma values come from the colours: sky (135,206,235) gives about 16+161.5 =
        // 178, forest green gives 98, and the black watermark gives 16.
        assertEquals(178, clip[first + 100 * width + 240] & 0xff, 3);
        assertEquals(98, clip[first + 600 * width + 240] & 0xff, 3);
        assertEquals(16, clip[first + 20 * width + 20] & 0xff, 3);
    }

    @Test
    public void eachRecordingItsOwnFileScannedForTheAlbum() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("isSave2Album true");
        String first = record(host, "stopRecord");
        String second = record(host, "stopRecord");
        assertNotEquals(first, second);
        // With isSave2Album on, the newest clip's path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(second));
    }

    @Test
    public void destroyWhileRecordingLeavesWholeFile() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        long length = Files.size(Path.of(record(host, "destroy")));
        int frameSize = App.previewHeight * App.previewWidth * 3 / 2;
        // Zero means the file holds only whole frames and whole audio reads, so destroy cut no
        // write short.
        assertEquals(0, length % frameSize % 22050);
        assertTrue(length > frameSize);
    }
}
