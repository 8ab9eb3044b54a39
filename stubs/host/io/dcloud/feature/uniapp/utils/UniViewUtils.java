// Stand-in for the uni-app SDK's view sizes: the height of the instance's display in pixels.
package io.dcloud.feature.uniapp.utils;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniViewUtils {
    public static int getUniHeight(String instanceId) {
        return UniSDKInstance.getInstance(instanceId).getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
