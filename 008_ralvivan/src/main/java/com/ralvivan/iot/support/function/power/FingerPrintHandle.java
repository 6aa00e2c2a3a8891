/*
 * Powers the fingerprint module through the ldo_fb_en pin and USB channel3, and tracks its claim
 * on FunctionPowerLock.FingerPrint. open acquires the pin, takes the channel and switches it to
 * OTG. close releases the pin and hands the channel back to the device. fetchCapabilities and
 * closeDevice check isPowered in opposite senses, so claims and closeDevice calls are expected to
 * alternate. The chosen model lives in the shared fingerPrintModels set and is exposed through
 * getConfig.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.core.config.model.DriverModelSet;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver;
import com.ralvivan.iot.support.function.power.usb.UsbChannelHandle;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.Set;

/**
 * 存在外接型模组指纹,所以需要管理型号
 * <p>
 * 同时使用USB,进行LDO_FB配置
 * <p>
 * 使用USBSerial
 * <p>
 */
final class FingerPrintHandle extends ExpanderDriver {

    DriverModelSet<ExpanderModel> fpModels = ModuleModelSets.fingerPrintModels;
    private UsbChannelHandle serialChannel = null;

    @Override
    public synchronized void open() {
        CountedPin.ldo_fb_en.acquire();
        // The channel kept here is the one close hands back, so close returns only the channel
        // taken by the most recent open.
        serialChannel = UsbChannelHandle.acquire(UsbChannelHandle.ChannelId.channel3);
        serialChannel.selectOtg();
    }

    @Override
    public synchronized void close() {
        CountedPin.ldo_fb_en.release();
        // The channel is null if close runs before open. The channel is not set back to null
        // afterwards, so a second close hands it back again.
        if (serialChannel != null) {
            serialChannel.releaseToDevice();
        }
    }

    @Override
    public SerialPort.PortConfig getPort() {
        return null;
    }

    /* **** 内置实现部分 ***** */
    @Override
    public ExpanderConfig getConfig() {
        return moduleProvider;
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // An empty set means the claim succeeded. Otherwise the set holds the capabilities of the
        // functions whose conflicting lock blocked the claim, and nothing is claimed.
        Checks.check(!isPowered(), "FingerPrint want to obtain but had obtained here");
        return FunctionPowerLock.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered(), "FingerPrint want to relinquish but not obtained here");
        FunctionPowerLock.FingerPrint.relinquish();
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerLock.FingerPrint.isObtained();
    }

    ExpanderConfig moduleProvider = new ExpanderConfig() {

        @Override
        public ExpanderSelection getSelection() {
            return moduleModelProvider;
        }

    };

    /**
     * Selection calls go straight to fpModels, the shared fingerPrintModels set, so a model set
     * here is seen by any other code holding that set.
     */
    ExpanderConfig.ExpanderSelection moduleModelProvider = new ExpanderConfig.ExpanderSelection() {

        @Override
        public ExpanderModel getModel() {
            return fpModels.getModel();
        }

        @Override
        public void setModel(ExpanderModel module)
                throws IOException {
            fpModels.setModel(module);
        }

        @Override
        public boolean isAvailable() {
            return fpModels.isModelSelected();
        }

        @Override
        public Set<ExpanderModel> getModels() {
            return fpModels.getSupportedModels();
        }

    };
}
