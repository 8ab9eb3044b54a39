/*
 * Holds the camera settings that the page sets through annotated props. It tracks the device
 * direction with an orientation listener that is enabled in the constructor, and it sends results
 * back to the page as events. It also keeps a ring of three preview-frame buffers, sized from
 * App's preview size and previewFormat. Static photo and video paths in the app's external files
 * directory are read through getFullPath by MediaMuxerThread and FileUtil. The static fields are
 * shared by every instance, so a prop such as isAutoRotate set on one component applies to all.
 */
package io.dcloud.uniplugin;

import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniComponentProp;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相机组件的状态、属性、回传事件、预览缓存与保存路径
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {
    public static boolean isAutoRotate = true;// 水印是否跟随设备旋转
    public static String imageFormat = "jpg";
    /**
     * MediaMuxerThread's video encoder stamps each frame at frameCount * 1000000 / 15
     * microseconds, so frame 30 lands at 2 s.
     */
    protected static int frameCount;// 录像的帧计数

    /**
     * A null path means getFullPath builds a new time-stamped name on its next call for that type.
     */
    private static String imagePath;
    private static String videoPath;

    protected boolean isPreviewing;
    protected boolean isRecording;
    protected boolean isAutoPreview = true;
    protected int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    protected String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    protected boolean autoFocus = true;
    protected int previewFormat;// 预览格式每像素的位数
    protected String imageFileName;
    protected String imageSavePath;
    protected String videoSavePath;
    protected boolean isSave2Album;
    protected boolean isAbleLandscape;
    protected String direction = "normal";// 拍摄方向：normal、left、right、reverse

    /**
     * Returned as-is in onWaterMarkClick events: the project map for type 1, and an entry of the
     * image or tag list, chosen by index, for the other types.
     */
    protected Map<String, Object> mProjectData;
    protected Map<String, Object> mTableData;
    protected List<Map<String, Object>> mImageData;
    protected List<Map<String, Object>> mTagData;

    protected OrientationEventListener orientationEventListener;
    /**
     * Three preview buffers reused in turn; getCacheBuffer(int) creates them on first use.
     */
    private byte[][] cacheBuffers;
    private int cacheIndex;

    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // Enabled right away, so direction follows the device from construction on.
        orientationEventListener = new OrientationEventListener(instance.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports unknown when the device lies flat, and direction then keeps
                // its last value.
                if (orientation == ORIENTATION_UNKNOWN) return;
                // 顺时针转到横屏（左侧朝上）为right，逆时针为left，与拍照时的旋转方向对应
                if (orientation >= 45 && orientation < 135) {
                    direction = "right";
                } else if (orientation >= 135 && orientation < 225) {
                    direction = "reverse";
                } else if (orientation >= 225 && orientation < 315) {
                    direction = "left";
                } else {
                    direction = "normal";
                }
            }
        };
        orientationEventListener.enable();
    }

    @UniComponentProp(name = "isSave2Album")
    public void setSave2Album(boolean save2Album) {
        isSave2Album = save2Album;
    }

    @UniComponentProp(name = "isAbleLandscape")
    public void setAbleLandscape(boolean ableLandscape) {
        isAbleLandscape = ableLandscape;
    }

    @UniComponentProp(name = "isAutoPreview")
    public void setAutoPreview(boolean autoPreview) {
        isAutoPreview = autoPreview;
    }

    @UniComponentProp(name = "isAutoRotate")
    public void setAutoRotate(boolean autoRotate) {
        isAutoRotate = autoRotate;
    }

    /**
     * 回传事件给页面
     */
    protected void backData(String event, int code, String msg) {
        // Only the two success events carry a path; every other event carries just code and msg.
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("msg", msg);
        if ("onTakePhotoSuccess".equals(event)) data.put("imageSavePath", imageSavePath);
        if ("onRecordSuccess".equals(event)) data.put("videoSavePath", videoSavePath);
        fireEvent(event, data);
    }

    /**
     * 预览帧缓存：一帧的字节数为 宽*高*每像素位数/8
     */
    protected void initCacheBuffer() {
        // For example, a 1920x1080 preview at 12 bits per pixel gives 1920*1080*12/8 = 3,110,400
        // bytes per buffer. Resetting cacheIndex to 0 makes the next getCacheBuffer() hand out
        // buffer 1.
        cacheBuffers = new byte[3][App.previewWidth * App.previewHeight * previewFormat / 8];
        cacheIndex = 0;
    }

    protected byte[] getCacheBuffer() {
        // Steps through 1, 2, 0 and repeats, so a buffer is handed out again only after the other
        // two.
        cacheIndex = (cacheIndex + 1) % 3;
        return getCacheBuffer(cacheIndex);
    }

    protected byte[] getCacheBuffer(int index) {
        // Lazy creation lets destroyCacheBuffer drop the buffers; the next access reallocates them
        // from the current preview size and format.
        if (cacheBuffers == null) initCacheBuffer();
        return cacheBuffers[index];
    }

    protected void destroyCacheBuffer() {
        cacheBuffers = null;
    }

    /**
     * 当前照片（1）或视频（2）在沙盒内的完整路径，首次调用时生成新文件名
     */
    public static String getFullPath(int type) {
        // The same name is returned until resetFullPath clears it, so every writer for one capture
        // uses the same file.
        if (type == 1 && imagePath == null) imagePath = newPath("lq_img_", "." + imageFormat);
        if (type == 2 && videoPath == null) videoPath = newPath("lq_video_", ".mp4");
        return type == 1 ? imagePath : videoPath;
    }

    public static void resetFullPath(int type) {
        if (type == 1) imagePath = null;
        if (type == 2) videoPath = null;
    }

    private static String newPath(String prefix, String suffix) {
        File dir = LuanQingCamera.contextHolder.getContext().getExternalFilesDir(null);
        // The name is the prefix, then the current time in milliseconds, then the suffix, e.g.
        // lq_img_ plus the millis plus .jpg.
        return new File(dir, prefix + System.currentTimeMillis() + suffix).getAbsolutePath();
    }

    /**
     * 水印点击事件：type 1 文字，2 图片，4 标签
     */
    public class WaterMarkClickEvent implements View.OnClickListener {
        private final int type;
        private final int index;

        public WaterMarkClickEvent(int type, int index) {
            this.type = type;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Map<String, Object> data = new HashMap<>();
            data.put("type", type);
            data.put("index", index);
            // Type 1 sends the whole project map; any other type picks by index, type 2 from the
            // image list and every other type from the tag list.
            data.put("data", type == 1 ? mProjectData : type == 2 ? mImageData.get(index) : mTagData.get(index));
            fireEvent("onWaterMarkClick", data);
        }
    }
}
