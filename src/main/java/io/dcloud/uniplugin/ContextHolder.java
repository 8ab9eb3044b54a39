/*
 * Wraps one Context so that static code, such as BaseCamera's path builder, can reach the app's
 * directories.
 */
package io.dcloud.uniplugin;

import android.content.Context;

/**
 * 保存组件的上下文，供静态代码（保存目录、沙盒文件）使用
 */
public class ContextHolder {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
