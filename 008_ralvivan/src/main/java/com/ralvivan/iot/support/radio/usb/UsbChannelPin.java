/*
 * Names the four values of the channel select pin and pairs each with a shared counter that serves
 * as an exclusive claim on that channel. tryAcquire and release change only the local count, under
 * the counter's own lock, and only when no other holder is counted. writeChannel and readChannel
 * move and read the select pin itself.
 */
package com.ralvivan.iot.support.radio.usb;

import com.ralvivan.iot.common.ipc.sync.counter.SharedCounter;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;

/**
 * USB用来设置通道的引脚
 * <p>
 * <li>
 * 获取通道与释放通道的操作是原子操作
 * 申请权时应该是接口锁定的，其他申请者全部失败，然后申请者修改各相关引脚后再解锁该引脚，以供其他申请者在引脚refcounter为0时允许访问。
 * 于是，全局，该引脚一定能保证同一时间点只有一个操作者的引脚refcounter为1。
 * </li>
 * <p>
 * <li>
 * 各引脚语义：
 * hostMode： 0/device 1/output-otg
 * channel_mode:0/auto 1/manual
 * </li>
 */
enum UsbChannelPin {
    channel0("0"), channel1("1"), channel2("2"), channel3("3");
    private final String content;
    private final SharedCounter usbPin;

    private UsbChannelPin(String content) {
        this.content = content;
        // Each counter is keyed by the channel text, for example "Pin.UsbChannel.2" for channel2,
        // so the four channels get four distinct counters.
        this.usbPin = SharedCounter.create(SharedCounter.Type.Data2, "Pin.UsbChannel." + content);
    }

    public final UsbChannelOwner.ChannelId toChannelId() {
        switch (this) {
            case channel0:
                return UsbChannelOwner.ChannelId.channel0;
            case channel1:
                return UsbChannelOwner.ChannelId.channel1;
            case channel2:
                return UsbChannelOwner.ChannelId.channel2;
            case channel3:
                return UsbChannelOwner.ChannelId.channel3;
            default:
        }
        throw new IllegalStateException();
    }

    /**
     * 尝试独占该H/W/USB通道
     */
    boolean tryAcquire() {
        // Requires count() to be 0 before trying. The other-holders check is then repeated under
        // the counter's lock, and the local count is raised only when that check finds none.
        Checks.checkState(usbPin.count() == 0);
        usbPin.state().lock();
        try {
            int othersCount = usbPin.state().othersCount();
            if (othersCount > 0) return false;
            usbPin.state().incrementLocal();
            return true;
        } finally {
            usbPin.state().unlock();
        }
    }

    /**
     * 询问引脚是否是本地引脚且正处于加锁状态
     *
     * @return true：已加锁      false：还未加锁
     */
    boolean isHeldLocally() {
        int localCount = usbPin.state().localCount();
        // Any local count other than 0 or 1 breaks the one-claim-per-process rule and fails the
        // check.
        Checks.checkState(localCount == 0 || localCount == 1);
        return localCount == 1;
    }

    /**
     * 询问引脚是否有除本地之外的其他加锁者
     *
     * @return true：有其他加锁者      false：无其他加锁者
     */
    boolean hasOthers() {
        int othersCount = usbPin.state().othersCount();
        return othersCount > 0;
    }

    /**
     * 只在已经申请的情况下才可以释放
     */
    void release() {
        // Mirrors tryAcquire. count() must be 1, and under the lock the local count must be 1 with
        // no others before it is decremented back to 0.
        Checks.checkState(usbPin.count() == 1);
        usbPin.state().lock();
        try {
            int othersCount = usbPin.state().othersCount();
            int localCount = usbPin.state().localCount();
            Checks.checkState(othersCount == 0);
            Checks.checkState(localCount == 1);
            usbPin.state().decrementLocal();
        } finally {
            usbPin.state().unlock();
        }
    }

    /**
     * 设置USB通道引脚
     */
    final static void writeChannel(final UsbChannelPin channel)
            throws IOException {
        PinFileIo.writePin(UsbPinType.channel.read(), channel.content);
    }

    /**
     * 读USB通道引脚
     */
    final static UsbChannelPin readChannel() throws IOException {
        String content = PinFileIo.readPin(UsbPinType.channel.read()).trim();
        // The trimmed text of the select pin must be "0" to "3"; anything else throws
        // IllegalStateException.
        if (content.equals(channel0.content)) return channel0;
        if (content.equals(channel1.content)) return channel1;
        if (content.equals(channel2.content)) return channel2;
        if (content.equals(channel3.content)) return channel3;
        throw new IllegalStateException("usb channel unknown content:" + content);
    }
}
