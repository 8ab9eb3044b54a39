/*
 * Static pixel sizes shared across the camera code: the saved view, the camera preview and the
 * page window.
 */
package io.dcloud.uniplugin;

/**
 * 全局尺寸：预览视图的保存尺寸、相机预览尺寸与页面窗口尺寸（像素）
 */
public class App {
    public static int saveWidth;
    public static int saveHeight;
    public static int previewWidth;
    public static int previewHeight;
    public static int windowWidth;
    public static int windowHeight;
}
