/*
 * Exposes the HF reader operations as one process-wide singleton that guards the hardware and
 * forwards each call to the DeviceCommander singleton. init() claims and powers the module through
 * ProductManager's getLaserRangingDriver() and then opens DeviceCommander, and release() undoes
 * both. Every card, SAM and radio operation except cpuUpgrade first checks isInited(), which reads
 * DeviceCommander's state rather than a flag kept here. Size and range checks on keys, data and
 * overtime run before delegation, so a bad value throws before any command is sent.
 * verifySignature compares the app's signing-certificate SHA-1 with a fixed hex string and, on a
 * match, turns on frame logging to LOG_PATH.
 */
package com.ralvivan.iot.support.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.reader.frame.CommandFrame;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Preconditions;
import com.ralvivan.support.openapi.StHfB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class StHfManager {
    private static String TAG = "StHfImpl";
    /**
     * Path handed to DeviceCommander.enableFrameLog, and only when verifySignature finds a
     * matching digest.
     */
    private static final String LOG_PATH = "//storage//emulated//legacy//ghLog.txt";
    /**
     * Created lazily by getInstance(), which is synchronized on the class so two concurrent first
     * calls cannot create two instances.
     */
    private static StHfManager instance;

    private StHfManager() {
    }

    public static synchronized StHfManager getInstance() {
        if (instance == null) {
            instance = new StHfManager();
        }
        return instance;
    }

    /**
     * Claims and powers the HF module only when no conflicting feature is active. If the port
     * fails to open, the module is powered off and released again, so a failed init holds nothing. A
     * second call after success fails the precondition.
     */
    public synchronized boolean init() {
        Preconditions.checkState(!isInited(), "already inited,no init needed any more");
        // A claim already held here throws, while conflicting claims of other functions return
        // false.
        if (ProductManager.getInstance().getDriverSet().getLaserRangingDriver().isPowered()) {
            throw new IllegalStateException();
        }
        // Any capability in this set counts as a conflict; only an empty set goes on to power the
        // module.
        Set<ProductManager.Capability> collisionFunctions = ProductManager.getInstance().getDriverSet().getLaserRangingDriver().fetchCapabilities();
        if (collisionFunctions.size() > 0) {
            IoLog.debug(TAG, "当前高频功能检测到冲突，冲突的功能为:" + collisionFunctions);
            return false;
        } else {
            ProductManager.getInstance().getDriverSet().getLaserRangingDriver().open();//高频模块上电
            // The module is claimed and powered before the port opens, so the rollback below
            // must undo both when the port fails.
            if (!DeviceCommander.getInstance().init()) {
                // Uses the same close() then closeDevice() pair as release(), so a failed init
                // leaves the driver as a release would.
                ProductManager.getInstance().getDriverSet().getLaserRangingDriver().close();
                ProductManager.getInstance().getDriverSet().getLaserRangingDriver().closeDevice();
                return false;
            }
            return true;
        }
    }

    /**
     * Requires init(). cardSlot, baudRate and overtime are forwarded unchanged; overtime gets no
     * range check at this layer.
     */
    public StHfB.SamInitResult samInit(int cardSlot, int baudRate, int overtime) throws TimeoutException {
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().samInit(cardSlot, baudRate, overtime);
    }

    public boolean isInited() {
        return DeviceCommander.getInstance().isInited();
    }

    /**
     * The APDU is passed on with no null or length check here.
     */
    public StHfB.SamCommunicationResult samCommunicate(int cardSlot, byte[] apdu, int overtime) throws TimeoutException {
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().samCommunicate(cardSlot, apdu, overtime);
    }

    /**
     * Synchronized with init() so release cannot interleave with a concurrent init. The HF
     * module is powered off and released only when it is claimed here.
     */
    public synchronized void release() {
        // Throws when not inited, so a second release() in a row fails.
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // DeviceCommander is shut down before the driver is closed, the reverse of init's order.
        // The power-off pair runs only when isPowered() reports true.
        DeviceCommander.getInstance().uninit();
        if (ProductManager.getInstance().getDriverSet().getLaserRangingDriver().isPowered()) {
            ProductManager.getInstance().getDriverSet().getLaserRangingDriver().close();
            ProductManager.getInstance().getDriverSet().getLaserRangingDriver().closeDevice();
        }

    }

    public StHfB.RadioFrequencyInitResult initRadioFrequency(int type, int authenticationMode, int overtime) throws TimeoutException {
        IoLog.info(TAG, "射频初始化");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // overtime is sent divided by 10, so the window 0..2550 maps to 0..255 and fits one byte;
        // for example, 1234 gives 123 and the last digit is dropped.
        if (overtime >= 0 && overtime <= 2550) {
            // fitsInByte accepts -256..255, so type 300 throws while -1 passes.
            Preconditions.checkArgument(CommandFrame.fitsInByte(type));
            Preconditions.checkArgument(CommandFrame.fitsInByte(authenticationMode));
            Preconditions.checkArgument(CommandFrame.fitsInByte(overtime / 10));

            return DeviceCommander.getInstance().radioFrequencyInit(type, authenticationMode, overtime);
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }

    }

    /**
     * Both ints are forwarded without any range check.
     */
    public StHfB.RadioFrequencyPowerModeResult setRadioFrequencyPower(int radioFrequencyOutput, int lowPower) throws TimeoutException {
        IoLog.info(TAG, "高频开关");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().setRadioFrequencyPowerMode(radioFrequencyOutput, lowPower);
    }

    /**
     * findTime is forwarded unchecked; see CommandFrame.findCardFrame for how large values are cut
     * to one byte.
     */
    public StHfB.RadioFrequencyFindCardResult findRadioFrequencyCard(int findTime) throws TimeoutException {
        IoLog.info(TAG, "寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().findCard(findTime);
    }

    /**
     * data may be null or empty here, because no check runs before delegation.
     */
    public StHfB.RadioFrequencyIso15693TransceiveResult iso15693Transceive(byte[] data) throws TimeoutException {
        IoLog.info(TAG, "15693卡寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().iso15693Transceive(data);
    }

    public StHfB.RadioFrequencyIso14443bTransceiveResult iso14443bTransceive(byte[] data) throws TimeoutException {
        IoLog.info(TAG, "B卡寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().iso14443bTransceive(data);
    }

    public StHfB.RadioFrequencyCpuResult readCpuCard() throws TimeoutException {
        IoLog.info(TAG, "CPU接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().cpuCardRequest();
    }

    public StHfB.RadioFrequencyHardwareVersionResult readHardwareVersion(int cmdData) throws TimeoutException {
        IoLog.info(TAG, "硬件版本接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        return DeviceCommander.getInstance().getHardwareVersion(cmdData);
    }

    /**
     * The key must be exactly 6 bytes. keyType and section are forwarded as ints with no range
     * check.
     */
    public StHfB.RadioFrequencyM1AuthenticationResult m1Authenticate(byte[] key, int keyType, int section) throws TimeoutException {
        IoLog.info(TAG, "M1认证接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        } else if (key.length != 6) {
            throw new IllegalArgumentException(" key's length must is 6." + "this length is " + key.length);
        }
        return DeviceCommander.getInstance().m1Authenticate(key, keyType, section);
    }

    /**
     * 读取高频扇区
     */
    public StHfB.RadioFrequencyReadResult readRadioFrequencyBlock(int section, int overtime) throws TimeoutException {
        IoLog.info(TAG, "高频读卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // Uses the same 0..2550 overtime window as initRadioFrequency; section is not checked.
        if (overtime >= 0 && overtime <= 2550) {
            return DeviceCommander.getInstance().read(section, overtime);
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    public StHfB.RadioFrequencyWriteResult writeRadioFrequencyBlock(int sectionIndex, byte[] data, int overtime) throws TimeoutException {
        IoLog.info(TAG, "高频写卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // Block data must be exactly 4 bytes, and this check runs before the overtime check.
        if (data == null) {
            throw new IllegalArgumentException("array is null");
        } else if (data.length != 4) {
            throw new IllegalArgumentException("array'length must equal to 4");
        }
        if (overtime >= 0 && overtime <= 2550) {
            return DeviceCommander.getInstance().write(sectionIndex, data, overtime);
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    /**
     * Checks data by operate code: 0 needs exactly 16 bytes, 1 and 2 need none, and 3 and 4 need
     * exactly 4. Any other code passes with data unchecked.
     */
    public StHfB.RadioFrequencyOperateResult operateRadioFrequencyValue(int operate, int sectionIndex, byte[] data, int overtime) throws TimeoutException {
        IoLog.info(TAG, "高频其他操作接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        if (operate == 0) {
            if (data == null) {
                throw new IllegalArgumentException("data can not be null");
            } else if (data.length != 16) {
                throw new IllegalArgumentException("write operate array'length must equal to 16");
            }
        }
        // The empty branch means missing data is accepted for codes 1 and 2; a non-empty array is
        // only logged, not rejected.
        if (operate == 1||operate==2) {
            if (data == null || data.length <= 0) {

            } else {
                Log.d(TAG, "data is not necessary.");
            }
        }

        if (operate == 3 || operate == 4) {
            if (data == null) {
                throw new IllegalArgumentException("data can not be null");
            } else if (data.length != 4) {
                throw new IllegalArgumentException("add or subtraction operate array'length must equal to 4");
            }
        }

        if (overtime >= 0 && overtime <= 2550) {
            return DeviceCommander.getInstance().operate(operate, sectionIndex, data, overtime);
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    public StHfB.RadioFrequencyCpuCommunicationResult cpuCommunicate(byte[] apdu, int overtime) throws TimeoutException {
        IoLog.info(TAG, "CPU卡通信接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // Only null is rejected, so an empty APDU passes on to DeviceCommander.
        if (apdu == null) {
            throw new IllegalArgumentException("data can not be null");
        }
        if (overtime >= 0 && overtime <= 2550) {
            return DeviceCommander.getInstance().cpuCommunicate(apdu, overtime);
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    public void cpuReset() {
        IoLog.info(TAG, "CPU卡重启");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // Declares no TimeoutException, unlike the command methods above.
        DeviceCommander.getInstance().reboot();
    }


    public void cpuResetToBoot() {
        IoLog.info(TAG, "CPU卡重启并进入Boot");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        DeviceCommander.getInstance().rebootToBoot();
    }

    /**
     * Only checks that the file exists. StHfManager applies no isInited() check here.
     */
    public void cpuUpgrade(File file) throws IOException {
        IoLog.info(TAG, "CPU卡升级");
        if (!file.exists()) {
            throw new IllegalArgumentException("file is not exist");
        }
        DeviceCommander.getInstance().updateFirmware(file);
    }


    /**
     * Compares the digest text after trim(). On an exact match, frame logging to LOG_PATH is
     * enabled; otherwise nothing changes.
     */
    public void verifySignature(Context context) {
        String sha1Hex = getSignatureSha1(context);
        Log.d(TAG, "sha1Hex:" + sha1Hex);
        sha1Hex = sha1Hex.trim();
        if (sha1Hex.equals("C8 FF 35 3F D7 2E C0 F3 E3 62 F3 77 DE 5B B7 80 7D 07 F6 23")) {
            IoLog.info(TAG, "sha1Hex相等");
            DeviceCommander.getInstance().enableFrameLog(LOG_PATH);
        } else {
            IoLog.info(TAG, "sha1Hex不相等 reuturn");
            return;
        }
    }


    /**
     * Reads this app's own package info with GET_SIGNATURES, parses the first signature as an
     * X.509 certificate, and returns ByteUtils' hex form of the SHA-1 digest of the certificate's
     * encoded bytes. Each checked exception is printed and swallowed, and if the digest step
     * throws, null is returned.
     */
    public static String getSignatureSha1(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //signatures[]这个数组里面存储的是证书
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is used; any further signers are ignored.
        byte[] cert = signatures[0].toByteArray();

        //将signatures[0]编码成输入流
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // publicKey holds the digest of the whole encoded certificate, not a key.
            byte[] publicKey = md.digest(certificate.getEncoded());
            hexString = ByteUtils.toHexString(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return hexString;
    }

}
