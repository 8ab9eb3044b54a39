/*
 * Shows a title and one name–value row per entry on a translucent black panel. The layout fills
 * its parent with 10dp padding, and its gravity pushes the panel into the corner named by the
 * position keys. newInstance keeps one instance per Context, and updateData rebuilds the rows on
 * each call.
 */
package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMarkLinearLayout;

import java.util.List;
import java.util.Map;

/**
 * 数据表格水印：标题与一行一条的“名称：值”
 */
public class WaterMark4Table extends BaseWaterMarkLinearLayout {
    private static WaterMark4Table instance;
    private final LinearLayout panel;

    private WaterMark4Table(Context context) {
        super(context);
        int margin = WXViewUtils.dip2px(10);
        setPadding(margin, margin, margin, margin);
        // Filling the parent is what lets gravity place the panel in a corner.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        int padding = WXViewUtils.dip2px(8);
        panel.setPadding(padding, padding, padding, padding);
        addView(panel);
    }

    public static WaterMark4Table newInstance(Context context) {
        if (instance == null || instance.getContext() != context) instance = new WaterMark4Table(context);
        return instance;
    }

    public String getWaterMarkName() {
        return "WaterMark4Table";
    }

    public void updateData(Map<String, Object> data) {
        // Right and bottom select those edges, and any other value falls back to left or top; e.g.
        // right with no vertical value gives RIGHT|TOP.
        setGravity(("right".equals(Utils.getValueByKey(data, "positionHorizontal")) ? Gravity.RIGHT : Gravity.LEFT)
                | ("bottom".equals(Utils.getValueByKey(data, "positionVertical")) ? Gravity.BOTTOM : Gravity.TOP));
        panel.setBackgroundColor(Color.argb(Utils.getAlphaValue255(Utils.getIntByKey(data, "transparency")), 0, 0, 0));
        panel.removeAllViews();
        panel.addView(WaterMarkUtil.newTextView(getContext(), Utils.getValueByKey(data, "title"), 16));
        // A missing or non-list rows value leaves only the title.
        Object rows = data.get("rows");
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                // Each row is cast to a map, and its name and value are joined with a full-width
                // colon.
                Map<String, Object> cell = (Map<String, Object>) row;
                panel.addView(WaterMarkUtil.newTextView(getContext(), Utils.getValueByKey(cell, "name") + "：" + Utils.getValueByKey(cell, "value"), 13));
            }
        }
    }

    @Override
    protected View getWaterMarkPanelView() {
        return panel;
    }
}
