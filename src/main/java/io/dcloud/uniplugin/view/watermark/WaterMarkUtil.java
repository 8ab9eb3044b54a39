/*
 * Static helpers that add a BaseWaterMark to a stacking RelativeLayout, tear that layout down, and
 * create white text for watermark panels.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class WaterMarkUtil {
    public static BaseWaterMark baseView;
    /**
     * 给SurfaceView添加水印
     * */
    public static void addViewToSurfaceView(RelativeLayout surfaceStackLayout, BaseWaterMark waterMarkView) {
        if(waterMarkView!=null){
            surfaceStackLayout.addView(waterMarkView);
        }else{
            UniLogUtils.e("添加子视图失败！");
        }
    }

    /**
     * 移除水印布局内的子视图
     */
    public static void removeAllChildView(RelativeLayout surfaceStackLayout) {
        if (surfaceStackLayout == null) {
            return;
        }
        // Only the child at index 0 gets destroyWaterMark before all are removed, so a watermark
        // must be first for its orientation listener to stop.
        if (surfaceStackLayout.getChildCount() > 0) {
            View childAt = surfaceStackLayout.getChildAt(0);
            if (childAt instanceof BaseWaterMark) {
                ((BaseWaterMark) childAt).destroyWaterMark();
            }
            surfaceStackLayout.removeAllViews();
        }
    }

    /**
     * 水印面板上的白色文字
     */
    public static TextView newTextView(Context context, String text, int sp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // TextView.setTextSize(float) reads the value as sp.
        textView.setTextSize(sp);
        textView.setTextColor(Color.WHITE);
        return textView;
    }
}
