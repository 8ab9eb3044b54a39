package io.dcloud.uniplugin;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * 权限申请回调：把结果交给组件
 */
public class d_2 implements OnPermissionCallback {
    private final LuanQingCamera camera;

    public d_2(LuanQingCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        camera.handlePermissionResult(permissions, all);
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        camera.handlePermissionResult(permissions, false);
    }
}
