/*
 * Hands out at most one live handle per USB channel and, through it, drives the channel-select,
 * mode, host-mode and VBUS pins. acquire registers the handle in HANDLES and then claims the
 * channel counter. The enable and select methods act only while the handle is still registered.
 * Each release method unregisters the handle, resets the pins and gives up the counter, after
 * which isValid is false and any further call fails its checks. HANDLES guards registration, and
 * LOCK serializes the pin sequences, because the channel-select write decides which channel the
 * following writes and reads apply to.
 */
package com.ralvivan.iot.support.function.power.usb;

import com.ralvivan.iot.common.sync.shared.lock.Locker;
import com.ralvivan.iot.support.radio.usb.DcdcEnPin;
import com.ralvivan.iot.support.radio.usb.HostModePin;
import com.ralvivan.iot.support.radio.usb.UsbModePin;
import com.ralvivan.iot.support.radio.usb.VbusEnPin;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>详述:</b>USB通道是否可用,具体通道内是否需要上电由对应场景的使用者指定<br />
 *
 */
public class UsbChannelHandle {

    private static final String TAG = "UsbControl";
    /**
     * 已经成功分配的所有Channel句柄
     */
    private static final Map<UsbChannel, UsbChannelHandle> HANDLES = Collections.synchronizedMap((Map<UsbChannel, UsbChannelHandle>)new HashMap<UsbChannel, UsbChannelHandle>());

    /**
     * Held around every sequence of pin writes, so one caller's channel selection is not switched
     * by another before its mode and VBUS writes.
     */
    private static final Locker LOCK = Locker.create("UsbControlLocker");


    private final UsbChannel channel;

    /**
     * Set once by acquireHardware and never cleared; after a release, validity is judged from
     * HANDLES instead.
     */
    private boolean acquired = false;

    private UsbChannelHandle(UsbChannel usbChannel) {
        channel = usbChannel;
        Checks.checkArgument(!usbChannel.isHeld());
    }

    private boolean acquireHardware() {
        Checks.checkState(!acquired);
        // The handle must already be in HANDLES, so acquire puts it there before calling this
        // method.
        Checks.checkState(this == HANDLES.get(channel)/* Synchronized */);
        Checks.checkState(!channel.isHeld());
        LOCK.enter();
        try {
            // False when another caller holds the channel counter; acquire then drops the
            // registration.
            acquired = channel.tryAcquire();
            return acquired;
        } finally {
            LOCK.exit();
        }
    }

    /**
     * 当前句柄是否仍然有效,<br />
     * 句柄被释放后返回false<br />
     *
     * @return
     */
    public boolean isValid() {
        Checks.checkState(acquired);
        // acquired is checked first, so calling this on a handle whose hardware claim failed
        // throws instead of returning false.
        boolean exist = this == HANDLES.get(channel)/* Synchronized */;
        if (exist) {
            Checks.checkState(channel.isHeld());
        }
        return exist;
    }


    /**
     * 不必/禁用此方法
     *
     * @throws IllegalAccessException
     */
    public void forbidClose() throws IllegalAccessException {
        // Always throws; the release methods are the way to give up a channel.
        throw new IllegalAccessException("不必/禁止主动关断Usb");
    }

    /**
     * 切换到当前通道,手动状态,打开Usb虚拟电
     */
    public void enableVbus() {
        Checks.checkState(acquired);
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(channel.isHeld());
        LOCK.enter();
        try {
            // The channel is selected first so that the mode and VBUS writes that follow apply to
            // it.
            UsbChannel.write(channel);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            VbusEnPin.writeVbusEn(VbusEnPin.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LOCK.exit();
        }
    }

    /**
     * 释放资源
     */
    public void releaseAuto() {
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(acquired);
        Checks.checkState(channel.isHeld());

        synchronized (HANDLES) {
            UsbChannelHandle channelHandle = HANDLES.get(channel);
            Checks.checkState(this == channelHandle/* Synchronized */);
            // The handle is unregistered before the pin writes, so it is already invalid even if a
            // write fails.
            HANDLES.remove(channel);
            LOCK.enter();
            try {
                UsbChannel.write(channel);
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                // Placed in finally, so the channel counter is given up even when a pin write
                // throws.
                channel.release();
                LOCK.exit();
            }
        }// synchronized end
    }

    /**
     * 切换到当前通道,手动状态,设置外设Usb状态为Otg
     */
    public void selectOtg() {
        Checks.checkState(acquired);
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(channel.isHeld());

        LOCK.enter();
        try {
            // Same sequence as enableVbus, except that it sets the host mode to Otg and leaves
            // VBUS untouched.
            UsbChannel.write(channel);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            HostModePin.writeHostMode(HostModePin.Otg);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LOCK.exit();
        }
    }

    public void releaseToDevice() {
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(acquired);
        Checks.checkState(channel.isHeld());

        synchronized (HANDLES) {
            UsbChannelHandle channelHandle = HANDLES.get(channel);
            Checks.checkState(this == channelHandle/* Synchronized */);
            HANDLES.remove(channel);
            LOCK.enter();
            try {
                // hasOtherVbusOn leaves another channel selected, so this channel is selected
                // again below before the mode write. Host mode returns to Device only when no
                // other channel still has VBUS on.
                if (hasOtherVbusOn(channel) == false) {
                    HostModePin.writeHostMode(HostModePin.Device);
                }
                UsbChannel.write(channel);
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                LOCK.exit();
            }
        }// synchronized end
    }

    /**
     * 打开当前通道供电,设置当前通道,当前通道外设状态为OTG,锁定当前通道用途
     */
    public void enableOtg() {
        Checks.checkState(acquired);
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(channel.isHeld());
        LOCK.enter();
        try {
            UsbChannel.write(channel);
            HostModePin.writeHostMode(HostModePin.Otg);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            VbusEnPin.writeVbusEn(VbusEnPin.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LOCK.exit();
        }
    }

    /**
     * 关闭当前通道供电,自动状态,释放资源
     */
    public void releaseOff() {
        Checks.checkState(isValid()/* Synchronized */);
        Checks.checkState(acquired);
        Checks.checkState(channel.isHeld());

        synchronized (HANDLES) {
            UsbChannelHandle channelHandle = HANDLES.get(channel);
            Checks.checkState(this == channelHandle/* Synchronized */);
            HANDLES.remove(channel);
            LOCK.enter();
            try {
                if (hasOtherVbusOn(channel) == false) { // 当前没有其它人反锁ChannelVbus
                    HostModePin.writeHostMode(HostModePin.Device);
                }
                UsbChannel.write(channel);
                // VBUS is switched off for this channel after it is reselected, and then the mode
                // goes back to Auto.
                VbusEnPin.writeVbusEn(VbusEnPin.Off);
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                LOCK.exit();
            }
        }// synchronized end
    }

    /**
     * 慎用;效果为：除了当前usbChannel,是否有其它Usb通道打开了Vbus
     *
     * @param currentChannel
     * @return
     * @throws IOException
     */
    private boolean hasOtherVbusOn(final UsbChannel currentChannel) throws IOException {
        // Scans in enum order and returns at the first other channel with VBUS on. For channel1 it
        // checks channel0, channel2 and channel3, leaving the selection at the last one checked.
        // Callers hold LOCK because this rewrites the shared selection.
        UsbChannel[] usbChannels = UsbChannel.values();
        for (UsbChannel usbChannel : usbChannels) {
            if (usbChannel != currentChannel) {
                UsbChannel.write(usbChannel);
                VbusEnPin usbVbusEn = VbusEnPin.readVbusEn();
                if (usbVbusEn == VbusEnPin.On) {
                    return true;
                }
            }
        }
        return false;
    }


    public enum ChannelId {
        /**
         * Public names for the package-private UsbChannel constants, so callers outside the
         * package can pick a channel.
         */
        channel0(UsbChannel.channel0), channel1(UsbChannel.channel1), channel2(UsbChannel.channel2), channel3(UsbChannel.channel3);
        private final UsbChannel usbChannel;

        ChannelId(UsbChannel usbChannel) {
            this.usbChannel = usbChannel;
        }

    }

    /**
     * 申请一个空闲的Usb通道句柄,如果对应的句柄已被使用或通道正在被读写操作,返回Null
     *
     * @param channel
     * @return 获取成功返回句柄 , 出现任何问题获取失败返回null
     */
    public static synchronized UsbChannelHandle acquire(final ChannelId channel) {
        Checks.checkArgument(channel != null, "channel cannot be null");
        final UsbChannel usbChannel = channel.usbChannel;
        synchronized (HANDLES) {// read/write of map
            // A live handle for the channel means it is already in use, so a second acquire
            // returns null until that handle is released.
            if (HANDLES.get(usbChannel) != null/* Synchronized */) {
                return null;
            } else {
                UsbChannelHandle channelHandle = new UsbChannelHandle(usbChannel);
                HANDLES.put(usbChannel, channelHandle);
                if (channelHandle.acquireHardware()) {
                    return channelHandle;
                } else {
                    // A failed hardware claim leaves no registration behind, so a later acquire
                    // can try again.
                    HANDLES.remove(usbChannel);
                    return null;
                }
            }
        } // synchronized end
    }

    /**
     * Not guarded by LOCK and independent of channel handles; IO failures surface as
     * RuntimeException.
     */
    public final static void powerOn() {
        try {
            DcdcEnPin.writeDcdcEn(DcdcEnPin.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);

        }
    }

    public final static void powerOff() {
        try {
            DcdcEnPin.writeDcdcEn(DcdcEnPin.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final boolean isPowerOn() {
        try {
            return DcdcEnPin.On == DcdcEnPin.readDcdcEn();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
