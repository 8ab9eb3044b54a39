/*
 * Stateless helpers for a camera and watermark screen: angle and distance between touch points,
 * typed reads from a Map of page options, percent-to-alpha conversion, a centring scale Matrix,
 * camera picture and preview size choice, and copying a content Uri into the external cache.
 * getOptimalSizeByBest falls back to the private getOptimalSize. getOptimalPictureSize repeats
 * that aspect-then-height search inline.
 */
package io.dcloud.uniplugin.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.OpenableColumns;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Uses atan(y/x), so only -90..90 degrees come out and opposite directions give the same
     * value; x of 0 yields ±90 through float infinity.
     */
    public static float degree(float x, float y) {
        return (float) (Math.atan(y / x) * 180 /
                Math.PI);
    }

    /**
     * atan2 takes the x difference first, giving the angle from the +y axis, then adds 90 and
     * negates: a target straight along +y gives -90, and one along +x gives -180.
     */
    public static float angleBetweenPoints(float x1, float y1, float x2, float y2) {
        double diffX = x2 - x1;
        double diffY = y2 - y1;
        return (float) (-(90 + Math.atan2(diffX, diffY) * 180D / Math.PI));
    }


    public static double spacing(float x1, float y1, float x2, float y2) {
        double diffX = x2 - x1;
        double diffY = y2 - y1;
        return Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * A missing key or null value gives an empty string; any other non-String value makes the cast
     * throw ClassCastException.
     */
    public static String getValueByKey(Map<String,Object> map,String key){
        Object object = map.get(key);
        if (object==null){
            return "";
        }
        return (String) object;
    }

    /**
     * 页面传来的数字可能是Integer或Double，缺省为0
     */
    public static int getIntByKey(Map<String, Object> map, String key) {
        Object object = map.get(key);
        // intValue truncates toward zero, so 2.9 becomes 2.
        return object instanceof Number ? ((Number) object).intValue() : 0;
    }
    /**
     * 将百分比值换算为255内应该返回的值
     * */
    public static int getAlphaValue255(int value){
        // The percent is inverted: 0 gives 255, 100 gives 0, and 50 gives 127 after truncating
        // 127.5.
        return (int)(255-value*2.55f);
    }
    /**
     * @method 计算给定值，在指定区域的加权
     * @param float frameWidth 水印图层的宽
     * @param float frameHeight 水印图层的高
     * @param float surfaceWidth SurfaceView宽
     * @param float surfaceHeight SurfaceView高
     * */
    public static Matrix  calculateSurfaceHolderTransform( int frameWidth, int frameHeight,int surfaceWidth, int surfaceHeight) {

        // Stretches the axis on which the surface is relatively longer, then shifts by half the
        // growth to keep the content centred. For a 100x100 frame on a 200x100 surface, the ratios
        // are 1 and 2, so scaleX=2, scaleY=1, newLeft=(100-200)/2=-50 and newTop=0.
        float ratioFrame = (float)frameWidth / (float)frameHeight;
        float ratioSurface = (float)surfaceWidth/(float)surfaceHeight;

        float scaleX, scaleY;
        if (ratioSurface < ratioFrame) {
            scaleX = 1;
            scaleY = ratioFrame / ratioSurface;
        } else {
            scaleX = ratioSurface / ratioFrame;
            scaleY = 1;

        }

        float newLeft = ((float) frameWidth - (scaleX * frameWidth)) / 2;
        float newTop = ((float) frameHeight - (scaleY * frameHeight)) / 2;

        Matrix matrixBox = new Matrix();
        matrixBox.postScale(scaleX, scaleY);
        matrixBox.postTranslate( newLeft, newTop);
        return matrixBox;
    }
    public static Camera.Size getOptimalPictureSize(final Camera.Parameters cameraParameters, int width, int height) {
        // Rules in order: first, a size at least 1000 wide within 20 px in both dimensions; then
        // an exact float aspect match; then the nearest height within 0.1 aspect; last, the
        // nearest height overall. Null comes back only for an empty list.
        List<Camera.Size> supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
        for (Camera.Size size : supportedPictureSizes){
            if (size.width>=1000){
                if (Math.abs(width-size.width)<20 && Math.abs(height-size.height)<20){
                    return size;
                }
            }
        }
        // 首先按高宽比例寻找最佳匹配
        for (Camera.Size size : supportedPictureSizes){
            float ratio = size.width*1.f/size.height;
            if (ratio == (width*1.f/height)){
                return size;
            }
        }
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;
        // Try to find an size match aspect ratio and size
        for (Camera.Size size : supportedPictureSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPictureSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * 获取最接近屏幕比例的尺寸
     *
     * @param screenWidth        宽度
     * @param screenHeight       高度
     * @param supportedPreviewSizes 尺寸列表
     * @return 支持的最接近屏幕比例的尺寸
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> supportedPreviewSizes, int screenWidth,
                                              int screenHeight) {
        // Among sizes within 0.1 of the target aspect, keeps the nearest height, and the first
        // found wins ties; if none is close, the nearest height overall wins. For 1280x720,
        // 1920x1080 (ratio 1.778) passes with a gap of 360.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) screenWidth / screenHeight;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = screenHeight;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }
    public static Camera.Size getOptimalSizeByBest(final Camera.Parameters cameraParameters, int width, int height){
        // Collections.reverse reorders the returned list in place. The first pass then takes the
        // first size, from the last entry backward, that is at least 1000 wide and within 0.15 of
        // the aspect.
        List<Camera.Size> reversedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        Collections.reverse(reversedPreviewSizes);
        float ratio = (float) (width*1.0/height);
        for(Camera.Size size : reversedPreviewSizes){
            if (size.width>=1000){
                float sizeRatio = (float) (size.width*1.0/size.height);
                if ( Math.abs(ratio-sizeRatio)<=0.15 ) {
                    return size;
                }
            }
        }
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        for (Camera.Size size : supportedPreviewSizes){
            if (size.width>=1000){
                if (Math.abs(width-size.width)<20 && Math.abs(height-size.height)<20){
                    return size;
                }
            }
        }


        return getOptimalSize(supportedPreviewSizes, width , height );
    }
    /**
     * API 29 is needed for android.os.FileUtils.copy. A file Uri maps straight to its path. A
     * content Uri is copied into the external cache under its display name, cut by File.getName to
     * a last segment and prefixed with Math.round((random+1)*1000), a number from 1000 to 2000;
     * random 0.234 and photo.jpg give 1234photo.jpg. Each call makes a new copy.
     */
    @RequiresApi(api = 29)
    public static String uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        //android10以上转换
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    displayName = new File(displayName).getName();
                }

                try {
                    InputStream is = contentResolver.openInputStream(uri);
                    File cache = new File(context.getExternalCacheDir().getAbsolutePath(),
                            Math.round((Math.random() + 1) * 1000) + displayName);
                    FileOutputStream fos = new FileOutputStream(cache);
                    FileUtils.copy(is, fos);
                    file = cache;
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return file.getAbsolutePath();
    }
}
