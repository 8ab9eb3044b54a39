/*
 * Runs under Robolectric as the host of LuanQingCamera and plays a script of calls against it.
 * Host builds an activity, grants permissions and mounts the component. It then hands the
 * component its surface as if the surface had been created and sized. run reads the calls file
 * line by line, skipping blank lines and lines starting with #, prints every event, and copies any
 * file an event names into the out folder. A script line is wait, pause, resume, destroy, turn,
 * tap, or the name of a JS method or prop, followed by an optional argument.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniComponentProp;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import standin.AlbumProvider;
import standin.MediaDevices;
import standin.PhoneCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the uni-app host's part for the component under Robolectric and runs a calls file.
 * mvn -q test -Dtest=CameraExample [-Dscene=picture] [-Dcalls=file] [-Dout=folder]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraExample {

    @Test
    public void run() throws Exception {
        // The out, scene and calls properties choose the output folder, scene image and script;
        // each has a default under the project.
        File out = new File(System.getProperty("out", "target/example-out"));
        out.mkdirs();
        Host host = new Host(System.getProperty("scene", "src/test/resources/example/scene.png"), true);
        // Copies every event value that names an existing file, so photos and videos saved during
        // the run land in out under their own names.
        host.listener = (type, params) -> {
            System.out.println("event " + type + " " + params);
            for (Object value : params.values()) {
                File file = value instanceof String ? new File((String) value) : null;
                if (file != null && file.isFile()) {
                    try {
                        Files.copy(file.toPath(), new File(out, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        };
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "src/test/resources/example/calls.txt")).toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) host.call(line.trim());
        }
    }

    /** What the host does: mounts the component in an activity and passes calls, touches and turns to it. */
    public static class Host {
        /**
         * setup() creates, starts and resumes the activity before the camera is built.
         */
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final LuanQingCamera camera;
        /**
         * Registers the album provider under the MediaStore authority, so that MediaStore inserts
         * made while saving reach it.
         */
        public final AlbumProvider album = Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);
        /**
         * events and data are parallel lists: entry i of events is the type and code of an event,
         * and entry i of data holds its params.
         */
        public final List<String> events = new ArrayList<>();
        public final List<Map<String, Object>> data = new ArrayList<>();
        public UniSDKInstance.EventListener listener;
        private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

        public Host(String scene, boolean allow) throws Exception {
            // Stores the decoded scene on PhoneCamera, the camera shadow installed by @Config.
            PhoneCamera.scene = BitmapFactory.decodeFile(scene);
            MediaDevices.install();
            // Adds an accelerometer so that the component's OrientationEventListener can register
            // and receive turn events.
            shadowOf(sensorManager()).addSensor(accelerometer);
            // With allow false, none of the three permissions is granted.
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA",
                        "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
            }
            UniSDKInstance instance = new UniSDKInstance(activity, "1");
            // Each event is recorded before the optional listener sees it, so last() works even
            // without a listener.
            instance.setEventListener((type, params) -> {
                events.add(type + " " + params.get("code"));
                data.add(params);
                if (listener != null) listener.onEvent(type, params);
            });
            camera = new LuanQingCamera(instance, new AbsVContainer(), new AbsComponentData());
            View view = camera.getHostView();
            activity.setContentView(view);
            // Runs pending main-looper work so that the view is laid out before its size is read.
            idle(0);
            SurfaceHolder holder = ((SurfaceView) view.findViewById(R.id.mSurfaceView)).getHolder();
            // Calls the surface callbacks directly with the laid-out size.
            camera.surfaceCreated(holder);
            camera.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            idle(0);
        }

        /** The data of the last event of that type, or null. */
        public Map<String, Object> last(String type) {
            // Searches from the end; the trailing space keeps a type from matching a longer type
            // that begins with it.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).startsWith(type + " ")) return data.get(i);
            }
            return null;
        }

        private SensorManager sensorManager() {
            return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        }

        /** Lets that much time pass on the main looper. */
        public void idle(long ms) {
            // Advances Robolectric's main looper clock and runs any tasks that fall due within ms.
            shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        }

        public void call(String line) throws Exception {
            // Splits only once, so the argument keeps its spaces; e.g. tap 100 200 gives tap and
            // 100 200.
            String[] parts = line.split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : null;
            switch (parts[0]) {
                case "wait": idle(Long.parseLong(arg)); return;
                case "pause": camera.onActivityPause(); return;
                case "resume": camera.onActivityResume(); return;
                case "destroy": camera.onActivityDestroy(); return;
                case "turn": turn(Integer.parseInt(arg)); return;
                case "tap": {
                    String[] xy = arg.split(" ");
                    View surface = camera.getHostView().findViewById(R.id.mSurfaceView);
                    long now = SystemClock.uptimeMillis();
                    // Sends only a DOWN event, at the given coordinates in the surface view.
                    surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    return;
                }
                // Any other word names a method or prop; its argument is parsed as JSON and turned
                // into maps, lists and plain values.
                default: invoke(parts[0], arg == null ? null : toJava(new JSONTokener(arg).nextValue()));
            }
            // Lets main-thread work queued by the call run before the next line; the direct cases
            // return earlier, and wait, turn and tap idle on their own.
            idle(0);
        }

        /** Calls a @UniJSMethod by its name, or sets a @UniComponentProp by its name. */
        public void invoke(String name, Object arg) throws Exception {
            // The first public method whose @UniJSMethod name or @UniComponentProp name matches is
            // used; a method with no parameters ignores arg.
            for (Method method : camera.getClass().getMethods()) {
                UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
                if ((method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(name)) || (prop != null && prop.name().equals(name))) {
                    if (method.getParameterCount() == 0) method.invoke(camera);
                    else method.invoke(camera, arg);
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + name);
        }

        /** An accelerometer event that OrientationEventListener reads as this angle. */
        public void turn(int degrees) {
            // Builds gravity along the angle so that the listener computes the same degrees back.
            // For example, 90 gives angle 0 and values (-9.81, 0, 0), which the listener reads as
            // 90 and BaseCamera maps to right.
            double angle = Math.toRadians(90 - degrees);
            float[] values = {(float) (-9.81 * Math.cos(angle)), (float) (9.81 * Math.sin(angle)), 0};
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
            idle(0);
        }

        /**
         * Converts org.json values recursively into HashMap and ArrayList so that props receive
         * plain Java collections; any other value is returned unchanged.
         */
        private static Object toJava(Object json) throws Exception {
            if (json instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, toJava(((JSONObject) json).get(key)));
                }
                return map;
            }
            if (json instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
                return list;
            }
            return json;
        }
    }
}
