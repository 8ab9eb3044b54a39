/*
 * Shows a title and content lines on a translucent black panel, pinned to one corner of its parent
 * RelativeLayout. newInstance keeps one instance per Context and replaces it when the Context
 * changes, so updateData rebuilds the content of that shared view on each call. isMoveWhenRotate
 * returns true for this panel.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;

import java.util.Map;

/**
 * 文字水印：标题与多行内容，放在预览的四角之一
 */
public class WaterMark4Project extends BaseWaterMark {
    private static WaterMark4Project instance;
    private final LinearLayout panel;

    private WaterMark4Project(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * density);
        panel.setPadding(padding, padding, padding, padding);
        addView(panel);
    }

    public static WaterMark4Project newInstance(Context context) {
        // The Context is compared by identity; a different Context gets a new view, which replaces
        // the cached one.
        if (instance == null || instance.getContext() != context) instance = new WaterMark4Project(context);
        return instance;
    }

    public String getWaterMarkName() {
        return "WaterMark4Project";
    }

    public void updateData(Map<String, Object> data) {
        // These inherited fields are stored first because cornerLayoutParams reads them.
        positionHorizontal = Utils.getValueByKey(data, "positionHorizontal");
        positionVertical = Utils.getValueByKey(data, "positionVertical");
        setLayoutParams(cornerLayoutParams());
        panel.setBackgroundColor(Color.argb(Utils.getAlphaValue255(Utils.getIntByKey(data, "transparency")), 0, 0, 0));
        // Old rows are removed so that repeated updates do not stack text views.
        panel.removeAllViews();
        panel.addView(WaterMarkUtil.newTextView(getContext(), Utils.getValueByKey(data, "title"), 16));
        // Content is split on newlines into one size-13 text per line, so two lines plus the title
        // give three views.
        for (String line : Utils.getValueByKey(data, "content").split("\n")) {
            panel.addView(WaterMarkUtil.newTextView(getContext(), line, 13));
        }
    }

    /**
     * 按水平、垂直位置贴在水印图层的一角，边距10dp
     */
    private RelativeLayout.LayoutParams cornerLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Any value other than right means left, and any value other than bottom means top.
        params.addRule("right".equals(positionHorizontal) ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        params.addRule("bottom".equals(positionVertical) ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
        int margin = (int) (10 * density);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    @Override
    protected View getWaterMarkPanelView() {
        return panel;
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }
}
