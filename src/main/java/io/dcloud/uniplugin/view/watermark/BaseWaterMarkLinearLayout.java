/*
 * LinearLayout variant of the rotating watermark that moves the panel view itself, not the layout.
 * The listener starts in the constructor, acts only while BaseCamera.isAutoRotate is true, and is
 * stopped by destroyWaterMark.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;

import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.App;
import io.dcloud.uniplugin.BaseCamera;

public abstract class BaseWaterMarkLinearLayout extends LinearLayout  {

    private MyOrientationEventListener orientationListener;


    public BaseWaterMarkLinearLayout(Context context) {
        super(context);
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }

    protected abstract View getWaterMarkPanelView();

    public void destroyWaterMark(){
        if (orientationListener != null){
            orientationListener.disable();
            orientationListener = null;
        }
    }
    private class MyOrientationEventListener extends OrientationEventListener{
        Context mContent;
        public MyOrientationEventListener(Context context) {
            super(context);
            mContent = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            View view = getWaterMarkPanelView();
            if (!BaseCamera.isAutoRotate) {
                return;
            }
            if (view==null){
                return;
            }
            // Here 50–145 maps to 270 and 200–300 to 90; every other reading, ORIENTATION_UNKNOWN
            // (-1) included, resets the panel upright.
            if (orientation >= 50 && orientation <= 145) {
                UniLogUtils.e("转移角度：50 - 145");
                int panelWidth = view.getWidth();
                int panelHeight = view.getHeight();
                int offsetX0 = WXViewUtils.dip2px(10);
                // Pushes the rotated panel to the right edge: the window width less a 10 dp margin
                // on each side and the panel width, minus the half difference that rotation adds.
                // With windowWidth 1080, a 30 px margin and a 300x100 panel, offsetX is
                // (1080-60-300)-(-100)=820 and offsetY is -100.
                int offsetX=(App.windowWidth-offsetX0*2-panelWidth)-(panelHeight-panelWidth)/2;
                int offsetY=(panelHeight-panelWidth)/2;
                view.setTranslationX( offsetX );
                view.setTranslationY( offsetY );
                view.setRotation(270);
            }else if (orientation >=200 && orientation <=300) {
                UniLogUtils.e("转移角度：200 - 300");
                int panelWidth = view.getWidth();
                int panelHeight = view.getHeight();
                int offsetY=(panelHeight-panelWidth)/2;
                view.setTranslationX( offsetY );
                view.setTranslationY( offsetY );
                view.setRotation(90);
            }else{
                UniLogUtils.e("转移角度：其他角度");
                view.setRotation(0);
                view.setTranslationX( 0 );
                view.setTranslationY( 0 );
            }
        }

    }
}
