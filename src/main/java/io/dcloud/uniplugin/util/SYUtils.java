/*
 * Converts and rotates 4:2:0 semi-planar frames stored as byte arrays: a width*height Y plane
 * followed by interleaved chroma pairs, width*height*3/2 bytes in all for the rotations.
 * bitmapToNv21 reads a Bitmap's ARGB pixels and passes them to argbToNv21; the other methods stand
 * alone. Each method writes into a destination array that the caller allocates. The encoder and
 * the rotations return that same array, so one buffer can serve many frames.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;

public class SYUtils {
    /**
     * Copies the Y plane as is, then swaps each byte pair after it, so VU chroma order becomes UV.
     * dstYuvData must be at least as long as srcYuvData, and the part after width*height must have
     * an even length, or srcYuvData[i+1] runs past the end.
     */
    public static void NV21toI420SemiPlanar(byte[] srcYuvData, byte[] dstYuvData, int width,int height) {
        System.arraycopy(srcYuvData,0,dstYuvData,0,width*height);
        for (int i = width * height; i < srcYuvData.length; i+=2){
            dstYuvData[i] = srcYuvData[i+1];
            dstYuvData[i+1] = srcYuvData[i];
        }
    }

    /**
     * Encodes packed ARGB into NV21 with integer BT.601 limited-range coefficients, and alpha is
     * masked off. Luma fills yuv[0..frameSize) in row order. A V,U pair follows for each pixel
     * whose row and flat index are both even; with an even width, that is the top-left pixel of
     * every 2x2 block. White (255,255,255) gives Y=((56100+128)>>8)+16=235 and U=V=128.
     */
    public static byte[] argbToNv21(int[] pixels, int width, int height, byte[] yuv){
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int Y, U, V,r,g,b;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                r = (pixels[index] & 0xff0000) >> 16;
                g = (pixels[index] & 0xff00) >> 8;
                b = pixels[index] & 0xff;
                //Y U V 的计算公式
                Y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                U = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                V = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                Y = (Y < 0) ? 0 : ((Y > 255) ? 255 : Y);
                U = (U < 0) ? 0 : ((U > 255) ? 255 : U);
                V = (V < 0) ? 0 : ((V > 255) ? 255 : V);
                // NV21  YUV420SP 的存储结构 YYYYYYYY VUVU
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    // Writes a chroma pair only while two bytes remain, so a short array keeps
                    // whatever chroma fits and does not throw.
                    if (uvIndex <= yuv.length - 2) {
                        yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                        yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    }
                }
                index++;
            }
        }
        return yuv;
    }

    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height, byte[] nv21, int []pixels){
        // Returns null and leaves the buffers untouched when the bitmap is missing or smaller than
        // the requested area; pixels must hold width*height ints, read with row stride width.
        if (bitmap == null || bitmap.getWidth()<width || bitmap.getHeight() < height){
            return null;
        }
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        return argbToNv21(pixels,width,height,nv21);
    }

    //实现YUV420格式数据旋转180度功能的Java方法 //旋转180度不会改变宽高的值，数据保存在dstYuvData中

    public static byte[] rotateYUV420Degree180(byte[] srcYuvData,byte[] dstYuvData, int imageWidth, int imageHeight) {
        // Reversing the Y bytes mirrors both rows and columns. Chroma pairs are then read from the
        // end, keeping the byte order inside each pair: for 4x2, dst[8..9]=src[10..11] and
        // dst[10..11]=src[8..9].
        int i = 0;
        // 旋转Y
        int n=0;
        int k = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            dstYuvData[k] = srcYuvData[i];
            k++;
        }

        n=imageWidth * imageHeight * 3 / 2 - 1;
        k=imageWidth * imageHeight;

        // 旋转UV
        for (i= n; i >= imageWidth * imageHeight; i-=2) {
            dstYuvData[k] = srcYuvData[i-1];
            k++;
            dstYuvData[k] = srcYuvData[i];
            k++;
        }
        return dstYuvData;
    }

    //实现YUV420格式数据旋转90度功能的Java方法
    //旋转90度时，高宽值互换，720 * 1280 就会变成1280  * 720 ；并且原数组存放数据方式是横向依次存放；
    // 而旋转之后数据变成了竖向依次存放从左到右
    public static byte[] rotateYUV420Degree90(byte[] srcYuvData,byte[] dstYuvData, int imageWidth, int imageHeight) {

        // Y ，直接循环来获取数据
        int offset = 0;
        // Each source column, read bottom to top, becomes one output row; for 4x2 the output
        // starts src[4], src[0], src[5], src[1].
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight-1; y>=0; y--) {
                dstYuvData[offset++] = srcYuvData[y * imageWidth + x];
            }
        }
        // U V,offset不是从0开始的，要偏移前面存储的Y的数据
        offset = imageWidth * imageHeight * 3 / 2 - 1;
        // Fills backward from the last byte, rightmost column pair first and rows top to bottom,
        // writing x before x-1 so each pair stays x-1, x.
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                dstYuvData[offset--] = srcYuvData[imageWidth * imageHeight + y * imageWidth + x];
                dstYuvData[offset--] = srcYuvData[imageWidth * imageHeight + y * imageWidth + (x - 1)];
            }
        }
        return dstYuvData;
    }

    //实现YUV420格式数据旋转270度功能的Java方法
    //旋转270度时，高宽值互换，720 * 1280 就会变成1280  * 720 ；
    public static byte[] rotateYUV420Degree270(byte[] srcYuvData,byte[] dstYuvData, int imageWidth, int imageHeight) {
        int offset = 0;
        // Columns are read right to left and each from top to bottom, so column imageWidth-1
        // becomes the first output row.
        for (int x = imageWidth-1; x >=0; x--) {
            for (int y = 0; y < imageHeight; y++) {
                dstYuvData[offset++] = srcYuvData[y * imageWidth + x];
            }
        }
        // U V,offset不是从0开始的，要偏移前面存储的Y的数据
        offset = imageWidth * imageHeight;
        // Chroma goes forward after Y, rightmost pair first, rows top to bottom, each pair in its
        // source order.
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                dstYuvData[offset++] = srcYuvData[imageWidth * imageHeight + y * imageWidth + x-1];
                dstYuvData[offset++] = srcYuvData[imageWidth * imageHeight + y * imageWidth + x];
            }
        }
        return dstYuvData;
    }

}
