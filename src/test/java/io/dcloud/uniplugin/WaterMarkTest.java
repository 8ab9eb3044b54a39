/*
 * Sets text, table, image and tag watermarks through host commands that carry JSON, then inspects
 * the children of mWaterMarkRootView. Repeated calls update existing views in place. The image and
 * tag lists grow and shrink through views tagged img<i> and tag<i>, and empty input removes them.
 * Clicks report type, index and data, and rotation follows the device only while
 * BaseCamera.isAutoRotate is set. texts() flattens a view tree into "text|" pieces for compact
 * comparison.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.dcloud.uniplugin.view.watermark.WaterMarkUtil;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import standin.PhoneCamera;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class WaterMarkTest {
    /**
     * One image watermark drawn from the scene image, 40x30 at left 10 and top 20, fully opaque.
     */
    static final String IMAGE = "{\"src\":\"" + LuanQingCameraTest.SCENE + "\",\"width\":40,\"height\":30,\"left\":10,\"top\":20,\"transparency\":0}";

    static RelativeLayout root(CameraExample.Host host) {
        return host.camera.getHostView().findViewById(R.id.mWaterMarkRootView);
    }

    static String texts(View view) {
        // Each TextView adds its text and "|"; groups are walked depth-first in child order. For
        // example, a title and two lines give "Site|a|b|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void textWaterMarkSetUpdateRemove() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setTextWaterMark {\"title\":\"Site\",\"content\":\"a\\nb\",\"positionHorizontal\":\"right\"}");
        View shown = root(host).getChildAt(0);
        // The newline in content splits it into two text views, a and b.
        assertEquals("Site|a|b|", texts(shown));
        host.call("setTextWaterMark {\"title\":\"New\",\"content\":\"c\",\"transparency\":50.0}");
        // The second call reuses the same view and adds no child.
        assertSame(shown, root(host).getChildAt(0));
        assertEquals(1, root(host).getChildCount());
        assertEquals("New|c|", texts(shown));
        // An empty object removes the text watermark.
        host.call("setTextWaterMark {}");
        assertEquals(0, root(host).getChildCount());
    }

    @Test
    public void tableWaterMarkSetUpdateRemove() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setTableWaterMark {\"title\":\"T\",\"rows\":[{\"name\":\"n\",\"value\":\"1\"}]}");
        View shown = root(host).getChildAt(0);
        assertTrue(shown instanceof WaterMark4Table);
        host.call("setTableWaterMark {\"title\":\"T\",\"rows\":[{\"name\":\"n\",\"value\":\"2\"},{\"name\":\"m\",\"value\":\"3\"}]}");
        assertSame(shown, root(host).getChildAt(0));
        // Each row renders as name, a full-width colon, then value, and the second call replaces
        // the single old row.
        assertEquals("T|n：2|m：3|", texts(shown));
        host.call("setTableWaterMark {}");
        assertEquals(0, root(host).getChildCount());
    }

    @Test
    public void imageAndTagWaterMarksSetGrowAndRemove() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setImageWaterMark [" + IMAGE + "]");
        host.call("setTagWaterMark [{\"text\":\"a\",\"left\":5,\"top\":5}]");
        View image = root(host).findViewWithTag("img0");
        host.call("setImageWaterMark [" + IMAGE + "," + IMAGE + "]");
        host.call("setTagWaterMark [{\"text\":\"b\",\"left\":5,\"top\":5},{\"text\":\"c\",\"left\":50,\"top\":5}]");
        // Growing the list keeps the existing img0 view.
        assertSame(image, root(host).findViewWithTag("img0"));
        // Two images plus two tags make four children.
        assertEquals(4, root(host).getChildCount());
        // The layout width comes from the JSON width, 40.
        assertEquals(40, root(host).findViewWithTag("img1").getLayoutParams().width);
        assertEquals("b|", texts(root(host).findViewWithTag("tag0")));
        assertEquals("c|", texts(root(host).findViewWithTag("tag1")));
        host.call("setImageWaterMark [" + IMAGE + "]");
        host.call("setTagWaterMark [{\"text\":\"d\"}]");
        // Shrinking both lists to one entry leaves two children.
        assertEquals(2, root(host).getChildCount());
        host.call("setImageWaterMark [" + IMAGE + "," + IMAGE + "]");
        assertEquals(3, root(host).getChildCount());
        // Empty arrays remove every image and tag view.
        host.call("setImageWaterMark []");
        host.call("setTagWaterMark []");
        assertEquals(0, root(host).getChildCount());
    }

    @Test
    public void clickTellsWhichWaterMark() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setTextWaterMark {\"title\":\"Site\"}");
        // replace turns only the width into 41, so the click data can tell the two images apart.
        host.call("setImageWaterMark [" + IMAGE + "," + IMAGE.replace("40", "41") + "]");
        host.call("setTagWaterMark [{\"text\":\"a\"}]");
        root(host).findViewWithTag("WaterMark4Project").performClick();
        // The text watermark reports type 1; the tag, below, reports type 4.
        assertEquals(1, host.last("onWaterMarkClick").get("type"));
        assertEquals("Site", ((Map<?, ?>) host.last("onWaterMarkClick").get("data")).get("title"));
        root(host).findViewWithTag("img1").performClick();
        assertEquals(1, host.last("onWaterMarkClick").get("index"));
        // The second image reports index 1 and carries its own width, 41.
        assertEquals(41, ((Map<?, ?>) host.last("onWaterMarkClick").get("data")).get("width"));
        root(host).findViewWithTag("tag0").performClick();
        assertEquals(4, host.last("onWaterMarkClick").get("type"));
    }

    @Test
    public void waterMarksTurnWithTheDeviceWhileAutoRotate() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        host.call("setTextWaterMark {\"title\":\"Site\"}");
        host.call("setTableWaterMark {\"title\":\"T\"}");
        View text = root(host).findViewWithTag("WaterMark4Project");
        View tablePanel = ((ViewGroup) root(host).findViewWithTag("WaterMark4Table")).getChildAt(0);
        host.call("turn 90");
        // A device turn of 90 rotates both views the other way, to 270.
        assertEquals(270f, text.getRotation(), 0);
        assertEquals(270f, tablePanel.getRotation(), 0);
        try {
            // Turning auto rotate off freezes the rotations. The finally resets the static flag so
            // later tests start with it on.
            host.call("isAutoRotate false");
            host.call("turn 0");
            assertEquals(270f, text.getRotation(), 0);
            assertEquals(270f, tablePanel.getRotation(), 0);
        } finally {
            BaseCamera.isAutoRotate = true;
        }
        host.call("turn 180");
        assertEquals(180f, text.getRotation(), 0);
        // At 180 the text turns to 180 while the table panel stays at 0.
        assertEquals(0f, tablePanel.getRotation(), 0);
    }

    @Test
    public void waterMarkUtilAddsAndRemovesLayers() throws Exception {
        CameraExample.Host host = new CameraExample.Host(LuanQingCameraTest.SCENE, true);
        // A null view adds nothing.
        WaterMarkUtil.addViewToSurfaceView(root(host), null);
        assertEquals(0, root(host).getChildCount());
        WaterMarkUtil.addViewToSurfaceView(root(host), WaterMark4Project.newInstance(host.activity));
        assertEquals(1, root(host).getChildCount());
        WaterMarkUtil.removeAllChildView(root(host));
        assertEquals(0, root(host).getChildCount());
    }
}
