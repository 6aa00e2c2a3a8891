/*
 * Drives a UHF RFID module over a serial port. UhfReader is a lazily created singleton that powers
 * the module through the product's RFID driver, builds a CommonCommander and forwards tag
 * operations to it. CommonCommander sends each request as head byte 0xFF, payload length, command
 * code, payload and a two-byte CRC, through a per-command CommandTask registered on a
 * SerialCommander port. ResponsePicker cuts the replies out of the receive byte stream as
 * ResponseFrames. start2 must run before any forwarding method, because commander is null until it
 * does. Inventory runs on an InventoryThread that polls while the shared volatile inventoryRunning
 * flag is true and passes each parsed tag UII to the listener.
 */
package com.ralvivan.iot.support.uhf.commander;

import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.openapi.uhf.UhfI2;
import com.ralvivan.iot.support.util.ByteUtil;
import com.ralvivan.iot.support.util.CommandExecutors;
import com.ralvivan.iot.support.util.DebugLogger;
import com.ralvivan.iot.support.util.SerialCommander;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UhfReader {

    /**
     * Polls the module until inventoryRunning is cleared, using the embedData and listener
     * captured at construction, so a later setEmbedData call only takes effect at the next
     * startInventory.
     */
    private class InventoryThread extends Thread {
        private UhfI2.EmbedData embedData;
        private UhfI2.OnNewTagInventoried listener;

        public InventoryThread(UhfI2.EmbedData embedData, UhfI2.OnNewTagInventoried listener) {
            super();
            this.embedData = embedData;
            this.listener = listener;
        }

        @Override
        public void run() {
            while (inventoryRunning) {
                // The 100 becomes the two-byte timeout field of the inventory request. A result of
                // 0 (no tags) or -1 (error) skips the buffer read, and the loop retries at once.
                int result = commander.inventoryMulti(embedData, 100);
                if (result <= 0)
                    continue;

                // The buffer payload has a header whose byte 3 holds the tag count, and tag
                // records follow from byte 4. A null or shorter reply is dropped and inventory is
                // retried.
                byte[] data = commander.readInventoryBuffer();
                if (data == null || data.length < 4)
                    continue;
                Log.d("mine", "盘点数据->" + ByteUtil.toHexString(data));
                // The count only gates parsing: records are walked until the bytes run out or a
                // length check fails, not counted against tagCount.
                int tagCount = data[3] & 0xFF;
                if (tagCount <= 0)
                    continue;
                int index = 4;
                while (data.length > index) {
                    // Each pass copies the remaining bytes so offsets within a record start at 0.
                    // Nine bytes is the smallest record: seven header bytes plus the two-byte UII
                    // length.
                    byte[] tagDatas = Arrays.copyOfRange(data, index, data.length);
                    if (tagDatas == null || tagDatas.length < 9) {
                        break;
                    }
                    // Record layout: byte 0 is the channel, byte 1 the RSSI (read as a signed
                    // byte, so 0xC0 gives -64), bytes 2-4 the frequency and bytes 5-6 the
                    // embedded-data length. The embedded data, a two-byte UII length and the UII
                    // bytes follow.
                    int channelId = tagDatas[0];
                    int rssi = tagDatas[1];
                    int freq = ByteUtil.toInt(new byte[]{tagDatas[2], tagDatas[3], tagDatas[4]});
                    // The next line converts bits to bytes by integer division, so 24 bits give 3
                    // bytes and 12 bits give 1, dropping the remainder.
                    int embedDataLength = ByteUtil.toInt(new byte[]{tagDatas[5], tagDatas[6]});
                    // 此处需要注意： embedDataLength 是以bit为单位的
                    embedDataLength = embedDataLength / 8;
                    int embedIndex = 7;
                    // There must be room for the embedded data plus the two UII length bytes after
                    // it. A negative or oversized length ends parsing of this buffer.
                    if (embedDataLength < 0 || embedDataLength > tagDatas.length - embedIndex - 2) {
                        break;
                    }
                    byte[] embedDatas = null;
                    // With zero embedded bytes, embedDatas stays null, and the listener receives
                    // null.
                    if (embedDataLength > 0) {
                        embedDatas = new byte[embedDataLength];
                        for (int i = 0; i < embedDataLength; i++) {
                            embedDatas[i] = tagDatas[embedIndex + i];
                        }
                    }
                    int uiiIndex = embedIndex + embedDataLength;
                    int uiiLength = ByteUtil.toInt(new byte[]{tagDatas[uiiIndex], tagDatas[uiiIndex + 1]});
                    // 此处需要注意：uiiLength是以bit为单位的
                    uiiLength = uiiLength / 8;
                    // A UII length under 2 bytes, or one running past the remaining data, ends
                    // parsing of this buffer.
                    if (uiiLength < 2 || uiiLength > tagDatas.length - uiiIndex) {
                        break;
                    }
                    // uiiBytes takes uiiLength - 2 bytes starting just past the length field.
                    // Example with no embedded data and a length of 128 bits: uiiLength is 16 and
                    // uiiIndex is 7. Bytes 9 through 22 are copied (14 bytes), the record ends at
                    // 7 + 2 + 16 = 25, and bytes 23 and 24 are not copied.
                    byte[] uiiBytes = new byte[uiiLength - 2];
                    for (int i = 0; i < uiiLength - 2; i++) {
                        uiiBytes[i] = tagDatas[uiiIndex + 2 + i];
                    }

                    // Without a listener, records are still parsed and stepped over, but nothing
                    // is delivered.
                    if (listener != null) {
                        UhfI2.UII uii = null;
                        try {
                            // A UII that the factory rejects is dropped, but index still advances
                            // past its record, so the next record is parsed.
                            uii = UhfI2.UII.getNewInstanceByBytes(uiiBytes, 0);
                        } catch (IllegalArgumentException e) {
                            // 不成形的UII：跳过这一条记录
                        }
                        if (uii != null)
                            listener.onNewUiiReceived(uii, rssi, channelId, freq, embedDatas);
                    }

                    // Advances by 9 + embedded + uiiLength bytes. In the example above that is 9 +
                    // 0 + 16 = 25, the whole record including the two bytes beyond the copied UII.
                    index += 9 + embedDataLength + uiiLength;
                }
            }
        }
    }

    /**
     * Created on the first getInstance call and held in a static field from then on.
     */
    private static UhfReader instance;

    public static UhfReader getInstance() {
        if (instance == null)
            instance = new UhfReader();
        return instance;
    }

    /**
     * Null until start2 runs. Each start2 call closes and replaces it, and every forwarding method
     * below dereferences it.
     */
    protected CommonCommander commander;
    /**
     * Volatile because InventoryThread reads it on its own thread while startInventory,
     * stopInventory and stop write it. Clearing it ends the thread's loop after its current pass.
     */
    private volatile boolean inventoryRunning;
    /**
     * Embedded-read settings handed to the next InventoryThread. Null means inventory requests
     * carry no embedded read.
     */
    private UhfI2.EmbedData embedData;

    private UhfReader() {

    }

    /**
     * Returns false without opening the port when the RFID driver reports any capabilities.
     * Otherwise it opens the driver, waits 500 ms, replaces any previous commander and opens the
     * port. It then switches the module to its application and sets both powers to 33. The return
     * value is the switchToApp result; the setPower result is not checked. A failed port open
     * calls stop to close the driver again.
     */
    public final synchronized boolean start2() {
        if (ProductManager.getInstance().getDriverSet().getRfidDriver().fetchCapabilities().size() != 0)
            return false;
        ProductManager.getInstance().getDriverSet().getRfidDriver().open();
        SystemClock.sleep(500);
        if (commander != null)
            commander.close();
        commander = new CommonCommander();
        boolean open = commander.open();
        if (open) {
            open = commander.switchToApp();
            commander.setPower(33, 33);
        } else {
            stop();
        }
        return open;
    }

    /**
     * Clears the inventory flag first so a running InventoryThread stops polling. Then, only while
     * the driver reports power, it closes the serial port and the driver. When the driver is
     * unpowered, only the flag changes.
     */
    public final synchronized void stop() {
        inventoryRunning = false;
        if (ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered()) {
            commander.close();
            ProductManager.getInstance().getDriverSet().getRfidDriver().close();
            ProductManager.getInstance().getDriverSet().getRfidDriver().closeDevice();
        }
    }

    /**
     * Null when the module does not report success or its payload is shorter than 16 bytes.
     */
    public UhfI2.Version getVersion() {
        return commander.getVersion();
    }

    /**
     * 设置天线功率
     *
     * @param readPower  读取功率
     * @param writePower 写入功率
     */
    public boolean setPower(int readPower, int writePower) {
        // Both values are multiplied by 100 before sending; see CommonCommander.setPower.
        return commander.setPower(readPower, writePower);
    }

    /**
     * 设置盘点携带对象
     */
    public boolean setEmbedData(UhfI2.EmbedData embedData) {
        // Stores the reference, not a copy, and always reports true. An inventory already running
        // keeps the settings it started with.
        this.embedData = embedData;
        return true;
    }

    /**
     * Returns a fresh copy of bank, offset and wordcnt, so callers cannot alter the stored
     * settings through it. Returns null when none were set.
     */
    public UhfI2.EmbedData getEmbedData() {
        UhfI2.EmbedData ret = null;
        if (embedData != null) {
            ret = new UhfI2.EmbedData();
            ret.bank = embedData.bank;
            ret.offset = embedData.offset;
            ret.wordcnt = embedData.wordcnt;
        }
        return ret;
    }

    /**
     * Null unless the module reports success with at least six payload bytes.
     */
    public UhfI2.AntPower getAntPower() {
        return commander.getAntPower();
    }

    /**
     * 开始盘点
     */
    public boolean startInventory(UhfI2.OnNewTagInventoried listener) {
        // Refuses a second start while a thread is running. The flag is set before the thread
        // starts, so the thread's first loop check sees true.
        if (inventoryRunning)
            return false;
        inventoryRunning = true;
        new InventoryThread(embedData, listener).start();
        return true;
    }

    /**
     * Only clears the flag. The thread finishes its current inventory or buffer request before
     * exiting, and the port stays open.
     */
    public void stopInventory() {
        inventoryRunning = false;
    }

    /**
     * A non-null bigTag adds a filter matching its EPC bytes at bit 32 of the UII bank. With null,
     * no filter is sent.
     */
    public UhfI2.ReadResult readTag(UhfI2.Bank bank, int offset, int wordcnt, UhfI2.AccessPassword password, UhfI2.UII bigTag) {
        return commander.readTagData(bank, offset, wordcnt, password, bigTag);
    }

    public UhfI2.ErrorCode writeTagEpc(byte[] newEpc, UhfI2.AccessPassword password, UhfI2.UII bigTag) {
        return commander.writeTagEpcData(newEpc, password, bigTag);
    }

    public UhfI2.ErrorCode writeTag(UhfI2.Bank bank, int offset, byte[] data, UhfI2.AccessPassword password, UhfI2.UII bigTag) {
        return commander.writeTagData(bank, offset, data, password, bigTag);
    }

    public UhfI2.ErrorCode lockTag(UhfI2.LockField field, UhfI2.LockType type, UhfI2.AccessPassword password, UhfI2.UII bigTag) {
        return commander.lockTagData(field, type, password, bigTag);
    }

    /**
     * The kill request marks an absent filter with a different option value than the other tag
     * commands; see killTagData.
     */
    public UhfI2.ErrorCode killTag(UhfI2.KillPassword password, UhfI2.UII bigTag) {
        return commander.killTagData(password, bigTag);
    }


    /**
     * Owns the serial port and the wire format. Each public method is synchronized, so the
     * inventory thread and caller threads never interleave requests. The same lock keeps the
     * CommandFrame that each CommandTask reuses from being shared by two calls.
     */
    protected static final class CommonCommander {

        /**
         * Codes are stored as bytes, so 0x91 and above become negative values.
         */
        private enum CommandId {
            cmd_get_version(0x03),
            cmd_bootloader_to_app(0x04),
            cmd_set_power(0x91),
            cmd_get_power(0x61),
            cmd_inventory_multi(0x22),
            cmd_get_inventory_from_buffer(0x29),
            cmd_read_tag(0x28),
            cmd_write_tag_epc(0x23),
            cmd_write_tag(0x24),
            cmd_lock_tag(0x25),
            cmd_kill_tag(0x26),;

            private final byte commandCode;

            private CommandId(int commandCode) {
                this.commandCode = (byte) commandCode;
            }

            public byte getCode() {
                return commandCode;
            }

            /**
             * Compares against the stored byte, so the code must be passed as a sign-extended
             * byte. fromCode(bytes[2]) finds cmd_set_power for 0x91, but fromCode(0x91) as the int
             * 145 returns null. Unknown codes also return null.
             */
            public static final CommandId fromCode(int code) {
                final CommandId[] crs = values();
                for (int i = 0; i < crs.length; ++i) {
                    if (crs[i].getCode() == code) {
                        return crs[i];
                    }
                }
                return null;
            }

        }

        // CRC16 计算（多项式 0x1021，初值 0xFFFF），从第 1 个字节开始，跳过帧头
        private static int calcCrc(byte[] msgbuf, int msglen) {
            int calcCrc = 0xFFFF; //'calculated CRC value
            int CRCMask = 0x1021;//'MASK
            // Bytes from index 1 up to msglen - 1 are shifted in, so the head byte never affects
            // the checksum. Callers pass the length without the two CRC bytes.
            for (int i = 1; i < msglen; i++)
                calcCrc = crcStep(calcCrc, CRCMask, msgbuf[i]);
            return calcCrc;
        }


        /**
         * Shifts the data byte into the register most significant bit first, XORing in the
         * polynomial whenever bit 15 was set before the shift. The register is not masked to 16
         * bits, but higher bits never feed back into the low 16. Only bit 15 is tested, and the
         * polynomial touches only the low 16 bits.
         */
        private static int crcStep(int crcReg, int poly, int u8Data) {
            int i;
            int dcdBitMask = 0x80;
            int xorFlag;
            for (i = 0; i < 8; i++) {
                xorFlag = crcReg & 0x8000;
                crcReg = crcReg << 1;
                if ((u8Data & dcdBitMask) == dcdBitMask)
                    crcReg |= 0x0001;
                if (xorFlag != 0)
                    crcReg = crcReg ^ poly;
                dcdBitMask = dcdBitMask >> 1;
            }
            return crcReg;
        }


        /**
         * Builds outgoing frames: 0xFF, payload length, command code, payload and two CRC bytes.
         */
        private static final class CommandFrame extends SerialCommander.Request {

            private byte commandCode;

            /**
             * Never null, so toBytes always works; an empty payload gives a five-byte frame.
             */
            private byte[] payload = new byte[0];

            public CommandFrame(CommandId commandId) {
                this.commandCode = commandId.getCode();
            }

            public void setPayload(byte[] payload) {
                if (payload != null)
                    this.payload = payload;
                else
                    this.payload = new byte[0];
            }

            @Override
            public byte[] toBytes() {
                // Example: a two-byte payload yields a 7-byte frame, with the CRC computed over
                // bytes 1 to 4 and stored at 5 and 6. The length byte keeps only the low 8 bits of
                // the payload length.
                byte[] ret = new byte[1 + 1 + 1 + payload.length + 2];
                ret[0] = HEAD_BYTE;
                ret[1] = (byte) payload.length;
                ret[2] = commandCode;
                for (int i = 0; i < payload.length; i++)
                    ret[1 + 1 + 1 + i] = payload[i];
                byte[] crcBytes = computeCrc(ret, ret.length - 2);
                ret[ret.length - 2] = crcBytes[0];
                ret[ret.length - 1] = crcBytes[1];
                return ret;
            }


            /**
             * ResponseFrame checks incoming CRCs with the same calcCrc and ByteUtil.toBytes calls,
             * so both directions use one byte order.
             */
            private static byte[] computeCrc(byte[] uBuff, int uBuffLen) {
                byte[] bytes = ByteUtil.toBytes(CommonCommander.calcCrc(uBuff, uBuffLen), 2);
                return bytes;
            }

        }

        /**
         * Parses one complete reply: 0xFF, payload length, command code, two status bytes, payload
         * and two CRC bytes, 7 + length bytes in all. Any mismatch throws, which ResponsePicker
         * treats as a bad frame.
         */
        static final class ResponseFrame extends SerialCommander.Response<CommandId> {


            private final CommandId commandId;
            private final byte[] payload;
            private UhfI2.ErrorCode errorCode;

            public ResponseFrame(byte[] bytes) {
                super();
                if (bytes == null)
                    throw new NullPointerException();
                if (bytes[0] != HEAD_BYTE)
                    throw new IllegalArgumentException();
                // The mask reads the length byte as 0-255; without it, a length of 0x80 or more
                // would be negative.
                int payloadLength = bytes[1];
                payloadLength &= 0x0FF;
                if (1 + 1 + 1 + 2 + payloadLength + 2 != bytes.length)
                    throw new IllegalArgumentException();
                // The CRC covers everything after the head byte up to the CRC, including the
                // command code and the status bytes.
                if (!checkCrc(bytes, bytes.length - 2))
                    throw new IllegalArgumentException("check sum incorrect");

                // The status is decoded before the command code is checked, but both steps must
                // succeed for the constructor to return.
                errorCode = UhfI2.ErrorCode.ValueOf(ByteUtil.toInt(new byte[]{bytes[3], bytes[4]}));

                commandId = CommandId.fromCode(bytes[2]);
                if (commandId == null)
                    throw new IllegalArgumentException();
                // The payload starts at byte 5, after the two status bytes.
                payload = new byte[payloadLength];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = bytes[1 + 1 + 1 + 2 + i];
                }
            }

            @Override
            public Object getValue() {
                return getCommandId();
            }

            public CommandId getCommandId() {
                return commandId;
            }

            public byte[] getPayload() {
                // Returns a copy, so callers cannot change the stored payload.
                return payload.clone();
            }

            public UhfI2.ErrorCode getErrorCode() {
                return errorCode;
            }

            private boolean checkCrc(byte[] bytes, int length) {
                byte[] bytes2 = ByteUtil.toBytes(CommonCommander.calcCrc(bytes, length), 2);
                if (bytes2[0] == bytes[bytes.length - 2] && bytes2[1] == bytes[bytes.length - 1])
                    return true;
                else
                    return false;
            }

        }

        /**
         * Start marker of every frame in both directions. It is also the point where the picker
         * resynchronizes after a frame fails to parse.
         */
        private static final byte HEAD_BYTE = (byte) 0xFF;

        /**
         * Cuts complete ResponseFrames out of the shared receive buffer, removing every byte it
         * consumes or discards. Bytes of an incomplete frame stay in the list for the next call.
         */
        static final class ResponsePicker extends SerialCommander.FramePicker<ResponseFrame> {

            private static final String TAG = "UhfModelIAbstract.CommonCommander.ResponsePicker";

            @Override
            public void pickFrames(List<Byte> bytes, List<ResponseFrame> output) {
                if (DebugLogger.isEnabled()) {
                    DebugLogger.log(TAG, new Object[]{"当前缓冲区字节：" + ByteUtil.listToHexString(bytes)});
                }

                while (true) {
                    //////////////////////////////////////////////////////////////////////////////////////////////
                    // step0 寻找HEAD_BYTE 并移除之前的字节。
                    int i = 0;
                    // i is never advanced, so this only guards against an empty list while leading
                    // bytes are dropped until the list starts with 0xFF.
                    while (i < bytes.size() && bytes.get(0).byteValue() != HEAD_BYTE) {
                        if (DebugLogger.isEnabled()) {
                            DebugLogger.log(TAG, new Object[]{"舍弃一个不成帧的字节：" + ByteUtil.toHexString(new byte[]{bytes.get(0).byteValue()})});
                        }
                        bytes.remove(0);
                    }
                    // Seven bytes is the smallest frame, one with an empty payload. With fewer
                    // bytes the loop stops and waits for more data.
                    if ((bytes.size()) < 1 + 1 + 1 + 2/* payload length | command code | uhf response code*/ + 2 /*crc十六进制校验码字符串两个字节*/)
                        break;
                    //////////////////////////////////////////////////////////////////////////////////////////////
                    // step1 检查数据是否足够被组成一帧
                    int payloadLength = bytes.get(1).byteValue();
                    payloadLength &= 0x0FF;
                    // Example: a length byte of 0x10 needs 23 bytes buffered. With only 20, the
                    // partial frame stays in place.
                    if (bytes.size() < 7 + payloadLength)
                        break;
                    //////////////////////////////////////////////////////////////////////////////////////////////
                    // step2 组成一帧
                    byte[] frame = new byte[7 + payloadLength];
                    // Takes the frame off the front of the buffer before parsing, so a frame that
                    // fails is never parsed again from the same start.
                    for (int i1 = 0; i1 < 7 + payloadLength; i1++) {
                        frame[i1] = bytes.get(0).byteValue();
                        bytes.remove(0);
                    }
                    //////////////////////////////////////////////////////////////////////////////////////////////
                    // step3 处理这一帧数据
                    try {
                        ResponseFrame newRspFrame = new ResponseFrame(frame);
                        output.add(newRspFrame);
                        if (DebugLogger.isEnabled()) {
                            DebugLogger.log(TAG, new Object[]{"成帧：" + ByteUtil.toHexString(frame)});
                        }
                    } catch (RuntimeException e) {
                        // Any parse failure lands here, such as a bad length, a bad CRC or an
                        // unknown command. The frame's bytes are already gone from the buffer.
                        e.printStackTrace();
                        if (DebugLogger.isEnabled()) {
                            DebugLogger.log(TAG, new Object[]{"准备要舍弃一个异常的帧：" + ByteUtil.toHexString(frame)});
                        }

                        // Looks for the next 0xFF after the first byte, since a real frame may
                        // begin inside the rejected one.
                        int orignalIndex = -1;
                        for (int i1 = 0; i1 < frame.length; i1++) {
                            if (i1 != 0 && frame[i1] == HEAD_BYTE) {
                                orignalIndex = i1;
                                break;
                            }
                        }

                        // Bytes from that 0xFF onward go back to the front of the buffer in their
                        // original order, inserted from the last one, and the outer loop tries
                        // them again. Example: a rejected 10-byte frame with 0xFF at index 6
                        // returns 4 bytes. At least the first byte is always dropped, so the
                        // buffer shrinks each pass and the loop ends.
                        if (orignalIndex != -1) {
                            byte[] temp = new byte[frame.length - orignalIndex];
                            for (int i1 = 0; i1 < temp.length; i1++) {
                                temp[i1] = frame[orignalIndex + i1];
                            }
                            for (int i1 = temp.length - 1; i1 >= 0; i1--) {
                                bytes.add(0, temp[i1]);
                            }
                            if (DebugLogger.isEnabled()) {
                                DebugLogger.log(TAG, new Object[]{"提取舍弃帧的部分数据，并存入原始数据列表：" + ByteUtil.listToHexString(bytes)});
                            }
                        } else {
                            // The frame holds no other head byte, so all of its bytes stay
                            // discarded.
                            if (DebugLogger.isEnabled()) {
                                DebugLogger.log(TAG, new Object[]{"舍弃一个异常的帧,全部移除：" + ByteUtil.toHexString(frame)});
                            }
                        }
                    }
                    //////////////////////////////////////////////////////////////////////////////////////////////
                }
            }

        }

        /**
         * Sends one command, listens for the command id it was built with, and returns the
         * ResponseFrame unchanged so callers check the status themselves. Every registration in
         * CommonCommander uses the constructor with the 4000L timeout.
         */
        private static final class CommandTask extends CommandExecutors.ResponseExecutor<CommandId, ResponseFrame, byte[], ResponseFrame> {

            /**
             * Reused on each execute, with its payload overwritten per call. Calls must not
             * overlap, which the synchronized commander methods ensure.
             */
            CommandFrame frameBuilder;

            public CommandTask(CommandId commandId) {
                super(4000L, CommandExecutors.Options.SendMode.STANDARD, CommandExecutors.Options.ReceiveMode.STANDARD, new CommandId[]{commandId});
                frameBuilder = new CommandFrame(commandId);
            }

            public CommandTask(long timeout, CommandId commandId) {
                super(timeout, CommandExecutors.Options.SendMode.STANDARD, CommandExecutors.Options.ReceiveMode.STANDARD, new CommandId[]{commandId});
                frameBuilder = new CommandFrame(commandId);
            }

            @Override
            protected byte[] buildRequest(byte[] requestParameter) {
                frameBuilder.setPayload(requestParameter);
                return frameBuilder.toBytes();
            }

            @Override
            protected ResponseFrame handleResponse(ResponseFrame responseExItCh) {
                return responseExItCh;
            }

        }

        /**
         * Clears the receive buffer, writes a frame, does not wait for a reply, and always returns
         * null.
         */
        private static final class FrameSender extends CommandExecutors.SendOnlyExecutor<CommandId, ResponseFrame, byte[], SerialCommander.Reply> {

            CommandFrame frameBuilder;

            public FrameSender(CommandId commandId) {
                super(new CommandId[]{commandId});
                frameBuilder = new CommandFrame(commandId);
            }

            @Override
            public SerialCommander.Reply sendFrame(byte[] requestParameter) throws IOException {
                clearBuffer();
                frameBuilder.setPayload(requestParameter);
                write(frameBuilder.toBytes());
                return null;
            }

        }

        /**
         * The port name is read from the RFID driver when the commander is constructed, and the
         * line runs at 115200 baud. start2 opens the driver before creating the commander.
         */
        private final SerialCommander<CommandId, CommandId, ResponseFrame> port = SerialCommander.create(ProductManager.getInstance().getDriverSet().getRfidDriver().getPortName(), 115200);

        private final ResponsePicker picker = new ResponsePicker();

        /**
         * Registers a CommandTask for each of the eleven command ids, so every getExecutor cast
         * below finds a CommandTask. It also installs the picker that turns received bytes into
         * frames.
         */
        public CommonCommander() {
            port.register(CommandId.cmd_get_version, new CommandTask(CommandId.cmd_get_version));
            port.register(CommandId.cmd_bootloader_to_app, new CommandTask(CommandId.cmd_bootloader_to_app));
            port.register(CommandId.cmd_set_power, new CommandTask(CommandId.cmd_set_power));
            port.register(CommandId.cmd_get_power, new CommandTask(CommandId.cmd_get_power));
            port.register(CommandId.cmd_inventory_multi, new CommandTask(CommandId.cmd_inventory_multi));
            port.register(CommandId.cmd_get_inventory_from_buffer, new CommandTask(CommandId.cmd_get_inventory_from_buffer));
            port.register(CommandId.cmd_read_tag, new CommandTask(CommandId.cmd_read_tag));
            port.register(CommandId.cmd_write_tag_epc, new CommandTask(CommandId.cmd_write_tag_epc));
            port.register(CommandId.cmd_write_tag, new CommandTask(CommandId.cmd_write_tag));
            port.register(CommandId.cmd_lock_tag, new CommandTask(CommandId.cmd_lock_tag));
            port.register(CommandId.cmd_kill_tag, new CommandTask(CommandId.cmd_kill_tag));
            port.setFramePicker(picker);
        }

        /**
         * Prints the stack trace and reports false when the port cannot be opened.
         */
        public synchronized boolean open() {
            try {
                port.open();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        public synchronized void close() {
            port.close();
        }

        public synchronized UhfI2.Version getVersion() {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_get_version);
            try {
                final ResponseFrame res = executor.execute(null);
                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {

                    // The payload must hold at least 16 bytes. Bytes 0-3 give the bootloader
                    // version, 4-7 the hardware version and 12-15 the firmware version; bytes 8-11
                    // are not read. Spaces in each hex string become dots.
                    byte[] data = res.getPayload();
                    if (data == null || data.length < 16)
                        return null;
                    String bootloaderVersion = ByteUtil.toHexString(new byte[]{data[0], data[1], data[2], data[3]}).replace(" ", ".");
                    String hardwareVersion = ByteUtil.toHexString(new byte[]{data[4], data[5], data[6], data[7]}).replace(" ", ".");
                    String firmwareVersion = ByteUtil.toHexString(new byte[]{data[12], data[13], data[14], data[15]}).replace(" ", ".");
                    return new UhfI2.Version(bootloaderVersion, hardwareVersion, firmwareVersion);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * True only when the module answers with command_success. A missing reply or an
         * IOException gives false.
         */
        public synchronized boolean switchToApp() {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_bootloader_to_app);
            try {
                final ResponseFrame res = executor.execute(null);
                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        public synchronized boolean setPower(int readPowerMv, int writePowerMv) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_set_power);
            try {
                // Payload: 0x03, 0x01, then read power and write power, each times 100 in two
                // bytes. Example: 33 is sent as 3300. Inputs above 655 give products past 65535,
                // which two bytes cannot hold.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(new byte[]{0x03})
                        .append(new byte[]{0x01})
                        .append(ByteUtil.toBytes(readPowerMv * 100, 2))
                        .append(ByteUtil.toBytes(writePowerMv * 100, 2))
                        .build());
                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        public synchronized UhfI2.AntPower getAntPower() {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_get_power);
            try {
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(new byte[]{0x03})
                        .build());

                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                    byte[] data = res.getPayload();
                    if (data == null || data.length < 6)
                        return null;
                    UhfI2.AntPower antPower = new UhfI2.AntPower();
                    // Undoes setPower's scaling by integer division, so 3300 reads back as 33 and
                    // 3350 also gives 33. Payload bytes 0 and 1 are skipped.
                    antPower.readPower = ByteUtil.toInt(new byte[]{data[2], data[3]}) / 100;
                    antPower.writePower = ByteUtil.toInt(new byte[]{data[4], data[5]}) / 100;
                    return antPower;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 盘点
         *
         * @param embedData 携带对象
         * @param timeout   超时
         * @return -1表示出现错误
         */
        public synchronized int inventoryMulti(UhfI2.EmbedData embedData, int timeout) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_inventory_multi);
            try {
                // Payload: 0x00, then 0x00 and a flag byte that is 0x04 only when embedded data is
                // requested, then the two-byte timeout. The embedded-read parameters come last
                // when embedData is set.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(new byte[]{0x00})
                        .append(new byte[]{0x00,(byte)(embedData == null ? 0 : 0x04)})
                        .append(ByteUtil.toBytes(timeout, 2))
                        .append(embedData == null ? null : buildInventoryParams(embedData))
                        .build());

                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                    byte[] data = res.getPayload();
                    // Byte 3 is the tag count read as unsigned, so 0xC8 gives 200. A short payload
                    // counts as 0 tags, while a failed status, no reply or an IOException gives
                    // -1.
                    if (data == null || data.length < 4)
                        return 0;
                    return data[3] & 0xFF;
                } else
                    return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * 读取盘点缓冲区
         */
        public synchronized byte[] readInventoryBuffer() {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_get_inventory_from_buffer);
            try {
                // Sends the flag word as two bytes followed by a zero byte. InventoryThread parses
                // the payload returned here.
                int metadata_flags = 0x8B;// 0b10001011;
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(metadata_flags, 2))    // metadata
                        .append(new byte[]{0})
                        .build());

                // Returns the payload copy on success and null otherwise.
                if (res != null && res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                    return res.getPayload();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized UhfI2.ReadResult readTagData(UhfI2.Bank bank, int offset, int wordcnt, UhfI2.AccessPassword password, UhfI2.UII bigTag) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_read_tag);
            try {
                // With a target tag, the filter matches its EPC bytes from bit 32 of the UII bank,
                // with bitLength set to the EPC size in bits; a 12-byte EPC gives 96.
                TagFilter filter = null;
                if (bigTag != null) {
                    filter = new TagFilter();
                    filter.bank = UhfI2.Bank.UII;
                    filter.bitPointer = 32;
                    filter.bitLength = bigTag.getEpc().getBytesLength() * 8;
                    filter.mask = bigTag.getEpc().getBytes();
                }
                // Payload order: 1000 in two bytes, the filter option (5 when there is no filter),
                // the bank, a four-byte offset and the word count (low 8 bits only). Then four
                // password bytes (zeros when none) and the filter. A 12-byte EPC filter adds 4
                // pointer bytes, 1 length byte and 12 mask bytes, 17 in all.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(1000L, 2))
                        .append(new byte[]{filter == null ? 5 : filter.getOption()})
                        .append(new byte[]{bank.getByte()})
                        .append(ByteUtil.toBytes(offset, 4))
                        .append(new byte[]{(byte) wordcnt})
                        .append(password == null ? new byte[]{0x00, 0x00, 0x00, 0x00} : password.getBytes())
                        .append(filter == null ? null : filter.toBytes())
                        .build());

                if (res != null) {
                    if (res.getErrorCode() == UhfI2.ErrorCode.command_success) {
                        byte[] data = res.getPayload();
                        byte[] realData = null;
                        // The first payload byte is dropped. A payload of one byte or less gives
                        // success with null data.
                        if (data != null && data.length > 1)
                            realData = Arrays.copyOfRange(data, 1, data.length);
                        return new UhfI2.ReadResult(UhfI2.ErrorCode.command_success, realData);
                    } else {
                        // A failure status still returns a ReadResult with the code and no data.
                        // Only a missing reply or an IOException returns null.
                        return new UhfI2.ReadResult(res.getErrorCode(), null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized UhfI2.ErrorCode writeTagEpcData(byte[] newEpc, UhfI2.AccessPassword accessPassword, UhfI2.UII bigTag) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_write_tag_epc);
            try {
                TagFilter filter = null;
                if (bigTag != null) {
                    filter = new TagFilter();
                    filter.bank = UhfI2.Bank.UII;
                    filter.bitPointer = 32;
                    filter.bitLength = bigTag.getEpc().getBytesLength() * 8;
                    filter.mask = bigTag.getEpc().getBytes();
                }
                // Same header as a read but without bank, offset or word count; the new EPC
                // follows the filter.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(1000L, 2))
                        .append(new byte[]{filter == null ? 5 : filter.getOption()})
                        .append(accessPassword == null ? new byte[]{0x00, 0x00, 0x00, 0x00} : accessPassword.getBytes())
                        .append(filter == null ? null : filter.toBytes())
                        .append(newEpc)
                        .build());

                // Returns the module's status code, or null when there was no reply or an
                // IOException.
                if (res != null) {
                    return res.getErrorCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized UhfI2.ErrorCode writeTagData(UhfI2.Bank bank, int offset, byte[] newData, UhfI2.AccessPassword accessPassword, UhfI2.UII bigTag) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_write_tag);
            try {
                TagFilter filter = null;
                if (bigTag != null) {
                    filter = new TagFilter();
                    filter.bank = UhfI2.Bank.UII;
                    filter.bitPointer = 32;
                    filter.bitLength = bigTag.getEpc().getBytesLength() * 8;
                    filter.mask = bigTag.getEpc().getBytes();
                }
                // Here the four-byte offset comes before the bank byte, the reverse of
                // readTagData's order, and the data to write goes last.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(1000L, 2))
                        .append(new byte[]{filter == null ? 5 : filter.getOption()})
                        .append(ByteUtil.toBytes(offset, 4))
                        .append(new byte[]{bank.getByte()})
                        .append(accessPassword == null ? new byte[]{0x00, 0x00, 0x00, 0x00} : accessPassword.getBytes())
                        .append(filter == null ? null : filter.toBytes())
                        .append(newData)
                        .build());

                if (res != null) {
                    return res.getErrorCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized UhfI2.ErrorCode lockTagData(UhfI2.LockField field, UhfI2.LockType type, UhfI2.AccessPassword accessPassword, UhfI2.UII bigTag) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_lock_tag);
            try {
                // mask selects which lock bits the module changes, and action gives their new
                // values.
                int mask = 0x00;
                int action = 0x00;
                // 每个区域占两位：kill | access | epc | tid | user
                switch (field) {
                    // Each field owns two bits of a ten-bit word, from the kill password at bits
                    // 9-8 down to the user bank at bits 1-0. Open masks the high bit with action
                    // 0, and Lock sets the high bit in both. PermaOpen masks both bits with action
                    // 01, and PermaLock masks both with action 11. Example: EpcBank with Lock
                    // gives mask and action 0b100000, which is 32. A null field throws
                    // NullPointerException, which the IOException catch does not handle.
                    case KillPassword:
                        switch (type) {
                            case Open:
                                mask = 0b000000_10_00_00_00_00;
                                action = 0b000000_00_00_00_00_00;
                                break;
                            case Lock:
                                mask = 0b000000_10_00_00_00_00;
                                action = 0b000000_10_00_00_00_00;
                                break;
                            case PermaOpen:
                                mask = 0b000000_11_00_00_00_00;
                                action = 0b000000_01_00_00_00_00;
                                break;
                            case PermaLock:
                                mask = 0b000000_11_00_00_00_00;
                                action = 0b000000_11_00_00_00_00;
                                break;
                        }
                        break;
                    case AccessPassword:
                        switch (type) {
                            case Open:
                                mask = 0b000000_00_10_00_00_00;
                                action = 0b000000_00_00_00_00_00;
                                break;
                            case Lock:
                                mask = 0b000000_00_10_00_00_00;
                                action = 0b000000_00_10_00_00_00;
                                break;
                            case PermaOpen:
                                mask = 0b000000_00_11_00_00_00;
                                action = 0b000000_00_01_00_00_00;
                                break;
                            case PermaLock:
                                mask = 0b000000_00_11_00_00_00;
                                action = 0b000000_00_11_00_00_00;
                                break;
                        }
                        break;
                    case EpcBank:
                        switch (type) {
                            case Open:
                                mask = 0b000000_00_00_10_00_00;
                                action = 0b000000_00_00_00_00_00;
                                break;
                            case Lock:
                                mask = 0b000000_00_00_10_00_00;
                                action = 0b000000_00_00_10_00_00;
                                break;
                            case PermaOpen:
                                mask = 0b000000_00_00_11_00_00;
                                action = 0b000000_00_00_01_00_00;
                                break;
                            case PermaLock:
                                mask = 0b000000_00_00_11_00_00;
                                action = 0b000000_00_00_11_00_00;
                                break;
                        }
                        break;
                    case TidBank:
                        switch (type) {
                            case Open:
                                mask = 0b000000_00_00_00_10_00;
                                action = 0b000000_00_00_00_00_00;
                                break;
                            case Lock:
                                mask = 0b000000_00_00_00_10_00;
                                action = 0b000000_00_00_00_10_00;
                                break;
                            case PermaOpen:
                                mask = 0b000000_00_00_00_11_00;
                                action = 0b000000_00_00_00_01_00;
                                break;
                            case PermaLock:
                                mask = 0b000000_00_00_00_11_00;
                                action = 0b000000_00_00_00_11_00;
                                break;
                        }
                        break;
                    case UserBank:
                        switch (type) {
                            case Open:
                                mask = 0b000000_00_00_00_00_10;
                                action = 0b000000_00_00_00_00_00;
                                break;
                            case Lock:
                                mask = 0b000000_00_00_00_00_10;
                                action = 0b000000_00_00_00_00_10;
                                break;
                            case PermaOpen:
                                mask = 0b000000_00_00_00_00_11;
                                action = 0b000000_00_00_00_00_01;
                                break;
                            case PermaLock:
                                mask = 0b000000_00_00_00_00_11;
                                action = 0b000000_00_00_00_00_11;
                                break;
                        }
                        break;
                }


                TagFilter filter = null;
                if (bigTag != null) {
                    filter = new TagFilter();
                    filter.bank = UhfI2.Bank.UII;
                    filter.bitPointer = 32;
                    filter.bitLength = bigTag.getEpc().getBytesLength() * 8;
                    filter.mask = bigTag.getEpc().getBytes();
                }
                // Payload order: 1000 in two bytes, option, password, two-byte mask, two-byte
                // action, then the filter.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(1000L, 2))
                        .append(new byte[]{filter == null ? 5 : filter.getOption()})
                        .append(accessPassword == null ? new byte[]{0x00, 0x00, 0x00, 0x00} : accessPassword.getBytes())
                        .append(ByteUtil.toBytes(mask, 2))
                        .append(ByteUtil.toBytes(action, 2))
                        .append(filter == null ? null : filter.toBytes())
                        .build());

                if (res != null) {
                    return res.getErrorCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized UhfI2.ErrorCode killTagData(UhfI2.KillPassword killPassword, UhfI2.UII bigTag) {
            CommandTask executor = (CommandTask) port.getExecutor(CommandId.cmd_kill_tag);
            try {
                TagFilter filter = null;
                if (bigTag != null) {
                    filter = new TagFilter();
                    filter.bank = UhfI2.Bank.UII;
                    filter.bitPointer = 32;
                    filter.bitLength = bigTag.getEpc().getBytesLength() * 8;
                    filter.mask = bigTag.getEpc().getBytes();
                }
                // Unlike the other tag commands, no filter is marked by option 0 rather than 5.
                // The kill password (zeros when null) is followed by one zero byte before the
                // filter.
                final ResponseFrame res = executor.execute(ByteUtil.builder()
                        .append(ByteUtil.toBytes(1000L, 2))
                        .append(new byte[]{filter == null ? 0 : filter.getOption()})
                        .append(killPassword == null ? new byte[]{0x00, 0x00, 0x00, 0x00} : killPassword.getBytes())
                        .append(new byte[]{(byte) 0})
                        .append(filter == null ? null : filter.toBytes())
                        .build());

                if (res != null) {
                    return res.getErrorCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds the embedded-read block appended to inventory requests. It starts with the fixed
         * bytes 1, 9, 0x28 (the same value as cmd_read_tag's code), 0x00 0x00 and 0. Then come the
         * bank, a four-byte offset and the word count cut to one byte.
         */
        private byte[] buildInventoryParams(UhfI2.EmbedData embedData) {
            return ByteUtil.builder()
                    .append(new byte[]{1})
                    .append(new byte[]{9})
                    .append(new byte[]{0x28})
                    .append(new byte[]{0x00, 0x00})
                    .append(new byte[]{0})
                    .append(new byte[]{embedData.bank.getByte()})
                    .append(ByteUtil.toBytes(embedData.offset, 4))
                    .append(new byte[]{(byte) embedData.wordcnt})
                    .build();
        }
    }

    /**
     * Describes a match on tag memory by bank, bit pointer, bit length and mask bytes.
     */
    private static class TagFilter {

        public UhfI2.Bank bank;

        public int bitPointer;

        public int bitLength;

        public byte[] mask;

        /**
         * Option 5 means no filter and is returned for a null or Reserved bank. TID, User and UII
         * map to 2, 3 and 4, and any other bank to 0. Lengths over 255 bits add 0x20, which goes
         * with the two-byte length from getLengthBytes; 256 bits on UII gives 0x24.
         */
        public byte getOption() {
            if (bank == null || bank == UhfI2.Bank.Reserved)
                return 5;

            byte option = 0;
            switch (bank) {
                case TID:
                    option = 2;
                    break;
                case User:
                    option = 3;
                    break;
                case UII:
                    option = 4;
                    break;
            }
            if (bitLength > 255)
                option |= 0x20;
            return option;
        }

        public byte[] getPointerBytes() {
            return ByteUtil.toBytes(bitPointer, 4);
        }

        /**
         * Example: 96 bits gives the single byte 0x60, and 256 bits takes two bytes.
         */
        public byte[] getLengthBytes() {
            if (bitLength > 255)
                return ByteUtil.toBytes(bitLength, 2);
            else
                return new byte[]{(byte) bitLength};

        }

        public byte[] getMaskBytes() {
            return mask;
        }

        /**
         * Writes pointer, length and mask in that order; for a 12-byte EPC that is 4 + 1 + 12 = 17
         * bytes.
         */
        public byte[] toBytes() {
            return ByteUtil.builder()
                    .append(getPointerBytes())
                    .append(getLengthBytes())
                    .append(getMaskBytes())
                    .build();
        }

        /**
         * False exactly when getOption gives 5, which happens only for a null or Reserved bank.
         */
        public boolean isActive() {
            if (getOption() == 5)
                return false;
            else
                return true;
        }
    }
}
