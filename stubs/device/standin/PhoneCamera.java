// Plain stand-in for a phone's camera (a device), as a Robolectric shadow: it reports what a phone's
// back and front cameras report, hands takePicture a JPEG of the scene at the picture size (landscape,
// as a sensor gives it), and while a buffered preview callback is set and the preview runs, fills the
// queued buffers with NV21 frames of the scene at the preview size, about 15 a second on the main looper.
package standin;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.uniplugin.util.SYUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Map;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    /** The picture in front of the lens. */
    public static Bitmap scene;

    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private boolean running;

    @Implementation
    protected static Camera open(int cameraId) {
        // A camera opens with its own defaults, not the parameters its last user set.
        ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters").remove(cameraId);
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
        parameters.set("picture-size-values", "1920x1080,1280x720,640x480");
        parameters.set("focus-mode-values", "auto,continuous-video,continuous-picture");
        parameters.set("whitebalance-values", "auto,daylight");
        parameters.set("flash-mode-values", "off,on,auto,torch");
        parameters.set("max-num-focus-areas", "1");
        parameters.set("max-num-metering-areas", "1");
        return parameters;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallbackWithBuffer(previewCallback);
        callback = previewCallback;
    }

    /**
     * A plain callback here gets frames only in queued buffers, unlike Android, which fills arrays
     * of its own.
     */
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!running) {
            running = true;
            handler.postDelayed(this::nextFrame, 66);
        }
    }

    @Implementation
    protected void release() {
        super.release();
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void nextFrame() {
        if (!running) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] buffer = buffers.poll();
        if (isPreviewing() && callback != null && buffer != null) {
            Bitmap frame = Bitmap.createScaledBitmap(scene, size.width, size.height, true);
            SYUtils.bitmapToNv21(frame, size.width, size.height, buffer, new int[size.width * size.height]);
            callback.onPreviewFrame(buffer, camera);
        }
        handler.postDelayed(this::nextFrame, 66);
    }

    /**
     * Unlike android.hardware.Camera, this stub never calls the raw callback and leaves the
     * preview running after the picture, where the real camera stops it.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
        handler.post(() -> {
            if (shutter != null) shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        });
    }
}
