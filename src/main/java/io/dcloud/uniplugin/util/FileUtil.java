/*
 * Writes a captured bitmap at quality 100, as PNG when the format is png and as JPEG otherwise,
 * and returns the path written. saveSandBox writes to BaseCamera's current photo path. Below
 * Android 10 the image goes to the public Pictures directory and the media scanner is told. On
 * Android 10 and later the image is inserted through MediaStore, and the content URI is turned
 * into a path.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import io.dcloud.uniplugin.BaseCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    /**
     * 保存到安卓沙盒内部：写入当前照片路径
     */
    public static String saveSandBox(Bitmap bitmap) throws IOException {
        // Reuses the cached photo path until resetFullPath clears it, so a second save before that
        // overwrites the same file.
        String path = BaseCamera.getFullPath(1);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(compressFormat(BaseCamera.imageFormat), 100, out);
        }
        return path;
    }

    /**
     * 安卓10以下：保存到公共图片目录，并通知媒体库
     */
    public static String saveFileUnderAndroidQ(Context context, Bitmap bitmap, String fileName, String format, String savePath, boolean isSave2Album) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates Pictures if it is absent so that the output stream can open.
        dir.mkdirs();
        File file = new File(dir, fileName + "." + format);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat(format), 100, out);
        }
        scanMediaFile(context, file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * 安卓10及以上：通过MediaStore保存到系统相册
     */
    @RequiresApi(api = 29)
    public static String saveFileOnAndroidQ(Context context, String savePath, String fileName, Bitmap bitmap, boolean isSave2Album) throws IOException {
        String format = BaseCamera.imageFormat;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + "." + format);
        // Any format other than png is labelled image/jpeg, matching compressFormat.
        values.put(MediaStore.Images.Media.MIME_TYPE, "png".equals(format) ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        ContentResolver resolver = context.getContentResolver();
        // The image bytes are written through the URI of the newly inserted row.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(compressFormat(format), 100, out);
        }
        return Utils.uriToFileApiQ(context, uri);
    }

    /**
     * 通知媒体库扫描文件
     */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    private static Bitmap.CompressFormat compressFormat(String format) {
        return "png".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }
}
