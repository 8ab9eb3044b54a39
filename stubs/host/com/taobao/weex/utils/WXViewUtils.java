// Stand-in for the weex view utilities that the uni-app SDK carries: dp to pixels, and the width of
// the instance's display in pixels.
package com.taobao.weex.utils;

import android.content.res.Resources;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class WXViewUtils {
    public static int dip2px(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getWeexWidth(String instanceId) {
        return UniSDKInstance.getInstance(instanceId).getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
