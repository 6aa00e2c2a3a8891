/*
 * Exposes fingerprint-reader operations through a lazily created singleton that forwards each
 * instance call to the shared FingerprintDevice, and adds a helper that turns a capture's raw
 * grayscale image into a displayable Bitmap. The order of calls matters: init powers the reader,
 * openDevice opens it, and only then can capture and compare work, because they use the reader and
 * engine that a successful open leaves behind. A capture result carries both the template that
 * compare accepts and the pixels that GetBitmapFromRaw draws.
 */
package com.ralvivan.function.openapi.unstable;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralvivan.iot.support.fingerprint.FingerprintDevice;

import java.nio.ByteBuffer;

public class FingerprintC_FBI {
    private FingerprintDevice control;

    /**
     * Only the context from the first call is used; every later call returns the same instance
     * whatever context it passes.
     */
    public static FingerprintC_FBI getInstance(Context context){
        if(Singleton==null){
            Singleton = new FingerprintC_FBI(context);
        }
        return Singleton;

    }
    private FingerprintC_FBI(Context context){
        control=FingerprintDevice.getInstance(context);
    }
    private static FingerprintC_FBI Singleton=null;

    /**
     * 初始化供电. 至此后, 供电将保持.
     */
    public boolean init() {
        return control.init();
    }

    /**
     * 结束供电.
     */
    public void uninit() {
        control.uninit();
    }

    /**
     * 是否已初始化供电
     */
    public boolean isInited(){
        return control.isInited();
    }

    /**
     * 打开指纹设备
     */
    public boolean openDevice() {
        return control.openDevice();
    }

    public void closeDevice() {
        control.closeDevice();
    }

    // 将8位灰度数据转换为ARGB_8888位图
    public static Bitmap GetBitmapFromRaw(byte[] Src, int width, int height)
    {
        int ColorIndex = 0;
        // Each source byte becomes four output bytes: the gray value in the first three and 255
        // for full opacity in the fourth, which is the layout copyPixelsFromBuffer reads for
        // ARGB_8888. Src.length should equal width * height, so a 4x2 image needs 8 source bytes
        // and fills a 32-byte buffer.
        byte[] rgbvalue = new byte[Src.length * 4];
        for (int i = 0; i < Src.length; i++)
        {
            ColorIndex = Src[i];
            rgbvalue[i * 4 + 2] = (byte) ColorIndex;
            rgbvalue[i * 4 + 1] = (byte) ColorIndex;
            rgbvalue[i * 4] = (byte) ColorIndex;
            rgbvalue[i * 4 + 3] = (byte) 255;
        }

        Bitmap bmpTmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpTmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgbvalue));
        return bmpTmp;
    }

    /**
     * Built by FingerprintDevice.capture with final fields: featureData is an ANSI 378 template
     * that compare accepts, and imageData holds the first view's raw 8-bit pixels with its width
     * and height.
     */
    public  static class CaptureFingerResult {
        public final byte[] featureData;
        public final byte[] imageData;
        public final int width;
        public final int height;
        public CaptureFingerResult(byte[] featureData, byte[] imageData, int width, int height) {
            this.featureData = featureData;
            this.imageData = imageData;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * 捕捉指纹
     */
    public CaptureFingerResult capture(int timeout) {
        // The timeout is passed unchanged to the reader; null comes back when no image or template
        // was obtained.
        return control.capture(timeout);
    }

    /**
     * Returns true only when the device's score for the two templates is below 50.
     */
    public boolean compare(byte[] feature0, byte[] feature1) {
        return control.compare(feature0,feature1);
    }
}
