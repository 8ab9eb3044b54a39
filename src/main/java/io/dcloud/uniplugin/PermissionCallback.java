/*
 * Forwards permission results to LuanQingCamera.handlePermissionResult, passing the all flag on a
 * grant.
 */
package io.dcloud.uniplugin;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * 权限申请回调：把结果交给组件
 */
public class PermissionCallback implements OnPermissionCallback {
    private final LuanQingCamera camera;

    public PermissionCallback(LuanQingCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        camera.handlePermissionResult(permissions, all);
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        // A denial always reports false, whatever never holds.
        camera.handlePermissionResult(permissions, false);
    }
}
