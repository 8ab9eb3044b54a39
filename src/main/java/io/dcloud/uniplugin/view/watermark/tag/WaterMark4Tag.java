/*
 * Shows a red 10dp dot followed by a white text label on a translucent black background, placed by
 * left and top in dp. The tag stays in place when the device turns. The constructor is public and
 * there is no cached instance.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;

import java.util.Map;

/**
 * 圆点标签水印：一个圆点和它的文字，按dp放在预览内的指定位置
 */
public class WaterMark4Tag extends BaseWaterMark {
    private final LinearLayout panel;
    private final TextView label;

    public WaterMark4Tag(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        dot.setBackground(circle);
        // The dot size also sets the label's side padding, at half its value.
        int size = (int) (10 * density);
        panel.addView(dot, new LinearLayout.LayoutParams(size, size));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        // Alpha 160 out of 255 makes the label background about 63% opaque.
        label.setBackgroundColor(Color.argb(160, 0, 0, 0));
        label.setPadding(size / 2, 0, size / 2, 0);
        panel.addView(label);
        addView(panel);
    }

    public void updateData(Map<String, Object> data) {
        label.setText(Utils.getValueByKey(data, "text"));
        // The size wraps the content and only the position comes from data; e.g. left 20 at
        // density 2 gives a 40-pixel margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (Utils.getIntByKey(data, "left") * density);
        params.topMargin = (int) (Utils.getIntByKey(data, "top") * density);
        setLayoutParams(params);
    }

    @Override
    protected View getWaterMarkPanelView() {
        return panel;
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return false;
    }
}
