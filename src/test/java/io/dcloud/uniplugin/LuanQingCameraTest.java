/*
 * Mounts the camera component through CameraExample.Host and then drives it with text commands
 * such as "takePhoto" or "tap x y". The constructor gets the scene image and the answer to the
 * permission request. The tests assert on the host's events list (strings like "onReceiveInfo
 * 400"), on its data maps, and on views inside the component's host view. Every test uses the
 * PhoneCamera shadow except one, which uses BusyCamera. camera(host) reads the component's private
 * camera field, so a null there means that no camera is open.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class LuanQingCameraTest {
    static final String SCENE = "src/test/resources/example/scene.png";

    static Camera camera(CameraExample.Host host) {
        // Reads the field named "camera" by reflection. It is null when no camera was ever opened,
        // and after a stop has released the camera.
        return ReflectionHelpers.getField(host.camera, "camera");
    }

    static String msg(CameraExample.Host host) {
        // Takes "msg" from the newest data entry. It throws if no data has been sent yet.
        return (String) host.data.get(host.data.size() - 1).get("msg");
    }

    @Test
    public void mountAsksPermissionThenPreviews() throws Exception {
        // Passing true grants the permission. By the time the constructor returns, the preview is
        // already running.
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        ShadowCamera shadow = Shadow.extract(camera(host));
        assertTrue(shadow.isPreviewing());
        // 640 is the preview width chosen from the sizes that PhoneCamera reports.
        assertEquals(640, camera(host).getParameters().getPreviewSize().width);
    }

    @Test
    public void refusedPermissionStartsNothing() throws Exception {
        // Passing false refuses the permission, so no camera is opened.
        CameraExample.Host host = new CameraExample.Host(SCENE, false);
        assertNull(camera(host));
        host.call("takePhoto");
        // With no camera, takePhoto answers code 400 as its last event.
        assertEquals("onReceiveInfo 400", host.events.get(host.events.size() - 1));
        host.call("tap 10 10");
        // A tap shows no focus mark while there is no camera.
        assertEquals(View.GONE, host.camera.getHostView().findViewById(R.id.mClickFocusView).getVisibility());
        host.call("startRecord");
        assertEquals("onReceiveInfo 400", host.events.get(host.events.size() - 1));
        host.call("stopRecord");
        // Stopping a recording that never began reports no onRecordSuccess; last answers null for
        // a missing event.
        assertNull(host.last("onRecordSuccess"));
    }

    /** Another app holds the camera: open throws, as a phone's does. */
    @Implements(Camera.class)
    public static class BusyCamera extends PhoneCamera {
        /**
         * Only open(int) is replaced; everything else comes from PhoneCamera. Every open attempt
         * fails, so the component ends up holding no camera.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraLeavesNoPreview() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        assertNull(camera(host));
        host.call("takePhoto");
        assertEquals("onReceiveInfo 400", host.events.get(host.events.size() - 1));
    }

    @Test
    public void switchesCamera() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        host.call("openFront");
        // getLastOpenedCameraId keeps the id passed to the latest open, which shows that switching
        // reopens the camera with the front id.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        host.call("openBack");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashModes() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        // With a null argument, openFlash sets the mode "on".
        host.invoke("openFlash", null);
        assertEquals("on", camera(host).getParameters().getFlashMode());
        host.call("openFlash torch");
        assertEquals("torch", camera(host).getParameters().getFlashMode());
        host.call("closeFlash");
        assertEquals("off", camera(host).getParameters().getFlashMode());
    }

    @Test
    public void focusModes() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        host.call("closeAutoFocus");
        // Only the absence of continuous-video is checked, because the mode set by closing is not
        // pinned down here.
        assertFalse("continuous-video".equals(camera(host).getParameters().getFocusMode()));
        host.call("openAutoFocus");
        assertEquals("continuous-video", camera(host).getParameters().getFocusMode());
    }

    @Test
    public void manualPreviewAnswersBothWays() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        // The preview is already running, so this call only reports a msg instead of restarting.
        host.call("startPreviewByUser");
        assertEquals("当前已是预览状态，无需重复开启", msg(host));
        // Auto preview is turned off first. Otherwise the surfaceChanged call below could reopen
        // the camera.
        host.call("isAutoPreview false");
        host.call("stopPreviewByUser");
        // Stopping releases the camera, so the field is cleared.
        assertNull(camera(host));
        host.call("stopPreviewByUser");
        assertEquals("当前不是预览状态，无需停止预览", msg(host));
        SurfaceView surface = host.camera.getHostView().findViewById(R.id.mSurfaceView);
        // A surface change while auto preview is off must leave the camera closed, as the next
        // assert confirms.
        host.camera.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        assertNull(camera(host));
        host.call("startPreviewByUser");
        assertNotNull(camera(host));
    }

    @Test
    public void tapSetsFocusAreaAndShowsMarkForOneSecond() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        View surface = host.camera.getHostView().findViewById(R.id.mSurfaceView);
        // The tap is made at x 160 and at 90% of the surface height.
        host.call("tap 160 " + surface.getHeight() * 0.9f);
        Camera.Area area = camera(host).getParameters().getFocusAreas().get(0);
        assertEquals(-100, area.rect.left);
        // Camera.Area coordinates span -1000 to 1000. The box is 200 units tall, and a tolerance
        // of 5 absorbs rounding in the mapping from view to sensor.
        assertEquals(700, area.rect.top, 5);
        assertEquals(area.rect.top + 200, area.rect.bottom);
        // Metering uses the same rectangle as focus.
        assertEquals(camera(host).getParameters().getMeteringAreas().get(0).rect, area.rect);
        View mark = host.camera.getHostView().findViewById(R.id.mClickFocusView);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The mark is drawn 40 pixels left of the tap point: 160 - 40 = 120.
        assertEquals(120f, mark.getX(), 0);
        // Advancing the looper by 1000 ms runs the delayed hide.
        host.idle(1000);
        assertEquals(View.GONE, mark.getVisibility());
    }

    @Test
    public void lifecycleEventsAndDestroyReleasesCamera() throws Exception {
        CameraExample.Host host = new CameraExample.Host(SCENE, true);
        // The shadow is taken before destroy, because the field is null afterwards.
        ShadowCamera shadow = Shadow.extract(camera(host));
        host.call("pause");
        host.call("resume");
        host.call("startRecord");
        // The recording runs for 200 ms before destroy stops it.
        host.call("wait 200");
        host.call("destroy");
        // Pause, resume and startRecord each answer 200. Destroy then finishes the open recording
        // with onRecordSuccess before reporting its own 200.
        assertTrue(String.join(",", host.events).contains(
                "onReceiveInfo 200,onReceiveInfo 200,onReceiveInfo 200,onRecordSuccess 200,onReceiveInfo 200"));
        assertEquals("组件生命周期 onActivityDestroy", msg(host));
        assertTrue(shadow.isReleased());
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder)
                ((SurfaceView) host.camera.getHostView().findViewById(R.id.mSurfaceView)).getHolder();
        // After destroy, the component is no longer a callback of the surface holder.
        assertFalse(holder.getCallbacks().contains(host.camera));
    }
}
