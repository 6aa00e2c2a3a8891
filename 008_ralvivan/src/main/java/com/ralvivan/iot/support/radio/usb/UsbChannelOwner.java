/*
 * Hands out exclusive control of one of four USB channels and drives its pins. open registers a
 * new owner in HANDLES and claims the channel through UsbChannelPin.tryAcquire. The owner then
 * calls powerOn, useOtg or enableOtg, and finally release, releaseToDevice or releaseAndPowerOff,
 * which remove it from HANDLES and give the claim back. The select, mode, host and VBUS pins are
 * one set for all channels, so most operations write the select pin first, under the shared lock.
 * The DCDC helpers are static and need no owner.
 */
package com.ralvivan.iot.support.radio.usb;

import com.ralvivan.iot.common.ipc.sync.lock.SharedLock;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UsbChannelOwner {
    private static final String TAG = "UsbControl";

    /**
     * ChannelId exposes the channels publicly while UsbChannelPin stays package-private; each
     * constant wraps the pin constant of the same number.
     */
    public static enum ChannelId {
        channel0(UsbChannelPin.channel0), channel1(UsbChannelPin.channel1), channel2(
                UsbChannelPin.channel2), channel3(UsbChannelPin.channel3);

        private final UsbChannelPin channel;

        ChannelId(UsbChannelPin channel) {
            this.channel = channel;
        }
    }

    /**
     * HANDLES holds at most one owner per channel. An owner stays valid only while it is the value
     * stored for its channel, and the release methods remove it.
     */
    private final static Map<UsbChannelPin, UsbChannelOwner> HANDLES = Collections
            .synchronizedMap(new HashMap<UsbChannelPin, UsbChannelOwner>());
    /**
     * The shared lock serialises the multi-step pin writes, because one channel's
     * select-then-write sequence must not be interleaved with another's.
     */
    private final static SharedLock lock = SharedLock.create("UsbControlLocker");

    private final UsbChannelPin channel;
    /**
     * Set when tryOpen succeeds and never cleared, so a released owner still passes the owned
     * check but fails isValid.
     */
    private boolean owned = false;

    private UsbChannelOwner(UsbChannelPin channel) {
        this.channel = channel;
        Checks.checkArgument(!channel.isHeldLocally());
    }

    /**
     * 仅只在构造后与neverOwned且未得到所有权时使用
     */
    private boolean tryOpen() {
        // The owner must already be in HANDLES, since open puts it there before calling, and must
        // not yet own the channel. The acquire itself runs under the shared lock.
        Checks.checkState(!owned);
        Checks.checkState(this == HANDLES.get(this.channel));
        Checks.checkState(!channel.isHeldLocally());
        lock.lock();
        try {
            owned = channel.tryAcquire();
            return owned;
        } finally {
            lock.unlock();
        }
    }

    // 仅只在该U口的使用者且未申请关闭的情况下使用
    public boolean isValid() {
        Checks.checkState(owned);
        // An owner removed from HANDLES by a release call returns false here. Calling isValid
        // before ownership was granted fails the owned check instead.
        boolean isValid = this == HANDLES.get(this.channel);
        if (isValid) {
            Checks.checkState(this.channel.isHeldLocally());
        }
        return isValid;
    }

    // 禁止调用
    // 设计目的是不允许主动关闭USB
    public void forbidClose() throws IllegalAccessException {
        throw new IllegalAccessException("不必/禁止主动关断Usb");
    }

    /**
     * 关闭USB电压
     */
    void powerOff() {
        // Selects this channel, switches to manual mode, then drives VBUS off. Manual must be
        // written first, because writeVbusEn throws unless the mode pin reads Manual.
        Checks.checkState(owned);
        Checks.checkState(isValid());
        Checks.checkState(channel.isHeldLocally());
        lock.lock();
        try {
            UsbChannelPin.writeChannel(channel);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            VbusEnPin.writeVbusEn(VbusEnPin.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 打开USB电压，仅只在要求的/用户使用USB时被调用；注意，USB使用完后要关闭，如果模块不关闭，请本class的使用者自己关闭
     */
    public void powerOn() {
        Checks.checkState(owned);
        Checks.checkState(isValid());
        Checks.checkState(channel.isHeldLocally());
        lock.lock();
        try {
            UsbChannelPin.writeChannel(channel);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            VbusEnPin.writeVbusEn(VbusEnPin.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 关闭USB：只是释放usb外设，不让usb外设掉电，模块掉电前是要求模块关闭/放弃USB。
     */
    public void release() {
        Checks.checkState(isValid());
        Checks.checkState(owned);
        Checks.checkState(channel.isHeldLocally());
        // Synchronising on HANDLES makes the lookup, removal and pin reset a single step relative
        // to open, which locks the same map.
        synchronized (HANDLES) {
            final UsbChannelOwner thisInTheMap = HANDLES.get(channel);
            Checks.checkState(this == thisInTheMap);
            HANDLES.remove(channel);
            lock.lock();
            try {
                UsbChannelPin.writeChannel(channel);
                // Returning the mode pin to Auto leaves VBUS and host mode unchanged, so the
                // peripheral keeps its power.
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                // channel.release runs in finally, so the local count drops even when a pin write
                // fails. By then the owner has already been removed from HANDLES.
                channel.release();
                lock.unlock();
            }
        }
    }

    /**
     * 把USB设置为主机(OTG)模式，不改变USB电压
     */
    public void useOtg() {
        Checks.checkState(owned);
        Checks.checkState(isValid());
        Checks.checkState(channel.isHeldLocally());
        lock.lock();
        try {
            UsbChannelPin.writeChannel(channel);
            HostModePin.writeHostMode(HostModePin.Otg);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 释放USB**外设**权并把USB切换到device模式，
     * <p>
     * 注意：这并不表示释放USB**电压**，如果USB电压不释放，本class的使用者应该在释放该USB前自行关闭USB电压
     */
    public void releaseToDevice() {
        Checks.checkState(isValid());
        Checks.checkState(owned);
        Checks.checkState(channel.isHeldLocally());
        synchronized (HANDLES) {
            final UsbChannelOwner thisInTheMap = HANDLES.get(this.channel);
            Checks.checkState(this == thisInTheMap);
            HANDLES.remove(this.channel);
            lock.lock();
            try {
                // The host pin is written without a channel selected. It is set to Device only
                // when no other channel reports VBUS on. isOtherVbusOn leaves the select pin on
                // another channel, so the channel is rewritten next.
                if (!isOtherVbusOn(this.channel)) {
                    HostModePin.writeHostMode(HostModePin.Device);
                }

                UsbChannelPin.writeChannel(channel);
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                lock.unlock();
            }
        }
    }

    /**
     * USB转OTG，拉高VBUS_EN。
     */
    public void enableOtg() {
        Checks.checkState(owned);
        Checks.checkState(isValid());
        Checks.checkState(channel.isHeldLocally());
        lock.lock();
        try {
            UsbChannelPin.writeChannel(channel);
            HostModePin.writeHostMode(HostModePin.Otg);
            UsbModePin.writeUsbMode(UsbModePin.Manual);
            VbusEnPin.writeVbusEn(VbusEnPin.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 释放USB并如同释放USB**电压**，如果USB电压不释放，请使用releaseToDevice()
     */
    public void releaseAndPowerOff() {
        Checks.checkState(isValid());
        Checks.checkState(owned);
        Checks.checkState(channel.isHeldLocally());
        synchronized (HANDLES) {
            final UsbChannelOwner thisInTheMap = HANDLES.get(channel);
            Checks.checkState(this == thisInTheMap);
            HANDLES.remove(channel);
            lock.lock();
            try {
                // After the same check as releaseToDevice, VBUS is turned off before the mode
                // returns to Auto, since writeVbusEn throws once the mode pin no longer reads
                // Manual.
                if (!isOtherVbusOn(channel)) {
                    HostModePin.writeHostMode(HostModePin.Device);
                }
                UsbChannelPin.writeChannel(channel);
                VbusEnPin.writeVbusEn(VbusEnPin.Off);
                // USB结束回头自动状态
                UsbModePin.writeUsbMode(UsbModePin.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.release();
                lock.unlock();
            }
        }
    }

    // 依次切换到其他通道，检查是否有其他通道的VBUS已打开
    private boolean isOtherVbusOn(UsbChannelPin channel)
            throws IOException {
        // Example: releasing channel1 selects channel0, channel2 and channel3 in turn. It returns
        // true at the first one whose VBUS pin reads "1", and the select pin stays on the last
        // channel inspected.
        UsbChannelPin channels[] = UsbChannelPin.values();
        for (UsbChannelPin channel2 : channels) {
            if (channel2 == channel) continue;
            UsbChannelPin.writeChannel(channel2);
            VbusEnPin vbusEn = VbusEnPin.readVbusEn();
            if (vbusEn == VbusEnPin.On) return true;
        }
        return false;
    }


    /**
     * 申请指定通道的所有权，通道已被占用或申请失败时返回null
     */
    public static synchronized UsbChannelOwner open(final ChannelId channelId) {
        // The entry is stored before tryOpen because tryOpen checks it, and it is removed again if
        // the acquire fails. Returns null when this process already has an owner for the channel
        // or another holder is counted.
        Checks.checkArgument(channelId != null, "channel cannot be null");
        final UsbChannelPin channel = channelId.channel;
        synchronized (HANDLES) {
            if (HANDLES.get(channel) != null) return null;
            UsbChannelOwner instance = new UsbChannelOwner(channel);
            HANDLES.put(channel, instance);
            boolean succeed = instance.tryOpen();
            if (succeed) return instance;
            HANDLES.remove(channel);
            return null;
        }
    }


    /**
     * 打开DCDC电压
     */
    public final static void enableDcdc() {
        // The DCDC pin is written without selecting a channel or taking the shared lock.
        try {
            DcdcEnPin.writeDcdcEn(DcdcEnPin.On);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
    }

    /**
     * 关闭DCDC电压
     */
    public final static void disableDcdc() {
        try {
            DcdcEnPin.writeDcdcEn(DcdcEnPin.Off);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
    }

    /**
     * DCDC是否打开
     */
    public final static boolean isDcdcEnabled() {
        try {
            return DcdcEnPin.On == DcdcEnPin.readDcdcEn();
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
    }
}
