/*
 * Abstract RelativeLayout that turns a watermark layer to match how the device is held. The
 * constructor reads the display density, which stays 1 when the context is not an Activity, and
 * enables an OrientationEventListener. Each sensor reading rotates and shifts this layout in
 * quarter turns, using the subclass panel's size and the protected position strings. Nothing turns
 * while the static BaseCamera.isAutoRotate is false, and destroyWaterMark must be called to stop
 * the listener.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.BaseCamera;

public abstract class BaseWaterMark extends RelativeLayout {
    protected String positionHorizontal;// 水平位置，水印子图层的位置
    protected String positionVertical;// 垂直位置，水印子图层的位置

    private MyOrientationEventListener orientationListener;
    protected float density = 1;

    public BaseWaterMark(Context context) {
        super(context);
        try{
            DisplayMetrics d = new DisplayMetrics();
            Activity activity = (Activity)context;
            activity.getWindowManager().getDefaultDisplay().getMetrics( d );
            density = d.density;
        }catch (Exception e){
        }
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }

    /**
     * 监听屏幕旋转角度: 给出可跟随旋转的水印子View
     * */
    protected abstract View getWaterMarkPanelView();
    /**
     * 配置是否旋转后改变位置
     */
    protected abstract boolean isMoveWhenRotate();
    /**
     * 销毁旋转监听
     */
    public void destroyWaterMark() {
        // A second call does nothing, and no rotation is applied once the listener is gone.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }
    private class MyOrientationEventListener extends OrientationEventListener {
        Context mContent;
        public MyOrientationEventListener(Context context) {
            super(context);
            mContent = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Transforms go to this layout, not the panel; the panel is only measured.
            View view = getWaterMarkPanelView();
            if (!BaseCamera.isAutoRotate) {
                //如果不允许自动旋转则不进行旋转操作
                return;
            }
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) { // 屏幕方向改变，orientation=-1就直接return
                return;
            }
            if (view == null) {
                return;
            }
            // 45–134 degrees maps to 270, 225–314 to 90, 135–224 to 180, and the rest to 0. In
            // quarter turns, width and height trade places, so the layout shifts by half their
            // difference. A 300x100 panel gives offsetY=-200: left gives translationX -100, and
            // top gives translationY 100.
            if (orientation >= 45 && orientation < 135) {
                int panelWidth = view.getWidth();
                int panelHeight = view.getHeight();
                int offsetY=(panelHeight-panelWidth);
                if (isMoveWhenRotate()) {
                    // Any value but "left" or "top", null included, takes the opposite side.
                    if ("left".equals(positionHorizontal)){
                        setTranslationX( offsetY/2 );
                    }else {
                        setTranslationX( offsetY/2 *-1);
                    }
                    if ("top".equals(positionVertical)){
                        setTranslationY( offsetY*-1/2 );
                    }else{
                        setTranslationY( offsetY/2 );
                    }
                }
                setRotation(270);
            } else if (orientation >= 225 && orientation < 315) {
                int panelWidth = view.getWidth();
                int panelHeight = view.getHeight();
                int offsetY=(panelHeight-panelWidth);
                if (isMoveWhenRotate()) {
                    if ("left".equals(positionHorizontal)){
                        setTranslationX( offsetY/2 );
                    }else {
                        setTranslationX( offsetY*-1/2 );
                    }
                    if ("top".equals(positionVertical)){
                        setTranslationY( offsetY*-1/2 );
                    }else{
                        setTranslationY( offsetY/2 );
                    }
                }
                setRotation(90);
            } else if (orientation >= 135 && orientation < 225) {
                if (isMoveWhenRotate()) {
                    setTranslationX(0); //重置位置偏差
                    setTranslationY(0);
                }
                setRotation(180);
            } else {
                if (isMoveWhenRotate()) {
                    setTranslationX(0); //重置位置偏差
                    setTranslationY(0);
                }
                setRotation(0);
            }
        }

    }
}
