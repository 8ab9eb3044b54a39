/*
 * Shows one image watermark. updateData loads the image file named by src, sets its opacity, and
 * sizes and places the whole view from left, top, width and height in dp. The image stays in place
 * when the device turns.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;

import java.util.Map;

/**
 * 图片水印：一张图片，按dp放在预览内的指定位置
 */
public class WaterMark4Image extends BaseWaterMark {
    private final ImageView imageView;

    public WaterMark4Image(Context context) {
        super(context);
        imageView = new ImageView(context);
        // FIT_XY stretches the image to the dp box without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void updateData(Map<String, Object> data) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(Utils.getValueByKey(data, "src")));
        // The transparency value goes through getAlphaValue255 and is divided by 255 to give a
        // view alpha between 0 and 1.
        imageView.setAlpha(Utils.getAlphaValue255(Utils.getIntByKey(data, "transparency")) / 255f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (Utils.getIntByKey(data, "width") * density), (int) (Utils.getIntByKey(data, "height") * density));
        params.leftMargin = (int) (Utils.getIntByKey(data, "left") * density);
        params.topMargin = (int) (Utils.getIntByKey(data, "top") * density);
        setLayoutParams(params);
    }

    @Override
    protected View getWaterMarkPanelView() {
        return imageView;
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return false;
    }
}
