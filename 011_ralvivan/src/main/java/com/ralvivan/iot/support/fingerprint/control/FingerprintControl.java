/*
 * Drives a USB fingerprint reader through the LAPI SDK and manages its power. initialize powers
 * the reader, either through the ProductManager expander driver or by broadcasting a power intent,
 * and then waits for it to settle. openDevice waits for a USB device, power-cycling once if none
 * appears, and then obtains an SDK handle. Capture, template creation and comparison all need both
 * the initialized flag and a handle; they reuse fixed buffers and return copies.
 */
package com.ralvivan.iot.support.fingerprint.control;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.IDWORLD.LAPI;
import com.ralvivan.function.openapi.unstable.FingerprintE;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.HashMap;

public class FingerprintControl {
    
    private final static String POWER_ENABLE_PATH = "/sys/class/senter_ctrl/LDO_FB_EN/value";
    private final static String I2C_HOST_PATH = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/host";
    private final static String I2C_CHANNEL_PATH = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/channel";
    private final static String I2C_MODE_PATH = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/mode";
    
    private static FingerprintControl instance;
    
    private LAPI sdk;
    private Context appContext;
    
    
    /**
     * Set only after power-up and the settle delay; every device method checks it first.
     */
    private boolean initialized;
    /**
     * Null while no device is open, otherwise the nonzero handle returned by the SDK.
     */
    private Integer deviceHandle = null;
    
    
    /**
     * 92160 bytes is 256 times 360, the image size that getFingerImage reports; the SDK writes
     * each capture here.
     */
    private byte[] imageBuffer = new byte[92160];
    /**
     * Reused for every template, so createTemplate returns a copy to keep earlier results from
     * changing.
     */
    private byte[] templateBuffer = new byte[1024];
    
    
    public static FingerprintControl getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintControl(context);
        }
        return instance;
    }
    
    private FingerprintControl(Context context) {
        if (appContext == null) {
            // Keeping the application context means the stored context is not tied to the lifetime
            // of the caller's component.
            appContext = context.getApplicationContext();
            sdk = new LAPI(context);
        }
    }
    
    
    public boolean initialize() {
        
        // Once initialized, repeated calls skip both the power action and the delay.
        if (initialized) {
            return true;
        }
        
        if (ProductManager.tryInit()) {
        
           
            // A non-empty capability list from the expander aborts initialization and leaves the
            // flag false.
            if (ProductManager.getInstance().getDriverSet().getExpanderDriver().fetchCapabilities().size() != 0) {
                return false;
            }
            ProductManager.getInstance().getDriverSet().getExpanderDriver().open();
            
        } else {
            
            // Without a ProductManager, power is requested by broadcast and no reply is awaited.
            setPower(true);
        }
        
        
        // Gives the reader time to power up; from here initialization always reports success.
        SystemClock.sleep(1200);
        
        initialized = true;
        
        return initialized;
    }
    
    public void uninitialize() {
        
        if (!initialized) {
            return;
        }
        
        
        // The SDK handle is released before power is removed.
        closeDevice();
        
        
        if (ProductManager.tryInit()) {
            
            // The expander is shut down only if it reports that it is powered.
            if (ProductManager.getInstance().getDriverSet().getExpanderDriver().isPowered()) {
                ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
                ProductManager.getInstance().getDriverSet().getExpanderDriver().closeDevice();
            }
        } else {
            
            setPower(false);
        }
        
        initialized = false;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    private void setPower(boolean isPowerOn) {
        // The broadcast carries type 2 and data "1" for on or "0" for off, and is limited to the
        // named package.
        Intent intent = new Intent("com.ralvivan.iot.action.POWER");
        intent.putExtra("type", 2);
        intent.putExtra("data", isPowerOn ? "1" : "0");
        intent.setPackage("com.ralvivan.remotepowermanager");
        appContext.sendBroadcast(intent);
    }
    
    public synchronized boolean openDevice() {
        
        if (!initialized) {
            return false;
        }
        
        
        // If no USB device appears, power is cycled once: uninitialize, wait 2 s, initialize, then
        // wait again before giving up.
        if (!waitForUsbDevice()) {
            
            uninitialize();
            SystemClock.sleep(2000);
            
            boolean isSuccess = initialize();
            if (!isSuccess) {
                return false;
            }
            
            
            if (!waitForUsbDevice()) {
                return false;
            }
        }
        
        
        
        // The SDK signals failure with a zero handle, which is stored as null so other methods see
        // no open device.
        deviceHandle = sdk.OpenDevice();
        if (deviceHandle != 0) {
            return true;
        } else {
            deviceHandle = null;
            return false;
        }
    }
    
    public synchronized void closeDevice() {
        
        if (!initialized) {
            return;
        }
        
        if (deviceHandle == null) {
            return;
        }
        
        sdk.CloseDevice(deviceHandle);
        // Clearing the handle makes a second close return early.
        deviceHandle = null;
    }
    
    public synchronized FingerprintE.FingerImage getFingerImage() {
        
        if (!initialized) {
            return null;
        }
        
        if (deviceHandle == null) {
            return null;
        }
        
        // GetImage returns 1 on success; any other value yields null.
        int ret = sdk.GetImage(deviceHandle, imageBuffer);
        if (ret == 1) {
            
            FingerprintE.FingerImage fingerImage = new FingerprintE.FingerImage();
            
            int quality = sdk.GetImageQuality(deviceHandle, imageBuffer);
            
            fingerImage.width = 256;
            fingerImage.height = 360;
            // Cloned because imageBuffer is overwritten by the next capture.
            fingerImage.image = imageBuffer.clone();
            fingerImage.quality = quality;
            
            return fingerImage;
        } else {
            return null;
        }
    }
    
    public synchronized byte[] createTemplate(byte[] image) {
        
        if (!initialized) {
            return null;
        }
        
        if (deviceHandle == null || image == null) {
            return null;
        }
        
        // If the SDK reports no finger press in the image, no template is built.
        if (sdk.IsPressFinger(deviceHandle, image) == 0) {
            return null;
        }
        
        
        int ret = sdk.CreateTemplate(deviceHandle, image, templateBuffer);
        if (ret == 0) {
            return null;
        } else {
            return templateBuffer.clone();
        }
    }
    
    public synchronized int compareTemplates(byte[] template1, byte[] template2) {
        
        if (!initialized) {
            return -1;
        }
        
        if (deviceHandle == null || template1 == null || template2 == null) {
            return -1;
        }
        
        // Any failed precondition above returns -1; otherwise the SDK's result is passed through
        // unchanged.
        return sdk.CompareTemplates(deviceHandle, template1, template2);
    }
    
    
    // Polls for an attached USB device for up to three seconds.
    private boolean waitForUsbDevice() {
        long startTime;
        long endTime;
        UsbManager mDevManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        
        startTime = System.currentTimeMillis();
        endTime = startTime;
        
        
        // Any USB device counts, and checks run every 100 ms. endTime is read before the sleep, so
        // at 2950 ms one more check runs near 3050 ms before the loop ends.
        do {
            endTime = System.currentTimeMillis();
            HashMap<String, UsbDevice> deviceList = mDevManager.getDeviceList();
            
            if ((deviceList != null) && (deviceList.size() > 0)) {
                return true;
            } else {
                SystemClock.sleep(100);
            }
            
        } while (endTime - startTime < 3000);
        
        return false;
    }
}
