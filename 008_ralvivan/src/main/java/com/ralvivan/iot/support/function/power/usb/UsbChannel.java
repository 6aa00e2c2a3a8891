/*
 * Represents the four USB channels. Each one has the text written to the channel-select pin and a
 * StateFlag counter that records which caller holds it. tryAcquire and release change the counter
 * under its own lock, so only one caller at a time holds a channel. isHeld and hasOthers only read
 * the counter and rely on the caller for locking. The static write and read select the active
 * channel and read it back through the UsbPin.channel node.
 */
package com.ralvivan.iot.support.function.power.usb;

import com.ralvivan.iot.common.sync.shared.flag.StateFlag;
import com.ralvivan.iot.support.radio.usb.PinFileIo;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;

enum UsbChannel {
    channel0("1"), channel1("2"), channel2("3"), channel3("4");
    private final String content;
    private final StateFlag dataItem;

    UsbChannel(String content) {
        this.content = content;
        // The flag name uses the content, e.g. Pin.UsbChannel.3 for channel2.
        dataItem = StateFlag.create(StateFlag.Region.Data2, "Pin.UsbChannel." + content);
    }

    public final UsbChannelHandle.ChannelId toChannelId() {
        switch (this) {
            case channel0:
                return UsbChannelHandle.ChannelId.channel0;
            case channel1:
                return UsbChannelHandle.ChannelId.channel1;
            case channel2:
                return UsbChannelHandle.ChannelId.channel2;
            case channel3:
                return UsbChannelHandle.ChannelId.channel3;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * 由调用者调用方法进行加锁,尝试获取Channel
     *
     * @return 获取Channel成功返回true,有其它调用方占用时返回false
     */
    boolean tryAcquire() {
        // Precondition: this caller does not already hold the channel, so the count can only go
        // from 0 to 1.
        Checks.checkState(dataItem.getLocalCount() == 0);
        dataItem.counter().lock();
        try {
            // Counted under the counter lock, so no other caller can claim the channel between
            // this check and the increment.
            int ohtersCount = dataItem.counter().othersCount();
            if (ohtersCount > 0) {
                return false;
            }
            dataItem.counter().increment();
            return true;
        } finally {
            dataItem.counter().unlock();
        }
    }

    /**
     * 由调用者调用方法进行加锁,查询是否被当前调用方所占有
     */
    boolean isHeld() {
        int localCount = dataItem.counter().localCount();
        Checks.checkState(localCount == 0 || localCount == 1);
        return localCount == 1;
    }

    /**
     * 由调用者调用方法进行加锁,查询是否有其它调用方占有当前Channel
     *
     * @return true/false,发现有其它调用方占用当前Channel/未发现有其它调用方占用,
     */
    boolean hasOthers() { // has other user take this channel
        int othersCount = dataItem.counter().othersCount();
        return othersCount > 0;
    }

    void release() {
        Checks.checkState(dataItem.getLocalCount() == 1);
        dataItem.counter().lock();
        try {
            int ohtersCount = dataItem.counter().othersCount();
            int localCount = dataItem.counter().localCount();
            // Release requires being the sole holder: no other caller and exactly one local claim.
            Checks.checkState(ohtersCount == 0);
            Checks.checkState(localCount == 1);
            dataItem.counter().decrement();
        } finally {
            dataItem.counter().unlock();
        }
    }

    static void write(UsbChannel usbChannel) throws IOException {
        // The string returned by the channel node's readValue is passed as the first argument to
        // writePin, with this channel's content as the value.
        PinFileIo.writePin(UsbPin.channel.readValue(), usbChannel.content);
    }

    static UsbChannel read() throws IOException {
        String content = PinFileIo.readPin(UsbPin.channel.readValue()).trim();
        // The content is trimmed so a trailing newline still matches: 3 followed by a newline
        // becomes 3 and maps to channel2. Any other text throws IllegalStateException.
        if (content.equals(channel0.content)) {
            return channel0;
        } else if (content.equals(channel1.content)) {
            return channel1;
        } else if (content.equals(channel2.content)) {
            return channel2;
        } else if (content.equals(channel3.content)) {
            return channel3;
        } else {
            throw new IllegalStateException("usb channel unknown content:" + content);
        }
    }
}
