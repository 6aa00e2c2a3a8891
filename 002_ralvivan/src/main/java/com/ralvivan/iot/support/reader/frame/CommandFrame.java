/*
 * Builds the byte frames sent to the reader. Each static factory starts a frame with its command's
 * type code and appends the arguments as separate payload segments. toBytes() then flattens the
 * segments into STX, a 2-byte length, the data, an XOR checksum and ETX. Factories that take an
 * overtime accept 0..2550 and send overtime/10 as one trailing byte. Argument checks run before a
 * frame is created, and since addPayload is private, a frame's content is fixed once a factory
 * returns.
 */
package com.ralvivan.iot.support.reader.frame;

import android.util.Log;

import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Preconditions;

import java.util.ArrayList;

public final class CommandFrame {
    private static final String TAG = "CommandFrame";
    private final CommandType type;


    /**
     * Public entry for a bare frame that holds only the type code. More segments can only come
     * from the factories below, because addPayload is private.
     */
    public static CommandFrame create(CommandType commandAndResponseType) {
        return new CommandFrame(commandAndResponseType);
    }
    /**
     * 第一个元素为表明type的byte，其后为各段负载
     */
    private final ArrayList<byte[]> payloads = new ArrayList<byte[]>();


    private CommandFrame(CommandType commandAndResponseType) {
        type = commandAndResponseType;
        payloads.add(new byte[]{type.getCode()});
    }

    /**
     * Varargs, so a single byte and a whole array each append as one segment. An array argument is
     * stored by reference, so later changes to the caller's array show up in toBytes().
     */
    private CommandFrame addPayload(byte... payload) {
        payloads.add(payload);
        return this;
    }

    /**
     * Example: findCardFrame(1000) gives datum 30 64 (the type code, then 1000/10 = 100 = 0x64).
     * The length field encodes 2, the checksum is 0x30 ^ 0x64 = 0x54, and the frame is 02, two
     * length bytes, 30 64 54 03.
     */
    public byte[] toBytes() {
        ByteUtils.ByteBuffer bytesBuilder = ByteUtils.newBuffer();
        for (int index = 0; index < payloads.size(); index++) {
            bytesBuilder.append(payloads.get(index));
        }
        byte[] datum = bytesBuilder.toByteArray();

        byte stx = FrameCodes.STX;
        // The length counts only the datum (type byte plus payloads), not STX, the length field,
        // the checksum or ETX.
        byte[] length = ByteUtils.toBytes(datum.length, 2);//2byte
        byte xorByte = FrameCodes.xorChecksum(datum);
        byte etx = FrameCodes.ETX;

        ByteUtils.ByteBuffer bytesBuilder1 = ByteUtils.newBuffer();
        bytesBuilder1.append(new byte[]{stx});
        bytesBuilder1.append(length);
        bytesBuilder1.append(datum);
        bytesBuilder1.append(new byte[]{xorByte});
        bytesBuilder1.append(new byte[]{etx});
        return bytesBuilder1.toByteArray();
    }

    /**
     * baudRate takes 4 bytes, so the datum is 1 type + 1 slot + 4 + 1 overtime = 7 bytes.
     */
    public static CommandFrame samInitFrame(byte cardSlot, int baudRate, int overtime) {
        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.SamInit);
            commandFrame.addPayload(cardSlot);
            commandFrame.addPayload(ByteUtils.toBytes(baudRate, 4));
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }


    /**
     * The APDU is preceded by its own 2-byte length, so the datum is 1 type + 1 slot + 2 +
     * apdu.length + 1 overtime bytes.
     */
    public static CommandFrame samCommunicationFrame(byte cardSlot, byte[] apdu, int overtime) {
        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.SamCommunication);
            commandFrame.addPayload(cardSlot);
            commandFrame.addPayload(ByteUtils.toBytes(apdu.length, 2));
            commandFrame.addPayload(apdu);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }


    public static CommandFrame cpuFrame() {
        CommandFrame commandFrame = CommandFrame.create(CommandType.Cpu);
        commandFrame.addPayload((byte) 0x00);
        return commandFrame;
    }

    /**
     * findTime has no range check, so values above 2559 wrap in the byte cast; for example, 3000
     * gives 300, which is sent as 44.
     */
    public static CommandFrame findCardFrame(int findTime) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.FindCard);
        commandFrame.addPayload((byte) (findTime / 10));
        return commandFrame;
    }


    /**
     * The data goes in as is, with no length prefix; its size shows only in the frame's length
     * field.
     */
    public static CommandFrame iso15693Frame(byte[] data) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.Iso15693Communication);
        commandFrame.addPayload(data);
        return commandFrame;
    }

    public static CommandFrame iso14443bFrame(byte[] data) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.Iso14443bCommunication);
        commandFrame.addPayload(data);
        return commandFrame;
    }

    public static CommandFrame hardwareVersionFrame(byte cmdData) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.HardwareVersion);
        commandFrame.addPayload(cmdData);
        return commandFrame;
    }

    /**
     * The fitsInByte checks run only inside the overtime window, so an out-of-range overtime
     * always reports the overtime message first.
     */
    public static CommandFrame radioFrequencyInitFrame(int type, int authenticationMode, int overtime) {
        if (overtime >= 0 && overtime <= 2550) {
            Preconditions.checkArgument(fitsInByte(type));
            Preconditions.checkArgument(fitsInByte(authenticationMode));
            Preconditions.checkArgument(fitsInByte(overtime / 10));

            CommandFrame commandFrame = CommandFrame.create(CommandType.Init);
            commandFrame.addPayload((byte) type);
            commandFrame.addPayload((byte) authenticationMode);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }


    public static CommandFrame radioFrequencySwitchFrame(byte radioFrequencyOutput, byte lowPower) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.Switch);
        commandFrame.addPayload(radioFrequencyOutput);
        commandFrame.addPayload(lowPower);
        return commandFrame;
    }


    /**
     * Unlike samCommunicationFrame there is no slot byte: the datum is the type, a 2-byte APDU
     * length, the APDU and the overtime byte.
     */
    public static CommandFrame cpuCommunicationFrame(byte[] apdu, int overtime) {
        if (apdu == null) {
            throw new IllegalArgumentException("data can not be null");
        }
        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.CpuCommunication);
            commandFrame.addPayload(ByteUtils.toBytes(apdu.length, 2));
            commandFrame.addPayload(apdu);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }


    /**
     * The datum is always 1 type + 6 key + 1 keyType + 1 section = 9 bytes.
     */
    public static CommandFrame m1AuthenticationFrame(byte[] key, byte keyType, byte section) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        } else if (key.length != 6) {
            throw new IllegalArgumentException(" key's length must is 6." + "this length is " + key.length);
        }

        CommandFrame commandFrame = CommandFrame.create(CommandType.M1Authentication);
        commandFrame.addPayload(key);
        commandFrame.addPayload(keyType);
        commandFrame.addPayload(section);
        return commandFrame;
    }

    /**
     * 组装读取高频扇区的命令帧
     */
    public static CommandFrame readFrame(byte section, int overtime) {
        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.Read);
            commandFrame.addPayload(section);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    /**
     * The datum is 1 type + 1 section + 4 data + 1 overtime = 7 bytes.
     */
    public static CommandFrame writeFrame(byte sectionIndex, byte[] data, int overtime) {
        if (data == null) {
            throw new IllegalArgumentException("array is null");
        } else if (data.length != 4) {
            throw new IllegalArgumentException("array'length must equal to 4");
        }
        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.Write);
            commandFrame.addPayload(sectionIndex);
            commandFrame.addPayload(data);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }

    /**
     * Example: operate 3 with 4 data bytes and overtime 500 gives the datum 35 03 section d0 d1 d2
     * d3 32, where 500/10 = 50 = 0x32.
     */
    public static CommandFrame operateFrame(int operate, byte sectionIndex, byte[] data, int overtime) {
        if (operate == 0) {   //写操作
            if (data == null) {
                throw new IllegalArgumentException("data can not be null");
            } else if (data.length != 16) {
                throw new IllegalArgumentException("write operate array'length must equal to 16");
            }
        }
        // The empty branch accepts null or empty data for codes 1 and 2, whose data is never
        // copied into the frame below.
        if (operate == 1 || operate == 2) {
            if (data == null || data.length <= 0) {
            } else {
                Log.d(TAG, "data is not necessary.");
            }
        }

        if (operate == 3 || operate == 4) {  //增值、减值操作
            if (data == null) {
                throw new IllegalArgumentException("data can not be null");
            } else if (data.length != 4) {
                throw new IllegalArgumentException("add or subtraction operate array'length must equal to 4");
            }
        }

        if (overtime >= 0 && overtime <= 2550) {
            CommandFrame commandFrame = CommandFrame.create(CommandType.Operate);
            commandFrame.addPayload((byte) operate);
            commandFrame.addPayload(sectionIndex);
            // Starts empty, so codes 1, 2 and any code outside 0..4 append a zero-length segment
            // and the frame carries no data bytes.
            byte[] operateDataBytes = new byte[0];
            switch (operate) {
                case 0:
                    operateDataBytes = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        operateDataBytes[i] = data[i];
                    }
                    break;
                case 1:
                    break;
                case 2:

                    break;
                case 3:
                case 4:
                    operateDataBytes = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        operateDataBytes[i] = data[i];
                    }
                    break;

            }
            commandFrame.addPayload(operateDataBytes);
            commandFrame.addPayload((byte) (overtime / 10));
            return commandFrame;
        } else {
            throw new IllegalArgumentException("overtime " + overtime + " is out of range.the range from 0 to 2550.");
        }
    }



    /**
     * Takes varargs, so unlike hardwareVersionFrame it can send zero or several command bytes
     * after the type code.
     */
    public static CommandFrame hardwareVersionRawFrame(byte... cmdData) {
        CommandFrame commandFrame = CommandFrame.create(CommandType.HardwareVersion);
        commandFrame.addPayload(cmdData);
        return commandFrame;
    }


    /**
     * i >> 8 is an arithmetic shift, so it is 0 for 0..255 and -1 for -256..-1. For example, 300
     * gives 1 (false), -200 gives -1 (true) and -257 gives -2 (false).
     */
    public static boolean fitsInByte(int i) {

        int higherBits = (i >> 8);
        return higherBits == 0 || higherBits == (0xffffffff);
    }
}
