/*
 * Draws the watermark view tree onto bitmaps, for still photos and for recording frames.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.dcloud.uniplugin.App;

public class ImageUtil {
    /**
     * 将水印图层按预览上的位置绘制到照片上（按视图宽度缩放至照片宽度）
     */
    public static void mergeWaterMark2Photo(Bitmap photo, View waterMarkRoot) {
        // A view that has not been laid out draws nothing, which also keeps the scale from
        // dividing by zero.
        if (waterMarkRoot.getWidth() == 0) return;
        Canvas canvas = new Canvas(photo);
        // For example, a 1080-pixel view on a 3000-pixel photo scales by about 2.78, keeping each
        // mark in the same relative place.
        float scale = photo.getWidth() / (float) waterMarkRoot.getWidth();
        canvas.scale(scale, scale);
        waterMarkRoot.draw(canvas);
    }

    /**
     * 水印图层转换为录像帧大小（竖直方向：previewHeight x previewWidth）的透明位图
     */
    public static Bitmap viewToBitmap4Video(View waterMarkRoot) {
        // Width and height are swapped from the preview size to match the upright frames
        // MediaMuxerThread encodes.
        Bitmap bitmap = Bitmap.createBitmap(App.previewHeight, App.previewWidth, Bitmap.Config.ARGB_8888);
        mergeWaterMark2Photo(bitmap, waterMarkRoot);
        return bitmap;
    }
}
