/*
 * Drives a USB fingerprint reader through the zaDevice native wrapper, from switching power
 * through the product's expander driver to managing the template library. A caller runs powerOn
 * and then openDevice. openDevice finds the reader by vendor and product id, requests USB
 * permission when needed and blocks until the permission broadcast arrives. It then claims
 * interface 0 and hands the connection's file descriptor to zaDevice. Each device operation then
 * checks deviceOpened through Preconditions.checkState and maps the native status to an ErrorCode,
 * while closeDevice and powerOff reset the shared flags so the sequence can start over.
 */
package com.ralvivan.iot.support.fingerprint.usb;

import static com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode.DeviceErr;
import static com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode.NoDevice;
import static com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode.NoPermission;
import static com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode.Ok;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralvivan.function.openapi.unstable.FingerprintB_USB;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.Password;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.Result;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.Preconditions;
import com.za.finger.ZAandroid;

import java.io.File;
import java.util.HashMap;

public class UsbFingerprintModule {

	/**
	 * The same action string is used for the receiver's IntentFilter and for the permission
	 * PendingIntent, which is what routes the result broadcast to permissionReceiver.
	 */
	private final static String ACTION_USB_PERMISSION = "com.ralvivan.iot.finger.USB_PERMISSION";
	/**
	 * Library slots run from 0 to 999. MAX_TEMPLATE_INDEX bounds single-slot indices, and
	 * MAX_TEMPLATE_COUNT bounds start plus count for range operations.
	 */
	private static final int MAX_TEMPLATE_INDEX = 999;
	private static final int MAX_TEMPLATE_COUNT = 1000;
	private static UsbFingerprintModule instance;

	private Context appContext;

	/**
	 * volatile because permissionReceiver writes it on the broadcast thread while
	 * waitForPermission polls it on the caller's thread; null means no permission result has
	 * arrived yet.
	 */
	private volatile UsbDevice usbDevice;
	private boolean permissionGranted = false;
	private boolean deviceOpened = false;
	/**
	 * Set by powerOn once the expander is opened and cleared by powerOff; openDevice does not
	 * consult it.
	 */
	private boolean powered;

	private ZAandroid zaDevice = new ZAandroid();
	/**
	 * Passed unchanged as the first argument to every zaDevice call after openDevice.
	 */
	private int deviceIndex = -1;
	/**
	 * Kept only after a successful open so closeDevice can close it; a failed open closes its own
	 * connection.
	 */
	private UsbDeviceConnection usbConnection;

	private UsbFingerprintModule(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}

	/**
	 * Lazy singleton: the first call's Context is kept as its application context, and Context
	 * arguments on later calls are ignored.
	 */
	public static UsbFingerprintModule getInstance(Context context) {
		if (instance == null) {
			instance = new UsbFingerprintModule(context);
		}
		return instance;
	}

	/**
	 * Returns false without touching power when the expander driver reports any capabilities.
	 * Otherwise it opens the expander and waits 1000 ms before marking the module powered. After a
	 * success, further calls return true at once.
	 */
	public boolean powerOn() {
		if (powered) {
			return true;
		}
		else if (ProductManager.getInstance().getDriverSet().getExpanderDriver().fetchCapabilities().size() != 0)
			return false;
		else {
			ProductManager.getInstance().getDriverSet().getExpanderDriver().open();
			SystemClock.sleep(1000);
			powered = true;
			return true;
		}
	}

	public void powerOff() {
		if (!powered) {
			return;
		}
		// closeDevice and both expander closes run only while the expander still reports power,
		// but powered is cleared either way.
		if(ProductManager.getInstance().getDriverSet().getExpanderDriver().isPowered()) {
			closeDevice();
			ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
			ProductManager.getInstance().getDriverSet().getExpanderDriver().closeDevice();
		}
		powered = false;
	}

	public boolean isPowered() {
		return this.powered;
	}

	/**
	 * 查找指定VID/PID的指纹设备；无设备返回null，需要申请权限时返回false
	 */
	private Boolean findUsbDevice() {
		// The result has three states: null when no attached device has the matching vendor and
		// product ids, false once a permission request has been sent, and true when permission is
		// already held. Only on the true path is usbDevice set here; on the false path
		// permissionReceiver fills it later.
		UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		UsbDevice tmpUsbDevice = null;
		// The first matching device in the map wins; any further matches are ignored.
		for (UsbDevice tdevice : deviceList.values()) {
			if (tdevice.getVendorId() == 8457 && tdevice.getProductId() == 30264) {
				tmpUsbDevice = tdevice;
				break;
			}
		}
		if (tmpUsbDevice == null) {
			return null;
		}

		if (!usbManager.hasPermission(tmpUsbDevice)) {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			// The receiver is registered before the request so it can catch the result. It
			// unregisters itself on the first broadcast it gets, so each request registers it
			// again.
			appContext.registerReceiver(permissionReceiver, filter);
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(
					ACTION_USB_PERMISSION), 0);
			usbManager.requestPermission(tmpUsbDevice, mPermissionIntent);
			return false;
		}
		if (usbManager.hasPermission(tmpUsbDevice)) {
			this.usbDevice = tmpUsbDevice;
			return true;
		}
		return false;
	}

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering comes first, so any broadcast delivered here, even one with another
			// action, uses up this registration.
			context.unregisterReceiver(UsbFingerprintModule.this.permissionReceiver);
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (context) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						permissionGranted = true;
					} else {
						permissionGranted = false;
					}
					// Assigning usbDevice, even when permission is denied, is what releases
					// waitForPermission; permissionGranted is therefore written before it.
					usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				}
			}
		}
	};

	/**
	 * 阻塞等待权限申请的广播结果
	 */
	public boolean waitForPermission() {
		// Polls every 20 ms with no timeout, so the caller blocks until the receiver sets
		// usbDevice. If usbDevice is already set, it returns at once.
		while (usbDevice == null) {
			SystemClock.sleep(20);
		}
		return permissionGranted;
	}

	public FingerprintB_USB.ErrorCode openDevice() {
		// Both fields are cleared first so waitForPermission waits for this request's result
		// instead of returning on a device left over from an earlier open.
		usbDevice = null;
		permissionGranted = false;
		Boolean isSuccess = findUsbDevice();
		if (isSuccess == null) {
			return NoDevice;
		}
		// Example: for a reader without permission, findUsbDevice returns false and this call
		// blocks in waitForPermission. A denied request then yields NoPermission, and a granted
		// one continues with the device taken from the broadcast.
		if (isSuccess == false) {
			boolean isGranted = waitForPermission();
			if (isGranted == false) {
				return NoPermission;
			}
		}
		UsbManager mDevManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = mDevManager.openDevice(usbDevice);
		if (connection == null) {
			return DeviceErr;
		}
		// Interface 0 is claimed with force set, which lets Android detach a kernel driver if
		// needed. Each later failure closes the connection before returning DeviceErr.
		if (!connection.claimInterface(usbDevice.getInterface(0), true)) {
			connection.close();
			return DeviceErr;
		}

		if (usbDevice.getInterfaceCount() < 1) {
			connection.close();
			return DeviceErr;
		}

		if (usbDevice.getInterface(0).getEndpointCount() == 0) {
			connection.close();
			return DeviceErr;
		}
		// The connection's raw file descriptor is what zaDevice receives. deviceOpened and
		// usbConnection are set only when the resulting status maps to Ok; otherwise the
		// connection is closed here.
		int fd = connection.getFileDescriptor();
		int status = zaDevice.a(fd, 2, 4, 6, 0, 0);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			deviceOpened = true;
			usbConnection = connection;
		} else {
			connection.close();
		}
		return errorCode;
	}

	public ErrorCode closeDevice() {
		// Returns Ok without any native call when nothing is open, so repeated calls, including
		// the one from powerOff, are harmless.
		if (!deviceOpened) {
			return Ok;
		}
		// Flags are reset before the native close, so the module counts as closed even when
		// ZAZCloseDeviceEx reports an error; that mapped status is what the method returns.
		deviceOpened = false;
		usbDevice = null;
		permissionGranted = false;

		int status = zaDevice.ZAZCloseDeviceEx();
		if (usbConnection != null) {
			usbConnection.close();
			usbConnection = null;
		}
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 保持“捕获手指时，属于对手指的一种采样操作”
	 */
	public ErrorCode captureImage() {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// Only the mapped status comes back; no image bytes are returned by this call.
		return ErrorCode.ValueOf(zaDevice.ZAZGetImage(deviceIndex));
	}

	public synchronized Result.ResultOfGetImage uploadImage() {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// The image size mode is set before every upload, and the fixed 92160-byte buffer receives
		// the data. On Ok the whole buffer is wrapped in the result; otherwise only the error code
		// is.
		zaDevice.ZAZSetImageSize(1);
		int[] len = { 0, 0 };
		byte[] image = new byte[92160];
		int status = zaDevice.ZAZUpImage(deviceIndex, image, len);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			return new Result.ResultOfGetImage(image);
		} else {
			return new Result.ResultOfGetImage(errorCode);
		}
	}

	public synchronized ErrorCode convertImageToBmp(byte[] sourceImageBuffer, File destinationBmpFile) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// A null buffer throws IllegalArgumentException before the native call. The BMP is written
		// to the destination file's absolute path.
		if (sourceImageBuffer == null) {
			throw new IllegalArgumentException();
		}
		int status = zaDevice.ZAZImgData2BMP(sourceImageBuffer, destinationBmpFile.getAbsolutePath());
		return ErrorCode.ValueOf(status);
	}

	public ErrorCode generateCharacter(int destinationCharacterBuffer) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// destinationCharacterBuffer is passed through without a range check, and only the mapped
		// status is returned.
		int status = zaDevice.ZAZGenChar(deviceIndex, destinationCharacterBuffer);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	public Result.ResultOfGetCharacter uploadCharacter(int sourceCharacterBuffer) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		int[] iTempletLength = { 0, 0 };
		// The character length is set to 512 before the upload to match the 512-byte buffer. On Ok
		// the full buffer becomes a FingerprintCharacter.
		byte[] pTemplet = new byte[512];
		zaDevice.ZAZSetCharLen(512);
		int status = zaDevice.ZAZUpChar(deviceIndex, sourceCharacterBuffer, pTemplet, iTempletLength);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			return new Result.ResultOfGetCharacter(FingerprintCharacter.newInstance(pTemplet));
		} else {
			return new Result.ResultOfGetCharacter(errorCode);
		}
	}

	public ErrorCode downloadCharacter(int destinationCharacterBuffer, FingerprintCharacter sourceTemplate) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		if (sourceTemplate == null) {
			throw new IllegalArgumentException();
		}

		// The template's byte array and that array's length are passed together, so the native
		// call gets the template's exact size.
		int status = zaDevice.ZAZDownChar(deviceIndex, destinationCharacterBuffer,
						sourceTemplate.toByteArray(), sourceTemplate.toByteArray().length);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	public ErrorCode registerModule() {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		int status = zaDevice.ZAZRegModule(deviceIndex);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 对字符缓冲区的两个特征文件进行比较
	 */
	public Result.ResultOfMatchCharacterBufferAAndB matchCharacters() {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// ZAZMatch fills this one-element out array. The score is reported only on Ok, and any
		// other status gives a null score.
		int[] iscore = new int[1];
		int status = zaDevice.ZAZMatch(deviceIndex, iscore);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			return new Result.ResultOfMatchCharacterBufferAAndB(errorCode, iscore[0]);
		} else {
			return new Result.ResultOfMatchCharacterBufferAAndB(errorCode, null);
		}
	}

	/**
	 * 将特征文件存放到指定的库索引位置去
	 */
	public ErrorCode storeTemplate(int sourceCharacterBuffer, int destinationTemplateIndexInLibrary) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// Valid slots are 0 to 999. For example, 1000 or -1 throws IllegalArgumentException before
		// any native call.
		if (destinationTemplateIndexInLibrary < 0 ||
				MAX_TEMPLATE_INDEX < destinationTemplateIndexInLibrary) {
			throw new IllegalArgumentException();
		}

		int status = zaDevice.ZAZStoreChar(deviceIndex, sourceCharacterBuffer, destinationTemplateIndexInLibrary);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 从库中的指定位置读取到字符文件区域
	 */
	public ErrorCode loadTemplate(int destinationCharacterBuffer, int sourceTemplateIndexInLibrary) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// Same 0 to 999 slot check as storeTemplate, applied to the source slot.
		if (sourceTemplateIndexInLibrary < 0 ||
				MAX_TEMPLATE_INDEX < sourceTemplateIndexInLibrary) {
			throw new IllegalArgumentException();
		}

		int status = zaDevice.ZAZLoadChar(deviceIndex, destinationCharacterBuffer, sourceTemplateIndexInLibrary);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 在指定的资源库位置，对以characterBufferOfSample为模板的文件进行比对搜索
	 */
	public Result.ResultOfSearchFast searchTemplate(int characterBufferOfSample, int templateIndexOfLibrary, int templateCount) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// Start plus count may reach exactly 1000: index 990 with count 10 is accepted, while
		// count 11 gives 1001 and throws. A count of 0 passes.
		if (templateCount < 0 ||
				templateIndexOfLibrary < 0 ||
				MAX_TEMPLATE_COUNT < templateIndexOfLibrary + templateCount) {
			throw new IllegalArgumentException();
		}

		// Both elements are read only on Ok, and they go into ResultOfSearchFast in array order.
		int[] id_iscore = new int[2];
		int status = zaDevice.ZAZHighSpeedSearch(deviceIndex, characterBufferOfSample,
					templateIndexOfLibrary, templateCount, id_iscore);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			return new Result.ResultOfSearchFast(ErrorCode.Ok, id_iscore[0], id_iscore[1]);
		} else {
			return new Result.ResultOfSearchFast(errorCode);
		}
	}

	/**
	 * 批量删除指定范围的模板
	 */
	public ErrorCode deleteTemplates(int templateStartIndex, int count) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// Three checks bound the range: start in 0 to 999, count in 0 to 1000, and start plus
		// count at most 1000. Start 999 with count 1 passes, while count 2 throws.
		if (templateStartIndex < 0 ||
				MAX_TEMPLATE_INDEX < templateStartIndex) {
			throw new IllegalArgumentException();
		}
		if (count < 0 ||
				MAX_TEMPLATE_COUNT < count) {
			throw new IllegalArgumentException();
		}
		if (templateStartIndex + count > MAX_TEMPLATE_COUNT) {
			throw new IllegalArgumentException();
		}

		int status = zaDevice.ZAZDelChar(deviceIndex, templateStartIndex, count);
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	public int countEmptySlots() {
		Preconditions.checkState(deviceOpened, "Please open Device first");

		// Unlike the other operations, this returns the native value as a raw int instead of
		// mapping it to an ErrorCode.
		return zaDevice.ZAZEmpty(deviceIndex);
	}

	/**
	 * 获取资源库中的模板个数
	 */
	public Result.ResultOfGetCountOfTemplatesInLibrary getTemplateCount() {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// The count is returned only on Ok; otherwise the result carries only the error code.
		int[] num = new int[1];
		int status = zaDevice.ZAZTemplateNum(deviceIndex, num);
		ErrorCode errorCode = FingerprintB_USB.ErrorCode.ValueOf(status);
		if (errorCode == Ok) {
			return new Result.ResultOfGetCountOfTemplatesInLibrary(num[0]);
		} else {
			return new Result.ResultOfGetCountOfTemplatesInLibrary(errorCode);
		}
	}

	/**
	 * 为指纹采集器设置密码
	 */
	public ErrorCode setPassword(Password password) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		// A null password throws IllegalArgumentException, and otherwise its toByteArray form is
		// sent to ZAZSetPwd.
		if (password == null) {
			throw new IllegalArgumentException();
		}

		int status = zaDevice.ZAZSetPwd(deviceIndex, password.toByteArray());
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 验证绑定的密码
	 */
	public ErrorCode verifyPassword(Password password) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		if (password == null) {
			throw new IllegalArgumentException();
		}

		// Mirrors setPassword: the same null check, with the byte form passed to ZAZVfyPwd.
		int status = zaDevice.ZAZVfyPwd(deviceIndex, password.toByteArray());
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 上传模板缓冲区中的文件到文件中
	 */
	public ErrorCode uploadCharToFile(int sourceCharacterBuffer, File destinationCharacterFile) {
		Preconditions.checkState(deviceOpened, "Please open Device first");

		// The path is turned into bytes with String.getBytes(), which uses the platform default
		// charset.
		String path = destinationCharacterFile.getPath();
		int status = zaDevice.ZAZUpChar2File(deviceIndex, sourceCharacterBuffer, path.getBytes());
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

	/**
	 * 把指定文件路径内的文件写到指定模板缓冲区
	 */
	public ErrorCode downloadCharFromFile(int destinationCharacterBuffer, File sourceCharacterFile) {
		Preconditions.checkState(deviceOpened, "Please open Device first");
		if (sourceCharacterFile == null) {
			throw new IllegalArgumentException();
		}

		// The path is encoded the same way as in uploadCharToFile, after a null file has already
		// been rejected.
		String path = sourceCharacterFile.getPath();
		int status = zaDevice.ZAZDownCharFromFile(deviceIndex, destinationCharacterBuffer, path.getBytes());
		return FingerprintB_USB.ErrorCode.ValueOf(status);
	}

}
