/*
 * Splits a raw byte stream from a reader device into checked frames and decodes each frame's
 * payload into a typed result object. The static processMessages scans a shared byte list for a
 * 0x02 start byte, a two-byte length, the payload, an XOR check byte and a 0x03 end byte, and it
 * removes each accepted frame from that list. Each ResponseFrame keeps the whole frame and its
 * payload, where payload byte 0 is the command, byte 1 is the reply code and the remaining bytes
 * are data. The parse methods read those fields, and some of them cut fixed or length-prefixed
 * pieces out of the data bytes.
 */
package com.ralvivan.iot.support.reader.frame;

import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Preconditions;
import com.ralvivan.iot.support.reader.DeviceCommander;
import com.ralvivan.iot.support.reader.IoLog;
import com.ralvivan.support.openapi.StHfB;

import java.util.ArrayList;

public final class ResponseFrame {
    private static final String TAG = "ResponseFrame";

    /**
     * Holds only the len bytes after the three-byte header; the check byte and end byte are left
     * out.
     */
    private final byte[] payload;
    private final byte[] frame;


    /**
     * Expects a frame already checked by processMessages: it needs at least three bytes, and the
     * payload needs at least two bytes before getCommand or getReplyCode run.
     */
    public ResponseFrame(byte[] frame) {
        this.frame = frame;
        int len = ByteUtils.toInt(new byte[]{frame[1], frame[2]});
        payload = ByteUtils.subBytes(frame, 3, 3 + len );
    }

    /**
     * Boxed so callers unbox it into a byte; an empty payload throws
     * ArrayIndexOutOfBoundsException here.
     */
    private Byte getCommand() {
        return payload[0];
    }

    private Byte getReplyCode() {
        return payload[1];
    }

    /**
     * Returns the data after the command and reply-code bytes, or null when there is none; each
     * call builds a new array.
     */
    private byte[] getApdu() {
        if (2 < payload.length) {
            return ByteUtils.subBytes(payload, 2, payload.length);
        } else {
            return null;
        }
    }

    private byte[] getFrame() {
        return frame;
    }

    @Override
    public final String toString() {
        // Shows only the payload; the header, check byte and end byte are left out.
        return " Response:[ " + ByteUtils.toHex(payload) + "]";
    }

    public StHfB.RadioFrequencyCpuCommunicationResult parseCpuCommunicationResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        byte[] apdu = null;

        // Data starts with a two-byte length n followed by at least n response bytes. For example,
        // with 7 data bytes any n from 1 to 5 is copied from index 2, while n = 0 or n = 6 leaves
        // apdu null.
        if (getApdu() != null && getApdu().length >= 2) {
            int responseLen = ByteUtils.toInt(new byte[]{getApdu()[0], getApdu()[1]});
            if (responseLen > 0 && responseLen <= getApdu().length - 2) {
                apdu = new byte[responseLen];
                for (int i = 0; i < responseLen; i++) {
                    apdu[i] = getApdu()[i + 2];
                }
            }
        }
        StHfB.RadioFrequencyCpuCommunicationResult result = new StHfB.RadioFrequencyCpuCommunicationResult(frame, command, replyCode, apdu);
        return result;
    }

    /**
     * 解析表示成功或失败的应答。
     */
    public StHfB.RadioFrequencyOperateResult parseOperateResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyOperateResult result = new StHfB.RadioFrequencyOperateResult(frame, command, replyCode);
        return result;
    }

    public StHfB.RadioFrequencyWriteResult parseWriteResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyWriteResult result = new StHfB.RadioFrequencyWriteResult(frame, command, replyCode);
        return result;
    }

    public StHfB.RadioFrequencyReadResult parseReadResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        byte[] sectionData = null;
        // Only the first 16 data bytes become sectionData; extra bytes are ignored, and fewer than
        // 16 give null.
        if (getApdu() != null && getApdu().length >= 16) {
            sectionData = new byte[16];
            for (int i = 0; i < 16; i++) {
                sectionData[i] = getApdu()[i];
            }
        }
        StHfB.RadioFrequencyReadResult result = new StHfB.RadioFrequencyReadResult(frame, command, replyCode, sectionData);
        return result;
    }

    public StHfB.RadioFrequencyM1AuthenticationResult parseM1AuthenticationResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyM1AuthenticationResult result = new StHfB.RadioFrequencyM1AuthenticationResult(frame, command, replyCode);
        return result;
    }

    public StHfB.RadioFrequencyCpuResult parseCpuResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyCpuResult cpuReturn = new StHfB.RadioFrequencyCpuResult(frame, command, replyCode);
        return cpuReturn;
    }


    public StHfB.RadioFrequencyFindCardResult parseFindCardResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        byte[] cardType = null;
        int uidLen = 0;
        byte[] uid = null;
        byte validator = 0;

        // Data bytes 0 and 1 are the card type; byte 2 is the UID length, the UID starts at byte
        // 3, and the last byte is the validator.
        if (getApdu() != null && getApdu().length >= 2) {
            cardType = new byte[]{getApdu()[0], getApdu()[1]};
        }
        // The UID and validator are read only when there are at least 12 data bytes. For example,
        // with 12 bytes and a UID length of 4, the UID is data[3..6] and the validator is
        // data[11]. A UID length above length minus 3 leaves uid null.
        if (getApdu() != null && getApdu().length >= 12) {
            uidLen = ByteUtils.toInt(new byte[]{getApdu()[2]});
            if (uidLen > 0 && uidLen <= getApdu().length - 3) {
                uid = new byte[uidLen];
                for (int i = 0; i < uidLen; i++) {
                    uid[i] = getApdu()[i + 3];
                }
            }
            IoLog.log(TAG, "yyyyyy解析" + bytesToHex(cardType) + "udi" + bytesToHex(uid));
            validator = getApdu()[getApdu().length - 1];
        }

        StHfB.RadioFrequencyFindCardResult findCardReturn = new StHfB.RadioFrequencyFindCardResult(frame, command, replyCode, cardType, uid, validator);
        return findCardReturn;
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A FF
     * ". A null array gives an empty string.
     */
    public String bytesToHex(byte[] bytes) {
        String str = "";

        if (null != bytes) {
            for (int i = 0; i < bytes.length; i++) {
                String sTemp = Integer.toHexString(0xFF & bytes[i]);
                if (sTemp.length() == 1) sTemp = '0' + sTemp;
                str += sTemp.toUpperCase() + ' ';
            }
        }
        return str;
    }

    public StHfB.RadioFrequencyIso14443bTransceiveResult parseIso14443bTransceiveResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        // Passes the data bytes through unparsed; the value is null when the payload holds only
        // command and reply code.
        StHfB.RadioFrequencyIso14443bTransceiveResult findCardReturn = new StHfB.RadioFrequencyIso14443bTransceiveResult(frame, command, replyCode, getApdu());
        return findCardReturn;
    }

    public StHfB.RadioFrequencyIso15693TransceiveResult parseIso15693TransceiveResult() {
        StHfB.RadioFrequencyIso15693TransceiveResult findCardReturn = new StHfB.RadioFrequencyIso15693TransceiveResult(frame, getCommand(), getReplyCode(), getApdu());
        return findCardReturn;
    }


    public StHfB.RadioFrequencyPowerModeResult parsePowerModeResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyPowerModeResult switchReturn = new StHfB.RadioFrequencyPowerModeResult(frame, command, replyCode);
        return switchReturn;
    }

    /**
     * 获取初始化应答码
     */
    public StHfB.RadioFrequencyInitResult parseInitResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        StHfB.RadioFrequencyInitResult initReturn = new StHfB.RadioFrequencyInitResult(frame, command, replyCode);
        return initReturn;
    }

    /**
     * “获取硬件版本”的应答命令 解析
     */
    public StHfB.RadioFrequencyHardwareVersionResult parseHardwareVersionResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        byte[] cmd = null;
        // The whole data section is copied only when it has at least 10 bytes; shorter data gives
        // null.
        if (getApdu() != null && getApdu().length >= 10) {
            cmd = new byte[getApdu().length];
            for (int i = 0; i < cmd.length; i++) {
                cmd[i] = getApdu()[i];
            }
        }
        StHfB.RadioFrequencyHardwareVersionResult result = new StHfB.RadioFrequencyHardwareVersionResult(frame, command, replyCode, cmd);
        return result;
    }


    /**
     * 获得sam卡初始化的应答命令解析
     */
    public StHfB.SamInitResult parseSamInitResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        // Slot and state are read only when present; missing data bytes leave them 0.
        byte[] datum = getApdu();
        int cardSlot = 0;
        int cardState = 0;
        if (datum != null && datum.length >= 1) {
            cardSlot = ByteUtils.toInt(new byte[]{datum[0]});
        }
        if (datum != null && datum.length >= 2) {
            cardState = ByteUtils.toInt(new byte[]{datum[1]});
        }
        StHfB.SamInitResult samInitReturn = new StHfB.SamInitResult(frame, command, replyCode, cardSlot, cardState);
        return samInitReturn;
    }

    /**
     * 串口透传 应答命令解析
     */
    public StHfB.SamCommunicationResult parseSamCommunicationResult() {
        byte command = getCommand();
        byte replyCode = getReplyCode();
        byte[] apdu = null;

        byte[] datum = getApdu();
        // An empty or null data section gives a null apdu. Otherwise the data must be a two-byte
        // length plus exactly that many bytes, and both conditions are checked before the copy.
        if (datum != null && datum.length > 0) {
            Preconditions.checkArgument(datum.length >= 2, "datum:" + ByteUtils.toHex(datum));
            int apduLength = ByteUtils.toInt(new byte[]{getApdu()[0], getApdu()[1]});
            Preconditions.checkArgument((apduLength + 2) == datum.length, "(apduLength+2)!=datum.length " + " ,datum:" + ByteUtils.toHex(datum));
            apdu = ByteUtils.copyRange(datum, 2, datum.length);
        }
        StHfB.SamCommunicationResult samCommunicationReturn = new StHfB.SamCommunicationResult(frame, command, replyCode, apdu);
        return samCommunicationReturn;
    }

    /**
     * 从原始缓冲区里，拆分出完整的和校验过正确的数据帧
     *
     * @param data     存有源数据的缓冲区
     * @param messages 拆分后的数据帧
     */
    public static void processMessages(ArrayList<Byte> data, ArrayList<ResponseFrame> messages) {
        // Bytes that stay in data after a return are an incomplete frame and wait for the next
        // call with more bytes appended.
        IoLog.log(TAG, "processMessages:" + ByteUtils.listToHex(data));

        // Each rejected candidate drops just one byte, so a later 0x02 inside the dropped region
        // can still start a valid frame.
        while (!data.isEmpty()) {
            byte firstbyte = data.get(0);
            // 帧头字节为 0x02
            if (firstbyte != 2) {
                data.remove(0);
                IoLog.log(
                        TAG,
                        "寻找数据头" + FrameCodes.STX_STRING + " but "
                                + ByteUtils.toHex(new byte[]{firstbyte}) +
                                " ,remove it and continue");
                continue;
            } else {
                IoLog.log(TAG, "寻找到数据头" + FrameCodes.STX_STRING);
            }

            // Returns without removing anything, because the length field has not fully arrived
            // yet.
            if (data.size() < 3) {
                IoLog.log(TAG, "数据帧长度太短，无法进一步解析，当前长度:)" + data.size());
                return;
            }

            int len = ByteUtils.toInt(new byte[]{data.get(1), data.get(2)});
            IoLog.log(TAG, "findMessageLength return length:" + len);
            // The frame is the header (3) plus the payload (len) plus the check byte (1) plus the
            // end byte (1). For len = 4 this gives 9 bytes, with the check byte at index 7 and the
            // end byte at index 8.
            final int frameLen = 3 + len + 1 + 1;
            if (data.size() < frameLen) {
                IoLog.log(TAG, "当前帧长应为:" + frameLen + "当前实际只收到了" + data.size() + " ，停止解析，继续尝试读取数据");
                return;
            }

            //从帧尾巴验起，确认是帧尾巴，提取帧，帧校验
            byte tmpTailboyte = data.get(frameLen - 1);
            // 帧尾字节为 0x03
            if (tmpTailboyte != 3) {
                IoLog.log(TAG, "当前帧最后的字节不为" + FrameCodes.ETX_STRING + ",舍弃最先前的字节，重新开始抽取帧数据");
                data.remove(0);
                continue;
            }


            byte[] message = ByteUtils.subBytes(data, 3, 3 + len);
            // The XOR check covers only the payload, not the header.
            byte flagSrc = FrameCodes.xorChecksum(message);
            byte flagInFrame = data.get(frameLen - 1 - 1);
            if (flagSrc != flagInFrame) {
                IoLog.log(TAG, "当前帧校验错误，应为" + ByteUtils.toHex(new byte[]{flagSrc}) + "实为 " + ByteUtils.toHex(new byte[]{flagInFrame}));
                data.remove(0);
                continue;
            }

            final byte[] frame = ByteUtils.subBytes(data, 0, frameLen);
            // The accepted frame is removed from the shared buffer before the listener and
            // constructor run, so the next loop pass starts at the following byte.
            data.subList(0, frameLen).clear();
            IoLog.log(TAG, "裁取到一个完整的数据帧:" + ByteUtils.toHex(frame));

            if (DeviceCommander.getInstance().getFrameListener() != null) {
                // The listener receives the bare payload, while messages receives a ResponseFrame
                // built from the full frame.
                DeviceCommander.getInstance().getFrameListener().onReceive(message);
            }

            ResponseFrame message2 = new ResponseFrame(frame);
            messages.add(message2);
        }
    }
}
