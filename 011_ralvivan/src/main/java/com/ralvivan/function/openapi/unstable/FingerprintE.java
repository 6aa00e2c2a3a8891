/*
 * Exposes fingerprint reader operations through one lazily created instance that forwards every
 * call unchanged to the shared FingerprintControl. The expected order is init, then openDevice,
 * then capturing images, building templates and comparing them, and finally closeDevice and
 * uninit. The control answers out-of-order calls with false, null or -1.
 */
package com.ralvivan.function.openapi.unstable;

import android.content.Context;

import com.ralvivan.iot.support.fingerprint.control.FingerprintControl;

public class FingerprintE {
    
    private static FingerprintE Singleton;
    private FingerprintControl control;
    
    
    /**
     * Only the context passed on the first call is used; later contexts are ignored.
     */
    public static FingerprintE getInstance(Context context) {
        if (Singleton == null) {
            Singleton = new FingerprintE(context);
        }
        return Singleton;
    }
    
    private FingerprintE(Context context) {
        control = FingerprintControl.getInstance(context);
    }
    
    
    public boolean init() {
        return control.initialize();
    }
    
    public void uninit() {
        control.uninitialize();
    }
    
    public boolean isInited() {
        return control.isInitialized();
    }
    
    public boolean openDevice() {
        return control.openDevice();
    }
    
    public void closeDevice() {
        control.closeDevice();
    }
    
    public FingerImage getFingerImage() {
        return control.getFingerImage();
    }
    
    public byte[] createFingerTemplate(byte[] image) {
        return control.createTemplate(image);
    }
    
    public int compareTemplates(byte[] template1, byte[] template2) {
        return control.compareTemplates(template1, template2);
    }
    
    
    /**
     * Filled by the control after a successful capture: a 256 by 360 image, a copy of the capture
     * buffer, and the SDK's quality score.
     */
    public static class FingerImage {
        
        public int width;
        public int height;
        public byte[] image;
        public int quality;
    }
}
