/*
 * Drives a USB fingerprint reader through the UareU library as a process-wide singleton. init
 * switches power on, either through the product's expander driver or by broadcasting a power
 * request, and uninit switches it off. openDevice finds the reader and opens it exclusively; if
 * that open fails, it asks the user for USB permission, blocks until the permission broadcast
 * arrives, and then retries. capture and compare use the reader and engine that a successful
 * openDevice stores in fields, so they must be called after it. The initialized and deviceOpened
 * flags make repeated init, uninit and closeDevice calls return early.
 */
package com.ralvivan.iot.support.fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.dpfj.ImporterImpl;
import com.ralvivan.function.openapi.unstable.FingerprintC_FBI;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.HashMap;

public class FingerprintDevice {
    private Reader reader = null;
    private Engine engine;
    private Context appContext;
    private static FingerprintDevice instance;
    private final static String PERMISSION_ACTION = "com.ralvivan.iot.finger.USB_PERMISSION";
    /**
     * Written by the permission receiver on the main thread and polled by waitForPermission on the
     * caller's thread, hence volatile; null means no answer has arrived yet.
     */
    private volatile UsbDevice usbDevice;
    private boolean initialized;
    private boolean permissionGranted = false;
    private boolean deviceOpened = false;

    public static FingerprintDevice getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintDevice(context);
        }
        return instance;
    }

    private FingerprintDevice(Context context) {
        // Keeping the application context means the singleton holds no Activity; this context
        // serves the broadcasts, the USB service lookup and the receiver registration.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 初始化供电. 至此后, 供电将保持.
     */
    public boolean init() {
        if (initialized) {
            return true;
        }
        // When a product manager is available, power goes through the expander driver, and a
        // non-empty capability list makes init return false without setting initialized; otherwise
        // power is requested by broadcast.
        if (ProductManager.tryInit()) {
            if (ProductManager.getInstance().getDriverSet().getExpanderDriver().fetchCapabilities().size() != 0) {
                return false;
            }
            ProductManager.getInstance().getDriverSet().getExpanderDriver().open();
        } else {
            // 打开指纹供电
            setPowerSupply(true);
        }
        // On both paths the reader gets 1.2 s after power-on before initialized is set and true is
        // returned.
        SystemClock.sleep(1200);
        initialized = true;
        return true;
    }

    /**
     * 结束供电.
     */
    public void uninit() {
        if (!initialized) {
            return;
        }
        // The expander is closed only when it reports power, but initialized is cleared either
        // way.
        if (ProductManager.tryInit()) {
            if (ProductManager.getInstance().getDriverSet().getExpanderDriver().isPowered()) {
                ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
                ProductManager.getInstance().getDriverSet().getExpanderDriver().closeDevice();
            }
        } else {
            // 关闭指纹供电
            setPowerSupply(false);
        }
        initialized = false;
    }


    /**
     * 是否已初始化
     */
    public boolean isInited() {
        return initialized;
    }

    // 指纹供电控制
    private void setPowerSupply(boolean isPowerOn) {
        Intent intent = new Intent("com.ralvivan.iot.action.POWER");
        intent.putExtra("type", 2);//指纹是2
        intent.putExtra("data", isPowerOn ? "1" : "0");
        // Delivery is limited to the power-manager package; data is "1" for on and "0" for off.
        intent.setPackage("com.ralvivan.remotepowermanager");
        appContext.sendBroadcast(intent);
    }

    // 已有权限返回true,已发起权限申请返回false,未找到设备返回null
    private Boolean requestUsbPermission(String deviceName) {
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice tmpUsbDevice = null;
        for (UsbDevice tdevice : deviceList.values()) {
            // A device matches when the reader's description name ends with the USB device name,
            // so a longer name ending in the same device path is accepted.
            if (deviceName.endsWith(tdevice.getDeviceName())) {
                tmpUsbDevice = tdevice;
                break;
            }
        }

        if (tmpUsbDevice == null) {
            return null;
        } else if (!usbManager.hasPermission(tmpUsbDevice)) {//没有权限
            // The receiver is registered before the request so that the answer broadcast cannot be
            // missed.
            IntentFilter filter = new IntentFilter(PERMISSION_ACTION);
            appContext.registerReceiver(permissionReceiver, filter);
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(PERMISSION_ACTION), 0);
            usbManager.requestPermission(tmpUsbDevice, mPermissionIntent);
            return false;
        } else if (usbManager.hasPermission(tmpUsbDevice)) {//已获取权限
            // Storing the device here also meets waitForPermission's loop condition, although
            // openDevice does not wait in this case.
            usbDevice = tmpUsbDevice;
            return true;
        } else {
            return false;
        }
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Because the receiver unregisters itself on its first broadcast, each permission
            // request needs a fresh registration, and requestUsbPermission provides one.
            context.unregisterReceiver(FingerprintDevice.this.permissionReceiver);
            String action = intent.getAction();
            if (PERMISSION_ACTION.equals(action)) {
                synchronized (context) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        permissionGranted = true;
                    } else {
                        permissionGranted = false;
                    }
                    // usbDevice is set last, even when permission is denied, which is what ends
                    // waitForPermission's loop once permissionGranted holds the answer.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
            }
        }
    };

    private boolean waitForPermission() {
        // Polls every 20 ms and returns only once the receiver has set usbDevice, so the caller
        // blocks until the user answers; it must not run on the main thread, which is where that
        // broadcast is delivered.
        while (usbDevice == null) {
            SystemClock.sleep(20);
        }
        return permissionGranted;
    }

    /**
     * 打开指纹设备
     */
    public boolean openDevice() {
        // Both are cleared so that waitForPermission waits for this call's broadcast rather than
        // reading an earlier answer.
        usbDevice = null;
        permissionGranted = false;
        try {
            ReaderCollection readers = UareUGlobal.GetReaderCollection(appContext);
            if (readers == null) {
                return false;
            }
            readers.GetReaders();
            for (Reader r : readers) {
                if (r.GetDescription().id.vendor_name.contains("DigitalPersona")) {
                    reader = r;
                    break;
                }
            }
            if (reader == null) {
                return false;
            }
            try {
                // Closing first ends any earlier session before the exclusive open, and a failed
                // open is handled as a missing USB permission.
                reader.Close();
                reader.Open(Reader.Priority.EXCLUSIVE);
            } catch (UareUException e) {
                e.printStackTrace();
                Boolean isSuccess = requestUsbPermission(reader.GetDescription().name);
                // null means no matching USB device was found, false means a request was just sent
                // and the answer is awaited, and true means permission was already held, so the
                // open is retried at once.
                if (isSuccess == null) {
                    return false; // 未找到USB设备
                } else if (!isSuccess) {//没有权限
                    boolean isGranted = waitForPermission();//等待用户同意权限
                    if (isGranted) {
                        //继续后续操作
                    } else {
                        return false; //设备权限申请被驳回
                    }
                }
                // If this second open fails, the outer catch handles it and returns false.
                reader.Open(Reader.Priority.EXCLUSIVE);
            }
            // The engine is fetched only after a successful open, so capture and compare depend on
            // openDevice having returned true.
            engine = UareUGlobal.GetEngine();
            deviceOpened = true;
        } catch (UareUException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void closeDevice() {
        if (!deviceOpened) {
            return;
        }
        try {
            reader.Close();
        } catch (UareUException e) {
            e.printStackTrace();
        }
    }

    /**
     * 捕捉指纹
     */
    public FingerprintC_FBI.CaptureFingerResult capture(int timeout) {
        // Uses the first resolution the reader reports, captures an ANSI 381 image and extracts an
        // ANSI 378 template from it; a null result at any step, or a library error, yields null.
        Reader.Capabilities caps = reader.GetCapabilities();
        try {
            Reader.CaptureResult result = reader.Capture(Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT, caps.resolutions[0], timeout);
            if (result == null) {
                return null;
            }
            Fid fid = result.image;
            if (fid == null) {
                return null;
            }
            Fmd fmd = engine.CreateFmd(fid, Fmd.Format.ANSI_378_2004);
            if (fmd == null) {
                return null;
            }
            // Only the first view of the image is returned, together with its dimensions, which
            // matches what GetBitmapFromRaw expects.
            FingerprintC_FBI.CaptureFingerResult captureFingerResult = new FingerprintC_FBI.CaptureFingerResult(fmd.getData(), fid.getViews()[0].getImageData(), fid.getViews()[0].getWidth(), fid.getViews()[0].getHeight());
            return captureFingerResult;
        } catch (UareUException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean compare(byte[] feature0, byte[] feature1) {
        Importer impl = new ImporterImpl();
        try {
            // Both byte arrays must be ANSI 378 templates, such as capture's featureData; if
            // either import fails, false is returned.
            Fmd fmd0 = impl.ImportFmd(feature0, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
            Fmd fmd1 = impl.ImportFmd(feature1, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
            // The code treats a lower score as a closer match: a score of 30 gives true, while 75
            // or 150 give false, since scores of 100 and up are rejected before the below-50 test.
            int score = engine.Compare(fmd0, 0, fmd1, 0);
            if (score >= 100) {
                return false;
            }
            return score < 50;
        } catch (UareUException e) {
            e.printStackTrace();
            return false;
        }
    }
}
