/*
 * Runs a camera preview as a uni-app native component, takes photos and records video with
 * overlaid watermark views. The component lays out a SurfaceView and a watermark overlay. Surface
 * callbacks and the JS methods open and release one android.hardware.Camera through startPreview
 * and stopPreview, which keep the camera field and the isPreviewing flag in step. Photos come back
 * through takePicture, are rotated, scaled, cropped and merged with the overlay, then saved. While
 * isRecording is set, each preview frame goes to MediaMuxerThread with a cached bitmap of the
 * overlay. The watermark setters rebuild that bitmap by raising isChangeWaterMark.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Preview, permission, capture and recording settings such as cameraType, flashMode, autoFocus,
 * isPreviewing and isRecording are inherited fields that the methods below read and reset.
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Static, so every instance shares one holder; surfaceChanged replaces it and
     * onActivityDestroy clears it.
     */
    public static ContextHolder contextHolder;

    /**
     * Non-null only between a successful Camera.open in startPreview and stopPreview; the touch
     * handler, takePhoto and startRecord test it before use.
     */
    private Camera camera;
    private FrameLayout frameLayout;
    private SurfaceView surfaceView;
    private View mClickFocusView;
    private RelativeLayout mWaterMarkRootView;
    private SurfaceHolder mHolder;
    /**
     * Slot i holds the view tagged "img" + i that this class created; slots past the latest list
     * are nulled, but the array never shrinks.
     */
    private WaterMark4Image[] waterMark4Images;
    private WaterMark4Tag[] waterMark4Tags;

    /**
     * Starts true, so the first recorded frame renders the overlay; each watermark setter raises
     * it again and onPreviewFrame lowers it after rendering.
     */
    protected boolean isChangeWaterMark = true;
    /**
     * Overlay bitmap passed with every recorded frame; it is rebuilt only when the flag above is
     * set and the overlay has child views.
     */
    protected Bitmap lastWaterMark = null;

    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Public forwarder to the private handler below, so the permission callback built in
     * checkPermission can deliver results to this component.
     */
    public void handlePermissionResult(List<String> permissions, boolean all) {
        onPermissionResult(permissions, all);
    }

    /**
     * 权限结果回调接口
     */
    private void onPermissionResult(List<String> permissions, boolean all) {
        UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
        // Partial grants are only logged; the preview stays closed until a later request grants
        // everything.
        if (all) {//如果授权所有权限成功了
            startPreview();
        }
    }

    /**
     * Handler created without a Looper argument, so it binds to the thread that builds this
     * component.
     */
    private FocusViewHandler focusViewHandler = new FocusViewHandler();

    /**
     * Message 1, posted one second after each tap, hides the focus marker.
     */
    private class FocusViewHandler extends Handler {

        private void hideFocusView() {
            if (mClickFocusView != null) {
                mClickFocusView.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The context is cast to Activity so hiding runs on the UI thread; a component whose
            // instance or context is gone does nothing.
            if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return;
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> hideFocusView());
        }
    }

    /**
     * Inflates the layout, wires tap-to-focus on the preview and registers this class as the
     * surface callback, so camera work starts only when the surface reports its size.
     */
    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {// 获取需要的布局加载进去
        View view = LayoutInflater.from(context).inflate(R.layout.main_view, null);
        frameLayout = view.findViewById(R.id.mFrameLayout);
        surfaceView = view.findViewById(R.id.mSurfaceView);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before a preview starts or after it stops there is no camera to focus.
                if (camera == null) return false;
                // Maps the tap into the camera area space of -1000..1000 on each axis, for example
                // a tap at x = 540 on a 1080-wide view gives 0.5 * 2000 - 1000 = 0.
                int x1 = (int) ((event.getX() / surfaceView.getWidth()) * 2000 - 1000);
                int y1 = (int) ((event.getY() / surfaceView.getHeight()) * 2000 - 1000);
                Rect rect = new Rect();
                // Builds a 200-unit square around the tap clamped to the valid range, so a tap at
                // the left edge (x1 = -1000) gives left -1000 and right -900.
                rect.left = Math.max(x1 - 100, -1000);
                rect.top = Math.max(y1 - 100, -1000);
                rect.right = Math.min(x1 + 100, 1000);
                rect.bottom = Math.min(y1 + 100, 1000);

                //设置焦点视图和显示位置
                int size = WXViewUtils.dip2px(80);
                int toLeft = (int) event.getX();
                // Adding the view's own Y converts the tap into the parent's coordinates, where
                // the marker is positioned.
                int toTop = (int) (event.getY() + v.getY());
                if (toLeft <= 0) toLeft = 0;
                if (toTop <= 0) toTop = 0;

                // Centres the 80 dp marker on the tap; the delayed message that follows hides it,
                // but an earlier tap's message is still queued and can hide it sooner.
                mClickFocusView.setVisibility(View.VISIBLE);
                mClickFocusView.setX(toLeft - size / 2);
                mClickFocusView.setY(toTop - size / 2);

                // 1s后自动隐藏
                if (focusViewHandler != null) focusViewHandler.sendEmptyMessageDelayed(1, 1000);

                // 对准指定位置之后，再执行对焦
                Camera.Area area = new Camera.Area(rect, 1000);
                // Reads the parameters of the currently open camera.
                final Camera.Parameters mParameters = camera.getParameters();
                // Both lists stay empty when the device reports no metering areas, so focus and
                // metering fall back to the camera's own choice of region.
                List<Camera.Area> meteringAreaList = new ArrayList<>();
                List<Camera.Area> focusAreaList = new ArrayList<>();

                if (mParameters.getMaxNumMeteringAreas() > 0) {
                    meteringAreaList.add(area);
                    focusAreaList.add(area);
                }
                // Auto mode is forced even if startPreview chose a continuous mode, because
                // autoFocus below runs a single focus pass.
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                mParameters.setFocusAreas(focusAreaList);
                mParameters.setMeteringAreas(meteringAreaList);
                // Failures from cancelAutoFocus, setParameters or autoFocus are ignored, so a tap
                // that the device cannot honour simply does nothing.
                try {
                    camera.cancelAutoFocus();
                    camera.setParameters(mParameters);
                    // The callback re-applies the same parameters, so the tapped focus and
                    // metering areas remain set after the pass.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            UniLogUtils.e("开始对焦：" + success);
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(mParameters);
                        }
                    });
                } catch (Exception e) {
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
        mClickFocusView = view.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = view.findViewById(R.id.mWaterMarkRootView);

        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }

    /**
     * Teardown order matters: recording stops while the camera is still open, then the surface
     * callback is removed so no later surface event restarts the camera, and only then is the
     * camera released and the frame buffers freed.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        isPreviewing = false;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }
        if (mWaterMarkRootView != null) {
            mWaterMarkRootView.removeAllViews();
        }

        // 回收位图
        if (lastWaterMark != null && !lastWaterMark.isRecycled()) {
            // Clearing the field lets onPreviewFrame build a new bitmap if the overlay is used
            // again.
            lastWaterMark.recycle();
            lastWaterMark = null;
        }

        // stopRecord also reports onRecordSuccess to the page.
        if (isRecording) stopRecord();// 先回收的视频资源

        UniLogUtils.e("原生相机插件生命周期：onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");
        if (surfaceView != null) surfaceView.setOnTouchListener(null);
        if (mHolder != null) mHolder.removeCallback(this);
        // stopPreview releases the camera so other apps and later opens can use it.
        stopPreview();
        destroyCacheBuffer();
        contextHolder = null;
    }

    /**
     * Only the flag is cleared and the camera stays open; a later surfaceChanged with automatic
     * preview therefore sees isPreviewing false and requests permissions again.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        isPreviewing = false;
        UniLogUtils.e("原生相机插件生命周期：onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("原生相机插件生命周期：onActivityResume");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    /**
     * With setPreviewCallbackWithBuffer each frame consumes a queued buffer, so every branch must
     * queue another or frame delivery stops.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isRecording) {
            if (data != null) {
                // Converting the view tree to a bitmap is costly, so it runs only on the first
                // frame after a watermark change, not on every frame.
                if (isChangeWaterMark) {// 记录改变水印的状态
                    isChangeWaterMark = false;
                    if (mWaterMarkRootView.getChildCount() > 0) {// 有水印时重新保存一张最新水印图片
                        lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);// 将当前的水印视图转换为Bitmap
                    }
                }
                // Each frame is handed over with the current overlay bitmap; with no overlay ever
                // drawn this is null.
                MediaMuxerThread.addVideoFrameData(data, lastWaterMark);
                camera.addCallbackBuffer(getCacheBuffer());
            }
        } else {
            // Outside recording, frames are not used and a buffer from getCacheBuffer(0) is queued
            // in place of the one just consumed.
            camera.addCallbackBuffer(getCacheBuffer(0));
        }
    }

    /**
     * 前置摄像头
     */
    @UniJSMethod
    public void openFront() {
        // Like the other setters below, this restarts the camera in full so the new setting takes
        // effect, and it opens the camera even when no preview was running, without a permission
        // check.
        cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        startPreview();
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    /**
     * 后置摄像头
     */
    @UniJSMethod
    public void openBack() {
        cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        startPreview();
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }

    /**
     * 开启拍照时的闪光模式
     */
    @UniJSMethod
    public void openFlash(String flashModeType) {
        // A null argument means flash on; startPreview applies the mode only to the back camera.
        flashMode = flashModeType == null ? Camera.Parameters.FLASH_MODE_ON : flashModeType;
        startPreview();
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型：" + flashMode);
    }

    /**
     * 关闭拍照时的闪光灯
     */
    @UniJSMethod
    public void closeFlash() {
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        startPreview();
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    /**
     * 设置自动对焦
     */
    @UniJSMethod
    public void openAutoFocus() {
        // startPreview picks the focus mode only when this flag is true; otherwise the device
        // default stays.
        autoFocus = true;
        startPreview();
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }

    /**
     * 关闭自动对焦
     */
    @UniJSMethod
    public void closeAutoFocus() {
        autoFocus = false;
        startPreview();
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }

    /**
     * 手动预览模式：启动摄像头预览
     */
    @UniJSMethod
    public void startPreviewByUser() {
        if (!isPreviewing) {
            // The preview is not started here; only onPermissionResult opens the camera, after
            // every permission is granted.
            checkPermission();
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
        } else {
            backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
        }
    }

    /**
     * 手动预览模式：停止摄像头预览
     */
    @UniJSMethod
    public void stopPreviewByUser() {
        // Releases the camera the same way as lifecycle teardown.
        if (isPreviewing) {
            stopPreview();
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    /**
     * Opens the camera chosen by cameraType and configures format, sizes, focus, flash and white
     * balance before attaching the surface and the frame buffer; any earlier camera is released
     * first because a camera already held open cannot be opened again.
     */
    private void startPreview() {
        stopPreview();
        // Set before opening so callers see the preview as on; both failure paths below reset it
        // to false so a later call can retry.
        isPreviewing = true;

        // 打开摄像头并将展示方向旋转90度
        try {
            camera = Camera.open(cameraType);
        } catch (Exception e) {
            // The camera is busy or missing: no preview, and a later call may try again.
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
            return;
        }
        // Rotates the preview 90 degrees for portrait display; saved photos get their own rotation
        // in saveImage.
        camera.setDisplayOrientation(90);

        // 配置CameraParameters
        Camera.Parameters parameters = camera.getParameters();

        // 设置预览格式
        parameters.setPreviewFormat(ImageFormat.NV21);

        // 根据当前设备设置预览尺寸
        Camera.Size previewSize = Utils.getOptimalSizeByBest(parameters, App.saveHeight, App.saveWidth);
        // The preview size is chosen against the surface size recorded by surfaceChanged and
        // stored on App for layout and recording.
        App.previewWidth = previewSize.width;
        App.previewHeight = previewSize.height;

        // 设置聚焦
        if (autoFocus) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Preference order is continuous video, then continuous picture, then single auto;
            // with none supported the device default is left.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);// 视频聚焦
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);// 照片聚焦
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        // 设置视频录制
        parameters.setRecordingHint(true);

        // Flash is skipped for the front camera, so flash settings do nothing there.
        if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // 设置闪光灯
            parameters.setFlashMode(flashMode);
        }

        // 展示预览尺寸
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Sensor sizes are landscape, so the view height is previewWidth scaled to screen width
        // over previewHeight; for a 1920x1080 preview on a 1080-wide screen this gives 1920 * 1080
        // / 1080 = 1920.
        layoutParams.height = App.previewWidth * ScreenUtils.getAppScreenWidth() / App.previewHeight;
        surfaceView.setLayoutParams(layoutParams);

        // 设置预览宽高
        parameters.setPreviewSize(App.previewWidth, App.previewHeight);

        // 设置照片展示尺寸
        Camera.Size pictureSize = Utils.getOptimalPictureSize(parameters, App.previewWidth, App.previewHeight);
        // The picture size is derived from the preview size so photos keep the preview's aspect
        // ratio.
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        // Auto white balance is preferred, daylight is the fallback, and with neither the default
        // stays.
        if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            UniLogUtils.e("支持白平衡，并设置为自动");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } else if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            UniLogUtils.e("不支持白平衡，并设置白天模式");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        }

        try {
            // Bits per pixel of NV21 is 12; it is stored before initCacheBuffer runs, which
            // allocates the frame buffers.
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());

            // 设置参数并显示
            camera.setParameters(parameters);
            // 设置通过SurfaceView显示取景画面
            camera.setPreviewDisplay(mHolder);

            // A buffer is queued and the buffered callback installed before startPreview, so the
            // first frame already has a buffer to fill.
            initCacheBuffer();
            camera.addCallbackBuffer(getCacheBuffer(0));
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常：" + e.toString());
            isPreviewing = false;
        }
    }

    /**
     * 停止摄像头预览
     */
    private void stopPreview() {
        if (isPreviewing) isPreviewing = false;
        if (camera != null) {
            // Detaches this class from frame delivery before the camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field makes the touch handler, takePhoto and startRecord treat the
            // camera as closed.
            camera = null;
            UniLogUtils.e("原生相机插件 停止预览：stopPreview");
        }
    }

    /**
     * 检测权限
     */
    public void checkPermission() {
        // Requests camera, microphone and storage together; the callback object receives this
        // component for the result.
        XXPermissions.with(mUniSDKInstance.getContext()).permission("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE").request(new PermissionCallback(LuanQingCamera.this));
    }

    /**
     * Records the surface size, window size and context, then starts the automatic preview flow;
     * it runs after the surface has a size, which startPreview needs for its size choice.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // 将略超标准值的尺寸归整为标准值
        App.saveHeight = h;
        // Sizes just above a standard value are rounded down, for example h = 1085 gives 1080 and
        // h = 1925 gives 1920; width only gets the 1080 rule.
        if (h > 1080 && h <= 1089) {
            App.saveHeight = 1080;
        }
        if (h > 1920 && h <= 1929) {
            App.saveHeight = 1920;
        }
        App.saveWidth = w;
        if (w > 1080 && w <= 1089) {
            App.saveWidth = 1080;
        }
        LogUtils.e("保存的高度 转移角度：" + App.saveHeight);

        // Window sizes are stored in the units of the uni-app and Weex view helpers, using this
        // instance's id.
        App.windowWidth = WXViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());

        contextHolder = new ContextHolder(mUniSDKInstance.getContext());
        // Starts the permission-then-preview flow only when the surface is ready, no preview is
        // running and the preview is automatic.
        if (!isPreviewing && isAutoPreview) checkPermission();
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceChanged -- isPreviewing：" + isPreviewing + "  isAutoPreview：" + isAutoPreview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // initComponentHostView normally sets mHolder already, so this branch runs only if the
        // surface is created without it.
        if (mHolder == null) {
            mHolder = surfaceHolder;
            surfaceHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceCreated w=" + App.saveWidth + " h=" + App.saveHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Recording stops before the camera is released, which ends the frames the muxer is fed.
        if (isRecording) stopRecord();
        stopPreview();
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceDestroyed");
    }

    @UniJSMethod
    public void takePhoto() {
        // Checks the flag rather than the camera, so a camera opened by a failed startPreview
        // still refuses photos.
        if (!isPreviewing) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        // 确保相机存在
        if (camera != null) {
            // A path is prepared before capture and cleared by resetFullPath(1) after saving, so
            // each photo gets its own path.
            getFullPath(1);
            // No raw callback is given; only the shutter and the JPEG data callbacks run.
            camera.takePicture(this::onShutter, null, this::onPictureTaken);
        }
    }

    /**
     * 按下快门，采集数据
     */
    private void onShutter() {
        backData("onReceiveInfo", 200, "拍照快门已按下");
        Log.d("照相", "按下快门");
    }

    /**
     * 将拍摄到的照片给自定义的对象
     *
     * @param data   实现PictureCallback接口的回调函数中的第一个参数，代表了相机捕获到的图像数据
     * @param camera 代表了打开的相机对象
     */
    private void onPictureTaken(byte[] data, Camera camera) {
        backData("onReceiveInfo", 200, "拍照的相片数据已经收到，等待进行保存处理保存");
        // The camera stops its preview after takePicture, so it is restarted before the slower
        // decode and save.
        camera.startPreview();
        saveImage(data);
        resetFullPath(1);
        Log.d("照相", "拍照了");
    }

    /**
     * Decodes the JPEG, turns it upright, scales it to the saved width, crops it, merges the
     * watermark overlay, optionally rotates for landscape and saves to the sandbox or the album;
     * every failure, including undecodable data that leaves the bitmap null, is reported with code
     * 2004.
     */
    public void saveImage(byte[] data) {
        try {
            // 解码照片数据数组为照片图片并生成新的连续色调位图
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Android decodes a JPEG as width by height, usually landscape for a camera, for
            // example 4000x3000.
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // 定义一个矩阵用来对图片进行一些操作（比如缩放、旋转）
            Matrix matrix = new Matrix();

            // 判比较当前sourceBitmap宽高时候满足竖屏
            if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
                // 我们通过旋转矩阵改变图片方向
                matrix.postRotate(90f);
            }

            // 缩放，但只按照原比例缩放至saveWidth即可，如果预览时无法保证1比1预览，会导致拍摄到的照片比例倾斜
            if (sourceBitmap.getHeight() > App.saveWidth) {
                // The height is compared because it becomes the width after the 90-degree turn: a
                // 4000x3000 capture with saveWidth 1080 scales by 1080 / 3000 = 0.36 to an upright
                // 1080x1440.
                float sW = App.saveWidth / (sourceBitmap.getHeight() * 1.0f);
                matrix.postScale(sW, sW);
            }

            // 根据矩阵配制创建一个新图片实现竖屏显示，按照旋转排版重新生成保存尺寸的图片
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

            // The front-camera flip is applied in the same createBitmap call as the crop, which
            // keeps the top-left region up to saveWidth by saveHeight, so a 1080x1440 image with
            // saveHeight 1920 stays whole.
            Matrix matrix2 = new Matrix();
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // 前置摄像头下翻转图片
                matrix2.postScale(1, -1);
            }

            // 这个是针对原比例裁剪
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, Math.min(App.saveWidth, sourceBitmap.getWidth()), Math.min(App.saveHeight, sourceBitmap.getHeight()), matrix2, true);

            // 合并水印
            ImageUtil.mergeWaterMark2Photo(sourceBitmap, mWaterMarkRootView);

            // 如果支持横屏，则根据拍摄方向旋转一下
            if (isAbleLandscape && !"normal".equals(direction)) {
                // Only left, right and reverse set a rotation; any other direction gives an
                // unrotated copy.
                Matrix m = new Matrix();
                if ("left".equals(direction)) m.setRotate(-90);
                if ("right".equals(direction)) m.setRotate(90);
                if ("reverse".equals(direction)) m.setRotate(180);// 屏幕反转
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
            }

            // Millisecond timestamp names, so two photos taken in the same millisecond would share
            // one.
            imageFileName = "lq_img_" + System.currentTimeMillis();

            // 保存Bitmap为图片
            if (!isSave2Album) {//保存到安卓沙盒内部
                // Before Android Q the album is written through a file path, from Q on through the
                // media store routine that FileUtil provides.
                imageSavePath = FileUtil.saveSandBox(sourceBitmap);
            } else {//保存到系统相册内，兼容安卓分区
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imageSavePath = FileUtil.saveFileUnderAndroidQ(mUniSDKInstance.getContext(), sourceBitmap, imageFileName, imageFormat, imageSavePath, isSave2Album);
                } else {
                    imageSavePath = FileUtil.saveFileOnAndroidQ(mUniSDKInstance.getContext(), imageSavePath, imageFileName, sourceBitmap, isSave2Album);
                }
            }
            // Success is reported once a save routine returns, whatever path it returned.
            backData("onTakePhotoSuccess", 200, "拍照成功，图片保存成功！");

            // 回收对应的位图资源
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                // Only the final bitmap is recycled.
                sourceBitmap.recycle();
            }

        } catch (Exception ex) {
            UniLogUtils.e("拍照保存出现异常：" + ex.toString());
            backData("onReceiveInfo", 2004, "拍照图片保存失败:[" + ex.toString() + "]");
            ex.printStackTrace();
        }
    }

    @UniJSMethod
    public void startRecord() {
        // Tests the camera rather than isPreviewing, so recording needs an open camera and nothing
        // more.
        if (camera == null) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        initCacheBuffer();
        frameCount = 0;
        // Records need a freshly allocated buffer queued, and frameCount restarted from zero.
        // camera is open here.
        camera.addCallbackBuffer(getCacheBuffer(0));
        backData("onReceiveInfo", 200, "开始录像");
        BaseCamera.getFullPath(2);
        MediaMuxerThread.startMuxer();
        // The flag is raised last, so onPreviewFrame feeds frames only after the buffers, path and
        // muxer are ready.
        isRecording = true;
    }

    @UniJSMethod
    public void stopRecord() {
        if (!isRecording) {
            backData("onReceiveInfo", 200, "当前不是录像状态，无需停止录像");
            return;
        }
        // Cleared first so onPreviewFrame stops passing frames before the buffers are freed and
        // the muxer stops.
        isRecording = false;
        destroyCacheBuffer();
        MediaMuxerThread.stopMuxer();

        // Read again before resetFullPath(2) clears it, so the size log and album scan use the
        // file just written.
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径：" + videoSavePath);
        if (isSave2Album) {
            FileUtil.scanMediaFile(mUniSDKInstance.getContext(), videoSavePath);
        }
        long mFileSize = new File(videoSavePath).length();
        // Integer division to kilobytes comes first, for example 5,500,000 bytes gives 5371 KB and
        // then about 5.245 MB.
        double totalSize = mFileSize / 1024L / 1024.0;
        UniLogUtils.e("写入数据 结束录制：文件大小= " + mFileSize + "字节，" + totalSize + " MB");
        resetFullPath(2);// 视频文件保存成功后，置空路径
        backData("onRecordSuccess", 200, "录制视频保存成功！");
    }

    @UniJSMethod
    public void setTextWaterMark(Map<String, Object> projectData) {
        mProjectData = projectData;
        // Marks the overlay as changed so the next recorded frame re-renders it.
        isChangeWaterMark = true;

        // A null or empty map clears the project watermark and returns before the view is tagged
        // or updated.
        if (projectData == null || projectData.isEmpty()) {
            // 移除项目水印
            WaterMark4Project project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(project);
            return;
        }

        WaterMark4Project project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
        project.setTag(project.getWaterMarkName());

        // The tag lookup makes repeated calls update the view already shown instead of adding a
        // second one.
        if (mWaterMarkRootView.findViewWithTag(project.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(project);
            // The click handler is attached only when the view is first added.
            project.setOnClickListener(new WaterMarkClickEvent(1, 0));
        }
        project.updateData(projectData);
    }

    @UniJSMethod
    public void setTableWaterMark(Map<String, Object> tableData) {
        mTableData = tableData;
        isChangeWaterMark = true;

        if (tableData == null || tableData.isEmpty()) {
            // 移除数据表格水印
            WaterMark4Table table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(table);
            return;
        }

        WaterMark4Table table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
        table.setTag(table.getWaterMarkName());

        // Same single-view rule as the project watermark; the table gets no click handler.
        if (mWaterMarkRootView.findViewWithTag(table.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(table);
        }
        table.updateData(tableData);
    }

    @UniJSMethod
    public void setImageWaterMark(List<Map<String, Object>> imageData) {
        // Any exception while removing views ends the call with no update.
        try {
            isChangeWaterMark = true;
            mImageData = imageData;
            // A null or empty list removes every image view and drops the array.
            if (imageData == null || imageData.size() == 0) {
                // 移除所有图片水印
                if (waterMark4Images != null && waterMark4Images.length > 0) {
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        WaterMark4Image image = waterMark4Images[i];
                        if (image != null) {
                            mWaterMarkRootView.removeView(image);
                        }
                    }
                    waterMark4Images = null;
                }
            }
        } catch (Exception ex) {
            return;
        }

        if (imageData == null || imageData.size() == 0) return;
        // The array grows to the call's size but never shrinks; for example 3 images then 1 keeps
        // length 3, updates img0 and removes slots 1 and 2.
        if (waterMark4Images == null) waterMark4Images = new WaterMark4Image[imageData.size()];
        if (waterMark4Images.length < imageData.size()) waterMark4Images = Arrays.copyOf(waterMark4Images, imageData.size());

        for (int i = 0; i < imageData.size(); i++) {
            // Views are found by position tag, so entry i always updates the view tagged "img" +
            // i.
            WaterMark4Image image = mWaterMarkRootView.findViewWithTag("img" + i);
            if (image == null) {
                waterMark4Images[i] = new WaterMark4Image(mUniSDKInstance.getContext());
                image = waterMark4Images[i];
                image.setTag("img" + i);
                image.setOnClickListener(new WaterMarkClickEvent(2, i));
                mWaterMarkRootView.addView(image);
            }
            image.updateData(imageData.get(i));
        }
        // Entries beyond this call's list are removed, so no stale view stays shown or clickable.
        for (int i = imageData.size(); i < waterMark4Images.length; i++) {
            // Removes only views this array holds.
            if (waterMark4Images[i] != null) mWaterMarkRootView.removeView(waterMark4Images[i]);
            waterMark4Images[i] = null;
        }
    }

    @UniJSMethod
    public void setTagWaterMark(List<Map<String, Object>> tagData) {
        // Unlike setImageWaterMark, the data and the change flag are stored before the try block.
        mTagData = tagData;
        isChangeWaterMark = true;
        try {
            if (tagData == null || tagData.size() == 0) {
                // 移除所有圆点标签水印
                if (waterMark4Tags != null && waterMark4Tags.length > 0) {
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        WaterMark4Tag tag = waterMark4Tags[i];
                        if (tag != null) {
                            mWaterMarkRootView.removeView(tag);
                        }
                    }
                    waterMark4Tags = null;
                }
            }
        } catch (Exception ex) {
            return;
        }

        if (tagData == null || tagData.size() == 0) return;
        // Same sizing rule as the image watermarks: the array grows to the call's size.
        if (waterMark4Tags == null) waterMark4Tags = new WaterMark4Tag[tagData.size()];
        // Tags use "tag" + i as the lookup key and pass their index to the click handler.
        if (waterMark4Tags.length < tagData.size()) waterMark4Tags = Arrays.copyOf(waterMark4Tags, tagData.size());

        for (int i = 0; i < tagData.size(); i++) {
            WaterMark4Tag tag = mWaterMarkRootView.findViewWithTag("tag" + i);
            if (tag == null) {
                waterMark4Tags[i] = new WaterMark4Tag(mUniSDKInstance.getContext());
                tag = waterMark4Tags[i];
                tag.setTag("tag" + i);
                tag.setOnClickListener(new WaterMarkClickEvent(4, i));
                mWaterMarkRootView.addView(tag);
            }
            tag.updateData(tagData.get(i));
        }
        // Trailing slots are removed and nulled, so a shorter list leaves no stale tag shown or
        // clickable.
        for (int i = tagData.size(); i < waterMark4Tags.length; i++) {
            if (waterMark4Tags[i] != null) mWaterMarkRootView.removeView(waterMark4Tags[i]);
            waterMark4Tags[i] = null;
        }
    }
}
