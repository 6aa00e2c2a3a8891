/*
 * Drives a fingerprint module over the serial port of the product's expander driver, using framed
 * commands and replies. The singleton FingerPrintModelB owns at most one FingerprintSession, which
 * initialize() creates and release() drops. Every public operation checks that a session exists,
 * hands the call to the session, logs the outcome and rethrows any IOException or
 * TimeoutException. The session builds outgoing frames with Frame.toBytes, sends them through the
 * CommandExchange registered for each Command, and gets back Response objects that FrameParser
 * decodes from the incoming bytes. The first payload byte of a reply maps to an FpErrorCode and
 * then to a per-command result enum. Bulk data such as images and character files moves as a run
 * of Data frames closed by one End frame; all entry points are synchronized, so only one command
 * is in flight at a time.
 */
package com.ralvivan.iot.support.fingerprint;

import android.os.SystemClock;

import com.ralvivan.function.openapi.unstable.FingerprintB;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintImage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.LibraryStorageInfo;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.NotePage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.Password;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.utils.Bytes;
import com.ralvivan.iot.support.utils.Channel;
import com.ralvivan.iot.support.utils.Checks;
import com.ralvivan.iot.support.utils.DebugLog;
import com.ralvivan.iot.support.utils.Logs;
import com.ralvivan.iot.support.utils.exchange.Exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Public facade over the module. Every method except initialize() and release() needs a live
 * session, and initialize() must have returned true before any of them is called.
 */
public class FingerPrintModelB {
    /**
     * Shared log tag, used by the nested session classes and by every fromError and fromNumber
     * lookup below.
     */
    private static final String TAG = "FingerPrintModelBImpl";
    /**
     * Stays null until initialize() opens a session, and is set back to null by release() when the
     * expander is powered. Every public operation checks it with Checks.checkState before touching
     * the device.
     */
    private        FingerprintSession session;

    /**
     * Created eagerly when the class loads. The private constructor below means no other instance
     * can exist.
     */
    private static final FingerPrintModelB INSTANCE = new FingerPrintModelB();

    /**
     * Returns the single shared instance; all device state lives behind it.
     */
    public static final synchronized FingerPrintModelB getInstance() {
        return INSTANCE;
    }

    private FingerPrintModelB() {
    }


    /**
     * Returns false, with no session left open, if the expander reports a capability collision or
     * the new session's channel fails to open. Calling it again replaces any earlier session with
     * a fresh one.
     */
    public synchronized boolean initialize() {
        // 1、试探串口是否可用;
        Set<ProductManager.Capability> ooc = ProductManager.getInstance().getDriverSet().getExpanderDriver().fetchCapabilities();
        // A non-empty capability set is logged as a collision, and the method stops before it
        // opens the expander or touches the port.
        if (ooc.size() > 0) {
            Logs.warn(TAG, new Object[]{"fingerprint init:collision"});
            return false;
        }

        // 2、打开串口尝试;
        ProductManager.getInstance().getDriverSet().getExpanderDriver().open();
        // Waits 50 ms between opening the expander and building a session. The session's channel
        // takes its port from the expander when it is constructed.
        SystemClock.sleep(50);
        // Closes a session left over from an earlier initialize() so that its channel is not left
        // open when the field is overwritten.
        if (session != null) {
            session.close();
        }
        session = new FingerprintSession();
        // On failure, release() closes the expander if it is powered and clears the session, so a
        // later call starts from scratch.
        if (!session.open()) {
            release();
            return false;
        }
        return true;
    }

    /**
     * Acts only when the expander reports that it is powered. It closes the session's channel
     * first, then closes the port and the device. When the expander is not powered, nothing is
     * changed.
     */
    public synchronized void release() {
        if (ProductManager.getInstance().getDriverSet().getExpanderDriver().isPowered()) {
            session.close();
            session = null;
            //关闭串口
            ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
            ProductManager.getInstance().getDriverSet().getExpanderDriver().closeDevice();
        }
    }

    /**
     * One open conversation with the module. It owns the channel, the frame codec and every
     * command routine. Its methods are synchronized on the session, on top of the outer lock held
     * by the facade.
     */
    private static final class FingerprintSession {
        /**
         * The channel dispatches by Command and carries AckType-tagged Response messages. It is
         * bound to the expander's port when the session is constructed.
         */
        private final Channel<Command, AckType, Response> exchange =
                Channel.create(ProductManager.getInstance().getDriverSet().getExpanderDriver().getPort());


        /**
         * Resets the channel, reopens it, registers one CommandExchange for each Command value,
         * and installs the frame decoder. Every command routine later fetches its handler with
         * getHandler(Command). An IOException closes the channel and yields false.
         */
        public synchronized boolean open() {
            // Closing first lets open() run again on a session whose channel is already open.
            exchange.close();
            try {
                exchange.open();

                // Every Command gets its own CommandExchange instance, so each command routine
                // reads replies from its own handler.
                for (Command ct : Command.values()) {
                    exchange.register(ct, new CommandExchange());
                }
                exchange.setDecoder(new FrameParser());

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                close();
                return false;
            }

        }

        /**
         * Channel decoder that turns the raw byte queue into Response objects. It removes bytes
         * from the queue as it consumes them.
         */
        private static final class FrameParser extends Channel.Decoder<Response> {

            /**
             * Parses as many complete frames as the buffer holds and appends each to outputBuffer.
             * It stops at the first incomplete frame and leaves those bytes in place for the next
             * call.
             */
            public void decode(final List<Byte> fromBuffer, final List<Response> outputBuffer) {
                Response f = null;
                for (; ; ) {
                    f = parseFrame(fromBuffer);
                    if (null == f) {
                        return;
                    }
                    outputBuffer.add(f);
                }
            }

            /**
             * Reads one frame laid out as: two header bytes, a 4-byte address at 2..5, a packet id
             * at 6, a 2-byte length at 7..8, the payload from 9, and a 2-byte checksum at the end.
             * The length counts the payload plus the checksum, so a length of 3 means a 12-byte
             * frame with 1 payload byte. It returns null when no complete, valid frame is present.
             */
            private Response parseFrame(List<Byte> fromBuffer) {
                while (fromBuffer.size() != 0) {

                    if (DebugLog.isEnabled()) DebugLog.verbose(TAG, new Object[]{"当前待解析数据：" + Bytes.toHex(Bytes.toArray(fromBuffer))});
                    // findFrameStart discards any bytes before a valid header. It returns false
                    // while fewer than 11 bytes remain, which guarantees that the fixed offsets
                    // read below exist.
                    if (!Frame.findFrameStart(fromBuffer)) {
                        return null;
                    }
                    final byte[] address = Frame.getAddress(fromBuffer);
                    final byte packageId = Frame.getPacketId(fromBuffer);
                    final byte[] fildLength = Frame.getLengthField(fromBuffer);
                    final int frameLength = Frame.getFrameLength(fromBuffer);
                    // Too few bytes for the declared length. The buffer is left untouched so that
                    // the rest of the frame can arrive.
                    if (fromBuffer.size() < frameLength) {
                        if (DebugLog.isEnabled())
                            DebugLog.verbose(TAG, new Object[]{"fromBuffer.size()<frameLength"});
                        return null;
                    }

                    // The payload lies between the 9-byte header and the 2 checksum bytes. For a
                    // 12-byte frame that is index 9 only.
                    final byte[] data = Bytes.subArray(fromBuffer, 9, frameLength - 2);
                    final byte[] crcFiled = Bytes.subArray(fromBuffer, frameLength - 2, frameLength);

                    if (DebugLog.isEnabled())
                        DebugLog.verbose(TAG, new Object[]{"address:" + Bytes.toHex(address) +
                                "  packageId:" + Bytes.toHex(new byte[]{packageId}) +
                                "  frameLength:" + frameLength +
                                "  dataPureLength:" + data.length +
                                "  data:" + Bytes.toHex(data) +
                                "  crcFiled:" + Bytes.toHex(crcFiled)});

                    final int crcFiledInt = Bytes.toInt(crcFiled);

                    // The checksum is recomputed over the packet id, both length bytes and the
                    // payload, and the address is left out. The address is only logged.
                    int crc = Frame.computeChecksum(packageId, fildLength, data);

                    // On a mismatch only the first byte is dropped and the scan resumes, so a real
                    // frame that starts inside the rejected bytes can still be found.
                    if (crc != crcFiledInt) {
                        if (DebugLog.isEnabled())
                            DebugLog.warn(TAG, new Object[]{"crc!=crcFiledInt" + crc + " vs " + crcFiledInt});
                        fromBuffer.remove(0);
                        continue;
                    }

                    // The frame's bytes are removed only after the checksum passes, so a rejected
                    // frame never consumes bytes past its first one.
                    fromBuffer.subList(0, frameLength).clear();

                    try {
                        // The packet id travels with the payload so that callers can tell Data
                        // frames from End frames during bulk transfers.
                        final Response f = new Response(packageId, data);
                        return f;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }

        public void close() {
            exchange.close();
        }

        /**
         * Outgoing frame builder, plus static helpers that read the same layout from incoming byte
         * lists.
         */
        private static class Frame {

            /**
             * Every frame, sent or received, must begin with START_BYTE followed by VERSION.
             * findFrameStart enforces this on input.
             */
            private static final byte START_BYTE = (byte) 0xEF;
            private static final byte VERSION    = 0x01;


            /**
             * Values written to and read from the packet-id byte at offset 6. Cmd carries a
             * command, Data carries an intermediate bulk chunk, and End carries the last chunk.
             */
            public static enum FrameType {
                Cmd(0x01),
                Data(0x02),
                Ack(0x07),
                End(0x08),;

                FrameType(int id) {
                    this.code = (byte) id;
                }

                private final byte code;

                /**
                 * Linear search comparing the low 8 bits of id. It returns null when no constant
                 * matches.
                 */
                static FrameType fromCode(int id) {
                    FrameType[] vs = values();
                    for (int i = 0; i < vs.length; i++) {
                        if (vs[i].code == (byte) id)
                            return vs[i];
                    }
                    return null;
                }
            }


            /**
             * Sum of the packet id, both length bytes and every payload byte, each taken as
             * unsigned. For a one-byte payload 0x01 with id 0x01 and length 00 03, the sum is
             * 1+0+3+1 = 5. It throws IllegalArgumentException for a null length, a null payload,
             * or a length array that is not exactly 2 bytes.
             */
            public static final int computeChecksum(byte packageId, byte[] length, byte[] payload) {
                if (length == null) {
                    throw new IllegalArgumentException();
                }
                if (payload == null) {
                    throw new IllegalArgumentException();
                }
                if (length.length != 2) {
                    throw new IllegalArgumentException();
                }

                int crc = 0;
                crc += packageId & 0xff;
                crc += length[0] & 0xff;
                crc += length[1] & 0xff;

                for (int i = 0; i < payload.length; i++) {
                    crc += payload[i] & 0xff;
                }
                return crc;
            }

            /**
             * 查找包头；
             *
             * @param fromBuffer 可能携带数据包头的待解析数据；假如找到包头，将会去除包头之前的所有可丢弃数据；
             * @return true:找到包头
             */
            public static boolean findFrameStart(List<Byte> fromBuffer) {
                // Each pass either discards bytes and loops, or returns. The size test comes first
                // so that indexes 0 and 1 always exist when they are read.
                do {
                    // 11 bytes is the smallest frame: a 9-byte header plus a 2-byte checksum with
                    // an empty payload.
                    if (fromBuffer.size() < Frame.getMinLength()) {
                        if (fromBuffer.size() > 0 && DebugLog.isEnabled())
                            DebugLog.verbose(TAG, new Object[]{"数据长度不够最小长度：" + Frame.getMinLength() + " 当前为:" + fromBuffer.size()});
                        return false;
                    }

                    if (fromBuffer.get(0) != Frame.START_BYTE) {
                        if (DebugLog.isEnabled())
                            DebugLog.warn(TAG, new Object[]{"fromBuffer.get(0)!=0xEF,current:" + Bytes.toHex(new byte[]{fromBuffer.get(0)})});
                        // Drops a single non-header byte and retries, so the next 0xEF can start a
                        // frame.
                        fromBuffer.remove(0);
                        continue;
                    }
                    if (fromBuffer.get(1) != Frame.VERSION) {

                        if (DebugLog.isEnabled())
                            DebugLog.warn(TAG, new Object[]{"fromBuffer.get(1)!=0X01,current:" + Bytes.toHex(new byte[]{fromBuffer.get(0), fromBuffer.get(1)})});
                        // A start byte that is not followed by the version byte is discarded
                        // together with that byte, and the scan continues at the following pair.
                        fromBuffer.subList(0, 2).clear();
                        continue;
                    }

                    return true;
                } while (true);
            }


            /**
             * 9 header bytes plus 2 checksum bytes, as reasoned in findFrameStart.
             */
            public static int getMinLength() {
                return 11;
            }

            /**
             * These offset readers assume that findFrameStart has already aligned the buffer on a
             * header and confirmed at least 11 bytes.
             */
            public static byte getPacketId(List<Byte> mayBeFrame) {
                return mayBeFrame.get(6);
            }

            public static byte[] getAddress(List<Byte> mayBeFrame) {
                return Bytes.subArray(mayBeFrame, 2, 6);
            }

            public static byte[] getLengthField(List<Byte> mayBeFrame) {
                byte[] length = Bytes.subArray(mayBeFrame, 7, 9);
                return length;
            }

            /**
             * The total frame size is the length field plus the 9 bytes in front of the payload. A
             * length of 0x0003 gives 12.
             */
            public static int getFrameLength(List<Byte> mayBeFrame) {
                return Bytes.toInt(Frame.getLengthField(mayBeFrame)) + 9;
            }


            /**
             * Written as 4 address bytes. Every convenience constructor below passes -1.
             */
            private final int           address;
            /**
             * Holds the FrameType whose code becomes the packet-id byte.
             */
            private final FrameType     command;
            /**
             * For Cmd frames, the command code followed by its parameters. For Data and End
             * frames, a raw chunk of a bulk transfer.
             */
            private final byte[] payload;


            /**
             * Command frame with no parameters, for example capture, match or merge.
             */
            public Frame(final FrameType packageId, final byte cmd) {
                this(-1, packageId, new byte[][]{new byte[]{cmd}});
            }

            /**
             * Command frame whose code is followed by the parameter arrays, joined in argument
             * order.
             */
            public Frame(final FrameType packageId, final byte cmd, final byte[]... data) {
                this(-1, packageId, new byte[][]{new byte[]{cmd}, Bytes.concat(data)});
            }

            /**
             * Frame whose payload is only the given arrays. loadCharacterFromCaller and loadImage
             * use it for Data and End chunks.
             */
            public Frame(final FrameType packageId, final byte[]... data) {
                this(-1, packageId, data);
            }


            /**
             * Joins the given arrays into the payload. A null argument gives an empty payload.
             * Only the outer array is cloned; the byte arrays are copied by Bytes.concat.
             */
            public Frame(final int address, final FrameType packageId, byte[]... datum) {
                datum = datum != null ? datum.clone() : new byte[0][0];
                //datum：cmd+params;
                final byte[] data = Bytes.concat(datum);
                // A payload over 254 bytes is rejected. With the 2-byte checksum that caps the
                // length field at 256.
                if (data.length > 254) {
                    throw new IllegalArgumentException();
                }

                this.address = address;
                this.command = packageId;
                this.payload = data;
            }


            /**
             * Serializes the frame as header, version, address, packet id, length, payload and
             * checksum. A capture command, with payload 01, goes out as 12 bytes: EF 01, four
             * address bytes, 01, 00 03, 01, 00 05.
             */
            public byte[] toBytes() {
                final byte[] ad = Bytes.toBytes(address, 4);
                final byte pi = this.command.code;
                // The length counts the payload plus the 2-byte checksum, which is exactly what
                // the receiver adds 9 to in getFrameLength.
                final byte[] length = Bytes.toBytes(this.payload.length + 2, 2);

                return Bytes.newBuilder()
                        .append(new byte[]{START_BYTE})
                        .append(new byte[]{VERSION})
                        .append(ad)
                        .append(new byte[]{pi})
                        .append(length)
                        .append(this.payload)
                        .append(Bytes.toBytes(Frame.computeChecksum(pi, length, this.payload), 2))
                        .build();
            }


        }

        /**
         * One decoded incoming frame: its packet id and a private copy of its payload.
         */
        private static class Response extends Channel.Message<AckType> {
            private final byte packageId;
            private final byte[] payload;

            /**
             * Every response reports the one AckType, matching the single kind that each
             * CommandExchange is constructed to accept.
             */
            public final AckType getAckKind() {
                return AckType.Ack;
            }

            /**
             * Rejects a null payload and stores a copy, so later changes to the parser's array
             * cannot reach it.
             */
            public Response(final byte packageId, final byte[] payload) {
                if (payload == null) {
                    throw new IllegalArgumentException();
                }
                this.packageId = packageId;
                this.payload = payload.clone();
            }

            /**
             * The first payload byte is the module's confirmation code, read as unsigned. An empty
             * payload makes this throw ArrayIndexOutOfBoundsException.
             */
            public FpErrorCode getErrorCode() {
                return FpErrorCode.fromNumber(payload[0] & 0xff);
            }


            public Object getResult() {
                return this.getAckKind();
            }

        }

        /**
         * Per-command handler over Exchange. It exposes Exchange's clearResponses/reset, write and
         * read under the names the command routines use.
         */
        private static class CommandExchange extends Exchange<AckType, Response, byte[], Response> {
            public CommandExchange() {
                // Accepts only AckType.Ack, the kind that every Response reports.
                super(new AckType[]{AckType.Ack});
            }

            /**
             * The single-call transfer path is blocked; the command routines drive prepare,
             * sendFrame and receiveResponse themselves.
             */
            @Deprecated
            @Override
            public Response transfer(byte[] parameter) throws IOException, TimeoutException {
                throw new UnsupportedOperationException();
            }

            /**
             * Called before every command. It discards queued responses and resets the exchange,
             * so the reads that follow see only replies to the frame about to be sent.
             */
            public void prepare() {
                clearResponses();
                reset();
            }

            public void sendFrame(byte[] commandFrame) throws IOException {
                write(commandFrame);
            }

            /**
             * Waits up to timeout milliseconds. Every caller treats a null result as a timeout.
             */
            public Response receiveResponse(long timeout) {
                return read(timeout);
            }
        }

        /**
         * Command codes, written as the first payload byte of a Cmd frame. Each one also serves as
         * the key for its own CommandExchange in the channel.
         */
        private enum Command {
            TryCaptureFingerprintOnSensor(0x01),//将指纹采集到指纹仪的Image Buffer里(Detect finger image on Sensor)
            VerifyPassword(0x13),//验证口令（Verify password)
            SetPassword(0x12),//设置口令（Set password)
            GetCountOfTemplatesInLibrary(0x1D),//获得已录用指纹数(Get count of templates)
            ReadSystemParameters(0x0F),//读取系统参数(Read system parameter)
            DeleteTemplatesOnChip(0x0C),//删除Flash指纹库中一批模版(Delete a batch of templates)
            LoadImage(0x0B),//下载原始图像(Load original finger image) 说明：命令完整包由于较长，将分为多个包发送。
            DeleteAllTemplatesOnChip(0x0D),//删除Flash指纹库模版(Delete all templates)
            Search(0x04),//以图搜指纹( Search templates)
            HiSpeedSearch(0x1B),//高速搜索指纹(Search a finger using specified character buffer)
            GenerateARandomNumber(0x14),//生成随机数(Generate a random number)
            GenerateCharacterByImageOnChip(0x02),//根据原始图像生成指纹特征(Generate a character from an original image)
            MergeCharacterBufferAAndBToModelBuffer(0x05),//生成合并特征（生成模板)(Combine character file from character buffer)
            SaveCharacterToLibrary(0x06),//储存模版(Store template data to Flash library)
            LoadCharacterFromLibraryToBuffer(0x07),//读出模版(Load R character file from flash to specified character buffer)
            loadCharacterFromCallerToBuffer(0x09),//下载特征(Load a character file to module from UART)
            MatchCharacterBufferAAndB(0x03),//比对两枚指纹特征(Compare two eigenvalue files）
            WriteNotePage(0x18),//写记事本（Write note buffer)
            readNotePage(0x19),//读记事本(Read out note buffer)
            GetCharacter(0x08),//上传特征或模板(Upload a character file to PC)
            GetImage(0x0A),//上传原始图像(Upload original finger image)
            SetSystemParameters(0x0E),//设置系统参数(Set system parameter)

            GetLibraryStorageInfo(0x1F),//读模版库存储信息(Read library storage info)
            ;

            private Command(final int cmd) {
                this.code = (byte) cmd;
            }

            /**
             * The low byte of the constructor argument, ready to put into a frame.
             */
            private final byte code;

        }

        /**
         * The single message kind used to route responses through the channel.
         */
        private static enum AckType {
            Ack,
            ;
        }


        /**
         * Each command routine follows the same steps: prepare the handler, send one Cmd frame,
         * wait up to 1000 ms for the reply, and throw TimeoutException on null. The reply's first
         * payload byte is then mapped to the routine's result enum.
         */
        public synchronized GetImageResult captureFingerprint() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.TryCaptureFingerprintOnSensor);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.TryCaptureFingerprintOnSensor.code).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }

            return GetImageResult.fromError(ret.getErrorCode());
        }

        /**
         * The target character buffer must be positive. It is sent as a single byte, so values
         * above 255 lose their high bits.
         */
        public synchronized GenerateCharacterResult generateCharacterByImage(int destinationCharacterBuffer) throws IOException, TimeoutException {
            Checks.checkArgument(0 < destinationCharacterBuffer);
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GenerateCharacterByImageOnChip);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GenerateCharacterByImageOnChip.code, new byte[]{(byte) destinationCharacterBuffer}).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }

            GenerateCharacterResult ec = GenerateCharacterResult.fromError(ret.getErrorCode());

            return ec;
        }


        /**
         * The reply's first byte becomes a MatchResult. The score is read from payload bytes 1 and
         * 2 of every reply, so the payload must hold at least 3 bytes.
         */
        public synchronized MatchInner matchCharacters() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.MatchCharacterBufferAAndB);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.MatchCharacterBufferAAndB.code).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }

            MatchResult ec = MatchResult.fromError(ret.getErrorCode());
            int score = Bytes.toInt(new byte[]{ret.payload[1], ret.payload[2]});
            return new MatchInner(ec, score);
        }

        /**
         * Parameters go out as a 1-byte buffer number, a 2-byte start index and a 2-byte count.
         * The checks keep the range inside 0..1000: start 990 with count 10 ends at 1000 and
         * passes, while count 11 ends at 1001 and is rejected. On Ok, the reply's bytes 1..2 give
         * the matching index and bytes 3..4 give the score.
         */
        public synchronized SearchInner search(final int characterBufferOfSample, final int templateIndexOfLibrary, final int templateCount) throws IOException, TimeoutException {
            Checks.checkArgument(0 < characterBufferOfSample);
            Checks.checkArgument(0 <= templateIndexOfLibrary && templateIndexOfLibrary <= 999);
            Checks.checkArgument(1 <= templateCount && templateCount <= 1000);
            Checks.checkArgument(0 <= templateIndexOfLibrary + templateCount && templateIndexOfLibrary + templateCount <= 1000);

            final CommandExchange e = (CommandExchange) exchange.getHandler(Command.Search);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.Search.code,
                    Bytes.toBytes(characterBufferOfSample, 1),
                    Bytes.toBytes(templateIndexOfLibrary, 2), Bytes.toBytes(templateCount, 2)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            final SearchResult ec = SearchResult.fromError(ret.getErrorCode());
            // Any result other than Ok returns straight away with a null index and score, and the
            // payload is not read further.
            if (ec != SearchResult.Ok) {
                return new SearchInner(ec);
            }
            int index = Bytes.toInt(new byte[]{ret.payload[1], ret.payload[2]});
            int score = Bytes.toInt(new byte[]{ret.payload[3], ret.payload[4]});
            return new SearchInner(index, score);
        }

        /**
         * A parameterless command; only the reply's first byte is used.
         */
        public synchronized MergeResult mergeCharacters() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.MergeCharacterBufferAAndBToModelBuffer);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.MergeCharacterBufferAAndBToModelBuffer.code).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            return MergeResult.fromError(ret.getErrorCode());
        }

        /**
         * Sends the source buffer as one byte and the target library index, 0..999, as two bytes.
         */
        public synchronized SaveToLibraryResult saveToLibrary(final int sourceCharacterBuffer, final int destinationTemplateIndexInLibrary) throws IOException, TimeoutException {
            Checks.checkArgument(0 < sourceCharacterBuffer);
            Checks.checkArgument(0 <= destinationTemplateIndexInLibrary && destinationTemplateIndexInLibrary <= 999);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.SaveCharacterToLibrary);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.SaveCharacterToLibrary.code,
                    Bytes.toBytes(sourceCharacterBuffer, 1),
                    Bytes.toBytes(destinationTemplateIndexInLibrary, 2)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            return SaveToLibraryResult.fromError(ret.getErrorCode());
        }

        /**
         * Mirror of saveToLibrary: the destination buffer is one byte and the source library
         * index, 0..999, is two bytes.
         */
        public synchronized LoadFromLibraryResult loadFromLibrary(final int destinationCharacterBuffer, final int sourceTemplateIndexInLibrary) throws IOException, TimeoutException {
            Checks.checkArgument(0 < destinationCharacterBuffer);
            Checks.checkArgument(0 <= sourceTemplateIndexInLibrary && sourceTemplateIndexInLibrary <= 999);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.LoadCharacterFromLibraryToBuffer);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.LoadCharacterFromLibraryToBuffer.code,
                    Bytes.toBytes(destinationCharacterBuffer, 1),
                    Bytes.toBytes(sourceTemplateIndexInLibrary, 2)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            return LoadFromLibraryResult.fromError(ret.getErrorCode());
        }

        /**
         * After an Ok reply to the Cmd frame, the module's data arrives as further frames on the
         * same handler. The payloads of Data and End frames are appended in arrival order, and an
         * End frame stops the loop.
         */
        public synchronized CharacterInner getCharacter(final int sourceCharacterBuffer) throws IOException, TimeoutException {
            Checks.checkArgument(0 < sourceCharacterBuffer);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GetCharacter);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GetCharacter.code, Bytes.toBytes(sourceCharacterBuffer, 1)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            GetCharacterResult ec = GetCharacterResult.fromError(ret.getErrorCode());
            // Any result other than Ok returns with a null character, and no data frames are read.
            if (ec != GetCharacterResult.Ok) {
                return new CharacterInner(ec);
            }

            Bytes.Builder bb = Bytes.newBuilder();

            for (int i = 0; i < commandFrame.length; i++) {
                final Response fp = e.receiveResponse(1000);
                if (fp == null) {
                    throw new TimeoutException();
                }
                // The packet id is masked to an unsigned value and looked up again. Frame types
                // other than Data and End add nothing to the result.
                final FingerprintSession.Frame.FrameType pi = FingerprintSession.Frame.FrameType.fromCode(fp.packageId & 0xff);
                switch (pi) {
                    case Data:
                        bb.append(fp.payload);
                        break;
                    case End:
                        bb.append(fp.payload);
                        break;
                    default:
                        //unknown type of frame;
                        break;
                }

                if (pi == FingerprintSession.Frame.FrameType.End) {
                    break;
                }
            }

            // The collected bytes, in frame order, become the returned character.
            return new CharacterInner(FingerprintCharacter.newIntance(bb.build()));
        }

        /**
         * Sends the command, and on an Ok reply streams the template as chunks of at most 254
         * bytes, the largest payload Frame accepts. The last chunk is sent as End and every
         * earlier chunk as Data. A 512-byte template goes out as 254 Data, 254 Data and 4 End.
         * Nothing is read after the chunks, so Ok here means only that the command was accepted.
         */
        public synchronized LoadFromCallerResult loadCharacterFromCaller(final int destinationCharacterBuffer, final FingerprintCharacter sourceTemplate) throws IOException, TimeoutException {
            Checks.checkArgument(0 < destinationCharacterBuffer);
            Checks.checkArgument(null != sourceTemplate);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.loadCharacterFromCallerToBuffer);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.loadCharacterFromCallerToBuffer.code, new byte[]{(byte) destinationCharacterBuffer}).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            LoadFromCallerResult err = LoadFromCallerResult.fromError(ret.getErrorCode());
            // If the module refuses the command, no data frames are sent.
            if (err != LoadFromCallerResult.Ok) {
                return err;
            }

            byte[] data = sourceTemplate.toByteArray();
            byte[] payload;
            FingerprintSession.Frame.FrameType pi;

            int i = 0;
            int maxPureDataLength = 254;
            while (i < data.length) {
                int left = data.length - i;
                // More than one full chunk is left, so this chunk is Data. A remainder of exactly
                // 254 bytes, or anything shorter, goes as the single End chunk below.
                if (left > maxPureDataLength) {
                    payload = Arrays.copyOfRange(data, i, i + maxPureDataLength);
                    pi = FingerprintSession.Frame.FrameType.Data;
                    i += maxPureDataLength;
                } else if (left == maxPureDataLength) {
                    payload = Arrays.copyOfRange(data, i, i + maxPureDataLength);
                    pi = FingerprintSession.Frame.FrameType.End;
                    i += maxPureDataLength;
                } else {
                    payload = Arrays.copyOfRange(data, i, i + left);
                    pi = FingerprintSession.Frame.FrameType.End;
                    i += left;
                }
                commandFrame = new FingerprintSession.Frame(pi, payload).toBytes();
                e.sendFrame(commandFrame);
            }

            return LoadFromCallerResult.Ok;
        }

        /**
         * Like getCharacter, but it keeps reading until an End frame arrives, with a 1000 ms limit
         * on each frame rather than a fixed frame count.
         */
        public synchronized ImageInner getImage() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GetImage);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GetImage.code).toBytes();
            e.sendFrame(commandFrame);

            final Response rsp = e.receiveResponse(1000);
            if (rsp == null) {
                throw new TimeoutException();
            }
            GetImageResult ec = GetImageResult.fromError(rsp.getErrorCode());
            // A result other than Ok returns with a null image, and no data frames are read.
            if (ec != GetImageResult.Ok) {
                return new ImageInner(ec);
            }

            Bytes.Builder bb = Bytes.newBuilder();

            FingerprintSession.Frame.FrameType pi;
            Response fp;
            do {
                fp = e.receiveResponse(1000);
                if (fp == null) {
                    throw new TimeoutException();
                }
                pi = FingerprintSession.Frame.FrameType.fromCode(fp.packageId & 0xff);
                switch (pi) {
                    case Data:
                        bb.append(fp.payload);
                        break;
                    case End:
                        bb.append(fp.payload);
                        break;
                    default:
                        //unknown type of frame;
                        break;
                }
            } while (pi != FingerprintSession.Frame.FrameType.End);
            // The joined Data and End payloads become the image's packed byte array.
            byte[] simplifiedRet = bb.build();
            if (DebugLog.isEnabled()) {
                DebugLog.debug(TAG, new Object[]{"收到的数据总长度：" + simplifiedRet.length});
            }
            return new ImageInner(FingerprintImage.newIntance(simplifiedRet));
        }

        /**
         * A view over the module's 16-byte parameter block. Its fields, in order, are status,
         * identification, library capacity and security level (2 bytes each), a 4-byte address, a
         * 2-byte package-size code and a 2-byte baud multiplier, all big-endian.
         */
        private final class SystemParameters {
            private final byte[] data = new byte[16];

            /**
             * Requires exactly 16 bytes and copies them, so the block cannot change behind the
             * getters.
             */
            public SystemParameters(byte[] bs) {
                if (bs == null) {
                    throw new IllegalArgumentException();
                }
                if (bs.length != data.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(bs, 0, data, 0, bs.length);
            }

            /**
             * Writes the fields big-endian into the 16-byte block. packageSize must be 32 times a
             * power of two and is stored as that power: 32 becomes 0, 64 becomes 1, 128 becomes 2
             * and 256 becomes 3.
             */
            public SystemParameters(
                    char status,
                    char identification,
                    char libraryCapacity,
                    char securityLevel,
                    int address,
                    int packageSize,
                    int bitRate) {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.BIG_ENDIAN);

                bb.putChar(status);
                bb.putChar(identification);
                bb.putChar(libraryCapacity);
                bb.putChar(securityLevel);
                bb.putInt(address);

                // Takes floor(log2(packageSize/32)). For 96 this is floor(log2 3) = 1, and 32*2^1
                // = 64 differs from 96, so the next check throws.
                int ps = (int) (Math.log(packageSize / 32) / Math.log(2));
                if (packageSize != 32 * Math.pow(2, ps)) {
                    throw new IllegalArgumentException();
                }
                bb.putChar((char) ps);
            }

            @Override
            public String toString() {
                return "SystemParameters:" + Bytes.toHex(data)
                        + " status:" + getStatus()
                        + " identification:" + getIdentification()
                        + " libraryCapacity:" + getLibraryCapacity()
                        + " securityLevel:" + getSecurityLevel()
                        + " address:" + Bytes.toHex(Bytes.toBytes(getAddress(), 4))
                        + " packageSize:" + getPackageSize()
                        + " bitRate:" + getBitRate();
            }

            public int getStatus() {
                // The char cast keeps the 2-byte fields unsigned, in the range 0..65535.
                return (char) Bytes.toInt(new byte[]{data[0], data[1]});
            }

            public int getIdentification() {
                return (char) Bytes.toInt(new byte[]{data[2], data[3]});
            }

            public int getLibraryCapacity() {
                return (char) Bytes.toInt(new byte[]{data[4], data[5]});
            }

            public int getSecurityLevel() {
                return (char) Bytes.toInt(new byte[]{data[6], data[7]});
            }

            /**
             * The four bytes at offsets 8..11 read as one int.
             */
            public int getAddress() {
                return Bytes.toInt(new byte[]{data[8], data[9], data[10], data[11]});
            }

            /**
             * Reverses the package-size encoding: a stored code of 2 gives 32*4 = 128.
             */
            public int getPackageSize() {
                return 32 * (int) Math.pow(2, Bytes.toInt(new byte[]{data[12], data[13]}));
            }

            /**
             * The stored value is a multiple of 9600; a stored 6 gives 57600.
             */
            public int getBitRate() {
                return 9600 * Bytes.toInt(new byte[]{data[14], data[15]});
            }
        }

        /**
         * Sends a parameter register id and a one-byte value. Both are truncated to one byte.
         */
        private synchronized SetSystemParamsResult setSystemParams(final int id, final byte data) throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.SetSystemParameters);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.SetSystemParameters.code,
                    new byte[]{(byte) id},
                    new byte[]{data}).toBytes();
            e.sendFrame(commandFrame);

            final Response rsp = e.receiveResponse(1000);
            if (rsp == null) {
                throw new TimeoutException();
            }
            final SetSystemParamsResult rslt = SetSystemParamsResult.fromError(rsp.getErrorCode());
            return rslt;
        }

        /**
         * Unlike the other routines it returns null on a timeout instead of throwing. It also
         * returns null for a result other than Ok.
         */
        private synchronized SystemParameters readSystemParams() throws IOException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.ReadSystemParameters);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.ReadSystemParameters.code).toBytes();
            e.sendFrame(commandFrame);

            final Response rsp = e.receiveResponse(1000);
            if (rsp == null) {
                return null;
            }
            CountOfTemplatesResult ec = CountOfTemplatesResult.fromError(rsp.getErrorCode());
            if (ec == CountOfTemplatesResult.Ok) {
                byte[] payload = rsp.payload;
                // Everything after the confirmation byte must be exactly 16 bytes; otherwise the
                // SystemParameters constructor throws IllegalArgumentException.
                SystemParameters ret = new SystemParameters(Bytes.copyRange(payload, 1, payload.length));
                if (DebugLog.isEnabled()) {
                    DebugLog.debug(TAG, new Object[]{ret.toString()});
                }
                return ret;
            }
            return null;
        }

        /**
         * The same scheme as loadCharacterFromCaller, but in 128-byte chunks. A 300-byte image
         * goes out as 128 Data, 128 Data and 44 End. No reply is read after the last chunk.
         */
        public synchronized LoadImageResult loadImage(final FingerprintImage sourceImage) throws IOException, TimeoutException {
            Checks.checkArgument(null != sourceImage);
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.LoadImage);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.LoadImage.code).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            LoadImageResult err = LoadImageResult.fromError(ret.getErrorCode());
            // If the module refuses the command, no image bytes are sent.
            if (err != LoadImageResult.Ok) {
                return err;
            }

            byte[] data = sourceImage.toByteArray();
            byte[] payload;
            FingerprintSession.Frame.FrameType pi;

            if (DebugLog.isEnabled()) {
                DebugLog.debug(TAG, new Object[]{"将要发送的数据总长度：" + data.length});
            }
            int piece = 128;
            int i = 0;
            while (i < data.length) {
                int left = data.length - i;
                if (left > piece) {
                    payload = Arrays.copyOfRange(data, i, i + piece);
                    pi = FingerprintSession.Frame.FrameType.Data;
                    i += piece;
                } else if (left == piece) {
                    payload = Arrays.copyOfRange(data, i, i + piece);
                    pi = FingerprintSession.Frame.FrameType.End;
                    i += piece;
                } else {
                    payload = Arrays.copyOfRange(data, i, i + left);
                    pi = FingerprintSession.Frame.FrameType.End;
                    i += left;
                }
                commandFrame = new FingerprintSession.Frame(pi, payload).toBytes();
                e.sendFrame(commandFrame);
            }
            return LoadImageResult.Ok;
        }

        /**
         * Conversion between the module's packed 4-bit pixels, two pixels per byte, and an 8-bit
         * greyscale BMP that is 256 pixels wide.
         */
        private static class ImageCodec {

            /**
             * 每个字节拆为两个像素，各取一个半字节放到高4位。
             */
            public static byte[] unpackNibbles(byte[] bytesOfData) {
                // The output is twice as long. The input byte 0xA5 becomes 0xA0 then 0x50: the
                // high nibble stays where it is, and the low nibble moves up to become the second
                // pixel's value.
                byte[] bytesOfProcessed = new byte[bytesOfData.length * 2];
                for (int i = 0; i < bytesOfData.length; i++) {

                    bytesOfProcessed[2 * i] = (byte) (bytesOfData[i] & 0xf0);

                    bytesOfProcessed[2 * i + 1] = (byte) ((bytesOfData[i] & 0xf) << 4);
                }
                return bytesOfProcessed;
            }

            /**
             * 交换相邻半字
             *
             */
            public byte[] swapHalfWords(byte[] bytesOfData) {
                // Swaps the 2-byte halves of each 4-byte group, so {1,2,3,4} becomes {3,4,1,2}. A
                // trailing 1 to 3 bytes that do not form a full group stay zero.
                byte[] ret = new byte[bytesOfData.length];

                for (int i = 0; i < bytesOfData.length / 4; i++) {
                    ret[4 * i + 0] = bytesOfData[4 * i + 2];
                    ret[4 * i + 1] = bytesOfData[4 * i + 3];
                    ret[4 * i + 2] = bytesOfData[4 * i + 0];
                    ret[4 * i + 3] = bytesOfData[4 * i + 1];
                }
                return ret;
            }

            /**
             * 创建bmp图片的纯头部字节数组，包含颜色索引（灰阶包含256色）
             */
            public static byte[] buildBmpHeader(int widthByPix, int hightByPix) {
                // 1078 bytes = 14-byte file header + 40-byte info header + 256 palette entries of
                // 4 bytes each.
                ByteBuffer bb = ByteBuffer.allocate(1078);
                bb.order(ByteOrder.LITTLE_ENDIAN);

                // The standard "BM" signature. The file-size and reserved fields are left as zero.
                bb = bb.put((byte) 0x42).put((byte) 0x4D);
                bb.putInt(0);
                bb.putShort((short) 0).putShort((short) 0);

                int pixOffset = 1078;
                // Pixel data starts right after the palette, at the same 1078 that sizes the
                // buffer.
                bb.putInt(pixOffset);

                int infoHeaderSize = 40;
                bb.putInt(infoHeaderSize);

                bb.putInt(widthByPix);

                // A positive height marks bottom-up row order in BMP, which is why toBmp reverses
                // the rows before appending them.
                bb.putInt(hightByPix);

                int bitsPerPix = 8;
                // One colour plane at 8 bits per pixel, so each pixel byte indexes the palette.
                bb.putShort((short) 0x0001);
                bb.putShort((short) bitsPerPix);

                int compression = 0;
                // Compression 0 means uncompressed rows, which lets the image-size field below
                // stay 0.
                bb.putInt(compression);

                int imageSize = 0;
                bb.putInt(imageSize);

                int horizontalPixPerMeter = 0;
                bb.putInt(horizontalPixPerMeter);

                int verticalPixPerMeter = 0;
                bb.putInt(verticalPixPerMeter);

                int colorCount = 0;
                // A colour count of 0 tells readers that the palette holds the full 256 entries
                // for 8 bits per pixel.
                bb.putInt(colorCount);

                int importantColorCount = 0;
                bb.putInt(importantColorCount);

                // Grey ramp: entry i stores blue, green and red all equal to i, plus a zero byte,
                // so a pixel byte's value is its grey level.
                for (int i = 0x00; i <= 0xff; i++) {
                    bb.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
                }

                return bb.array();
            }

            /**
             * Reverses the order of the 256-byte rows, turning top-down data into BMP's bottom-up
             * order. With 3 rows, row 0 moves to slot 2 and row 2 to slot 0. The length must be a
             * multiple of 256.
             */
            public static byte[] flipRows(byte[] bs) {
                if (bs.length % 256 != 0) {
                    throw new IllegalArgumentException();
                }
                int rows = bs.length / 256;
                byte[] ret = new byte[bs.length];
                for (int row = 0; row < rows; row++) {
                    System.arraycopy(bs, row * 256, ret, (rows - row - 1) * 256, 256);
                }
                return ret;
            }

            /**
             * Unpacks the nibbles, flips the rows and puts the header in front. A packed image of
             * 46080 bytes unpacks to 92160 pixels, which is 360 rows of 256.
             */
            public static byte[] toBmp(byte[] bytesOfData) {
                byte[] bytesOfProcessed = unpackNibbles(bytesOfData);

                bytesOfProcessed = flipRows(bytesOfProcessed);

                int rows = bytesOfProcessed.length / 256;
                // The height written to the header is capped at 360 rows.
                if (rows > 360) {
                    rows = 360;
                }
                byte[] head = buildBmpHeader(256, rows);

                ByteBuffer bb = ByteBuffer.allocate(head.length + bytesOfProcessed.length);

                bb.put(head);
                bb.put(bytesOfProcessed);

                return bb.array();
            }
        }

        /**
         * Writes the image as a complete BMP file, overwriting destinationBmpFile. Errors while
         * closing the stream are printed and not rethrown.
         */
        public synchronized void saveImage(final FingerprintImage sourceImage,
                                           final File destinationBmpFile) throws IOException {
            Checks.checkArgument(null != sourceImage);
            Checks.checkArgument(null != destinationBmpFile);

            FileOutputStream fos = new FileOutputStream(destinationBmpFile);
            try {
                fos.write(ImageCodec.toBmp(sourceImage.toByteArray()));
            } finally {
                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }


        /**
         * Builds a packed image from any bitmap file that Android can decode, scaled to 256x360
         * without filtering. It returns null when the file cannot be decoded.
         */
        public synchronized FingerprintImage readImageFromBmp(final File sourceBmpFile) {
            Checks.checkArgument(null != sourceBmpFile);

            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(sourceBmpFile.getAbsolutePath());
            if (bitmap == null) {
                return null;
            }

            android.graphics.Bitmap bitmap256360 = android.graphics.Bitmap.createScaledBitmap(bitmap, 256, 360, false);
            int width = 256;
            int hight = 360;

            int c;

            int cr;
            int cg;

            int cb;
            byte[] bytes = new byte[width * hight];
            // Walks the rows top to bottom, so the result is top-down. Pixel (w, h) goes to index
            // h*256+w.
            for (int h = 0; h < hight; h++) {
                for (int w = 0; w < width; w++) {
                    int color = bitmap256360.getPixel(w, h);
                    // getPixel returns an ARGB int; the alpha byte is ignored, and the grey level
                    // is the integer mean of red, green and blue.
                    cr = (color >> 16) & 0xFF;
                    cg = (color >> 8) & 0xFF;
                    cb = (color >> 0) & 0xFF;
                    c = (cr + cg + cb) / 3;
                    bytes[h * width + w] = (byte) c;
                }
            }

            {
                // Both bitmaps are recycled as soon as their pixels are copied, before the packing
                // loop runs.
                bitmap.recycle();
                bitmap = null;
                bitmap256360.recycle();
                bitmap256360 = null;
            }
            // Packs two grey pixels per byte, the first pixel's high nibble over the second
            // pixel's high nibble. Greys 0xA7 and 0x5C give 0xA0 | 0x05 = 0xA5. The mask after the
            // shift removes sign bits for grey levels of 0x80 and above.
            byte[] ret = new byte[bytes.length / 2];
            for (int i = 0; i < ret.length; i++) {
                byte b0 = bytes[2 * i];
                byte b1 = bytes[2 * i + 1];
                b0 = (byte) (b0 & 0xf0);
                b1 = (byte) ((b1 >> 4) & 0x0f);

                ret[i] = (byte) (b0 | b1);
            }

            return FingerprintImage.newIntance(ret);
        }


        /**
         * The start index and count go out as two 2-byte fields. Only the reply's first byte is
         * used.
         */
        public synchronized DeleteTemplatesResult deleteTemplates(final int templateStartIndex, final int count) throws IOException, TimeoutException {
            Checks.checkArgument(0 <= templateStartIndex && templateStartIndex <= 999);
            Checks.checkArgument(1 <= count && templateStartIndex <= 1000);
            Checks.checkArgument(0 <= templateStartIndex + count && templateStartIndex + count <= 1000);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.DeleteTemplatesOnChip);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.DeleteTemplatesOnChip.code,
                    Bytes.toBytes(templateStartIndex, 2),
                    Bytes.toBytes(count, 2)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            return DeleteTemplatesResult.fromError(ret.getErrorCode());
        }

        /**
         * A parameterless command that clears the whole template library. Only the confirmation
         * byte is mapped.
         */
        public synchronized DeleteAllResult deleteAllTemplates() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.DeleteAllTemplatesOnChip);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.DeleteAllTemplatesOnChip.code).toBytes();
            e.sendFrame(commandFrame);

            final Response rsp = e.receiveResponse(1000);
            if (rsp == null) {
                throw new TimeoutException();
            }
            return DeleteAllResult.fromError(rsp.getErrorCode());
        }

        /**
         * Same parameters, range checks and reply layout as search, but sent with the
         * HiSpeedSearch code.
         */
        public synchronized SearchInner searchFast(final int characterBufferOfSample, final int templateIndexOfLibrary, final int templateCount) throws IOException, TimeoutException {
            Checks.checkArgument(0 < characterBufferOfSample);
            Checks.checkArgument(0 <= templateIndexOfLibrary && templateIndexOfLibrary <= 999);
            Checks.checkArgument(1 <= templateCount && templateCount <= 1000);
            Checks.checkArgument(0 <= templateIndexOfLibrary + templateCount && templateIndexOfLibrary + templateCount <= 1000);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.HiSpeedSearch);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.HiSpeedSearch.code,
                    Bytes.toBytes(characterBufferOfSample, 1),
                    Bytes.toBytes(templateIndexOfLibrary, 2), Bytes.toBytes(templateCount, 2)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            final SearchResult ec = SearchResult.fromError(ret.getErrorCode());
            if (ec != SearchResult.Ok) {
                return new SearchInner(ec);
            }
            int index = Bytes.toInt(new byte[]{ret.payload[1], ret.payload[2]});
            int score = Bytes.toInt(new byte[]{ret.payload[3], ret.payload[4]});
            return new SearchInner(index, score);
        }

        /**
         * On Ok, payload bytes 1..2 hold the template count. An Ok reply shorter than 3 bytes
         * throws IllegalStateException with the payload in hex. Any other result returns with a
         * null count.
         */
        public synchronized CountOfTemplatesInner getCountOfTemplates() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GetCountOfTemplatesInLibrary);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GetCountOfTemplatesInLibrary.code).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            CountOfTemplatesResult rslt = CountOfTemplatesResult.fromError(ret.getErrorCode());

            if (rslt == CountOfTemplatesResult.Ok) {
                byte[] payload = ret.payload;
                if (payload.length >= 3) {
                    return new CountOfTemplatesInner(Bytes.toInt(new byte[]{payload[1], payload[2]}));
                }
                throw new IllegalStateException("unknown payload format,cmd:" + Bytes.toHex(new byte[]{Command.GetCountOfTemplatesInLibrary.code}) + " payload:" + Bytes.toHex(payload));
            }
            return new CountOfTemplatesInner(rslt);
        }

        /**
         * The password must be a PasswordData; any other Password subclass fails the cast with
         * ClassCastException. Its 4 bytes follow the command code.
         */
        public synchronized SetPasswordResult setPassword(final Password password) throws IOException, TimeoutException {
            Checks.checkArgument(null != password);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.SetPassword);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.SetPassword.code, FingerprintData.PasswordData.class.cast(password).getBytes()).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            return SetPasswordResult.fromError(ret.getErrorCode());
        }

        /**
         * Same frame as setPassword, with the VerifyPassword code; the reply maps to
         * VerifyPasswordResult.
         */
        public synchronized VerifyPasswordResult verifyPassword(final Password password) throws IOException, TimeoutException {
            Checks.checkArgument(null != password);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.VerifyPassword);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.VerifyPassword.code, FingerprintData.PasswordData.class.cast(password).getBytes()).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.debug(TAG, new Object[]{"system01_verifyPassword:" + ret});
                }
                throw new TimeoutException();
            }
            return VerifyPasswordResult.fromError(ret.getErrorCode());
        }

        /**
         * Note pages are numbered 0..15. On Ok, payload bytes 1..32 (the range 1 to 33, end
         * exclusive) become a 32-byte NotePageData.
         */
        public synchronized NotePageInner readNotePage3(final int sourceUserInfoIndex) throws IOException, TimeoutException {
            Checks.checkArgument(0 <= sourceUserInfoIndex && sourceUserInfoIndex <= 15);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.readNotePage);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.readNotePage.code, Bytes.toBytes(sourceUserInfoIndex, 1)).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            final ReadNotePageResult ec = ReadNotePageResult.fromError(ret.getErrorCode());
            if (ec == ReadNotePageResult.Ok) {
                return new NotePageInner(FingerprintData.NotePageData.fromBytes(Bytes.copyRange(ret.payload, 1, 33)));
            }
            return new NotePageInner(ec);
        }

        /**
         * The page index, 0..15, is sent as one byte followed by the page's bytes. The Frame
         * constructor rejects the whole payload if it exceeds 254 bytes.
         */
        public synchronized WriteNotePageResult writeNotePage(final int destinationNotePageIndex, final FingerprintB.ModuleMode1Api2.NotePage userInfo) throws IOException, TimeoutException {
            Checks.checkArgument(0 <= destinationNotePageIndex && destinationNotePageIndex <= 15);
            Checks.checkArgument(null != userInfo);

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.WriteNotePage);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.WriteNotePage.code, Bytes.toBytes(destinationNotePageIndex, 1), userInfo.toByteArray()).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            final WriteNotePageResult ec = WriteNotePageResult.fromError(ret.getErrorCode());
            return ec;
        }


        /**
         * Accepts only levels 1..5 and writes the level to parameter register 0x05 through
         * setSystemParams.
         */
        public synchronized SetSystemParamsResult setSecurityLevel(final int securityLevel) throws IOException, TimeoutException {
            Checks.checkArgument(1 <= securityLevel && securityLevel <= 5);
            SetSystemParamsResult ret = setSystemParams(0x05, (byte) securityLevel);
            return ret;
        }

        /**
         * Reads the character through getCharacter; this lock is reentrant because both calls
         * synchronize on the same session. On any result other than Ok, no file is written. Each
         * GetCharacterResult constant has a SaveToFileResult constant with the same FpErrorCode,
         * so the result carries across unchanged.
         */
        public synchronized SaveToFileResult saveCharacterToFile(final int sourceCharacterBuffer, final File destinationCharacterFile) throws IOException, TimeoutException {
            Checks.checkArgument(0 < sourceCharacterBuffer);
            Checks.checkArgument(null != destinationCharacterFile);

            CharacterInner fp = getCharacter(sourceCharacterBuffer);
            if (fp.errorCode != GetCharacterResult.Ok) {
                return SaveToFileResult.fromError(fp.errorCode.getError());
            }

            FileOutputStream fos = new FileOutputStream(destinationCharacterFile);
            try {
                fos.write(fp.character.toByteArray());
            } finally {
                // Any IOException while writing propagates after the stream is closed.
                fos.close();
            }

            return SaveToFileResult.fromError(fp.errorCode.getError());
        }

        /**
         * The file must exist, be a readable regular file and hold at least 512 bytes. Only its
         * first 512 bytes are used.
         */
        public synchronized LoadFromCallerResult loadCharacterFromFile(final int destinationCharacterBuffer, final File sourceCharacterFile) throws IOException, TimeoutException {
            Checks.checkArgument(0 < destinationCharacterBuffer);

            Checks.checkArgument(null != sourceCharacterFile);
            Checks.checkArgument(sourceCharacterFile.exists());
            Checks.checkArgument(sourceCharacterFile.isFile());
            Checks.checkArgument(sourceCharacterFile.canRead());
            Checks.checkArgument(512l <= sourceCharacterFile.length());

            FileInputStream fis = new FileInputStream(sourceCharacterFile);
            final byte[] fpb = new byte[512];
            try {
                int readTotal = 0;
                // read may return fewer bytes than requested, so it loops until all 512 bytes are
                // filled. End of file before that throws IOException.
                do {
                    int readLength = fis.read(fpb, readTotal, fpb.length - readTotal);
                    if (readLength < 0) {
                        throw new IOException();
                    }
                    readTotal += readLength;
                } while (readTotal != fpb.length);

            } finally {
                fis.close();
            }

            final FingerprintCharacter fpc = FingerprintCharacter.newIntance(fpb);

            // The 512 bytes are uploaded like any caller template, as 254 Data, 254 Data and 4
            // End.
            LoadFromCallerResult ret = loadCharacterFromCaller(destinationCharacterBuffer, fpc);

            return ret;
        }

        /**
         * On Ok, payload bytes 1..4 form a 32-bit int. Any other result returns with a null
         * number.
         */
        public synchronized RandomNumberInner generateRandomNumber() throws IOException, TimeoutException {
            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GenerateARandomNumber);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GenerateARandomNumber.code).toBytes();
            e.sendFrame(commandFrame);

            final Response rsp = e.receiveResponse(1000);
            if (rsp == null) {
                throw new TimeoutException();
            }
            final RandomNumberResult ec = RandomNumberResult.fromError(rsp.getErrorCode());
            if (ec != RandomNumberResult.Ok) {
                return new RandomNumberInner(ec);
            }
            return new RandomNumberInner(Bytes.toInt32(Bytes.copyRange(rsp.payload, 1, 5)));
        }

        /**
         * The region number is sent as one byte. On Ok, payload bytes 1..32 (32 bytes, or 256
         * used/unused bits) form that region's storage map.
         */
        private synchronized StorageInfoInner getLibraryStorageInfo(final int region) throws IOException, TimeoutException {

            CommandExchange e = (CommandExchange) exchange.getHandler(Command.GetLibraryStorageInfo);
            e.prepare();

            byte[] commandFrame = new FingerprintSession.Frame(FingerprintSession.Frame.FrameType.Cmd, Command.GetLibraryStorageInfo.code, new byte[]{(byte) region}).toBytes();
            e.sendFrame(commandFrame);

            final Response ret = e.receiveResponse(1000);
            if (ret == null) {
                throw new TimeoutException();
            }
            LibraryStorageResult ec = LibraryStorageResult.fromError(ret.getErrorCode());
            if (ec != LibraryStorageResult.Ok) {
                return new StorageInfoInner(ec);
            }
            return new StorageInfoInner(new FingerprintData.StorageInfoData(Bytes.copyRange(ret.payload, 1, 33)));
        }

    }


    /**
     * Each result enum below lists the FpErrorCode values its command can report. fromError
     * compares by identity and returns the first constant that matches. Any code not listed gives
     * Unknown and a debug log entry.
     */
    public enum GetImageResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        NoFinger(FpErrorCode.NoFinger),
        GetImgErr(FpErrorCode.GetImgErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        GetImageResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static GetImageResult fromError(FpErrorCode error) {
            GetImageResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled()) {
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGetImg not classified error number" + error});
            }

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGetImg:" + error;
        }
    }

    /**
     * VerifyPassword can additionally report InvalidPassword; anything outside the listed codes is
     * Unknown.
     */
    public enum VerifyPasswordResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        InvalidPassword(FpErrorCode.InvalidPassword),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        VerifyPasswordResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static VerifyPasswordResult fromError(FpErrorCode error) {
            VerifyPasswordResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfVerifyPassword not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfVerifyPassword:" + error;
        }
    }

    /**
     * Character generation adds the FpDisorder, FpTooDry and InvalidImage codes. FpTooWet and
     * LittleFeature are not listed, so they map to Unknown.
     */
    public enum GenerateCharacterResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        FpDisorder(FpErrorCode.FpDisorder),
        FpTooDry(FpErrorCode.FpTooDry),
        InvalidImage(FpErrorCode.InvalidImage),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        GenerateCharacterResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static GenerateCharacterResult fromError(FpErrorCode error) {
            GenerateCharacterResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled()) {
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGenerateCharacterByImageOnChip not classified error number" + error});
            }

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGenerateCharacterByImageOnChip:" + error;
        }
    }

    /**
     * Setting a password only distinguishes package errors and the verify-password-first code.
     */
    public enum SetPasswordResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        SetPasswordResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static SetPasswordResult fromError(FpErrorCode error) {
            SetPasswordResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled()) DebugLog.debug(TAG, new Object[]{"ErrorNumberOfSetPassword not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfSetPassword:" + error;
        }
    }

    /**
     * NotMatch is the one code specific to comparing two characters.
     */
    public enum MatchResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        NotMatch(FpErrorCode.NotMatch),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        MatchResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static MatchResult fromError(FpErrorCode error) {
            MatchResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfMatchCharacterBufferAAndB not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfMatchCharacterBufferAAndB:" + error;
        }
    }

    /**
     * Shared by search and searchFast. NotSearched means no template in the range matched.
     */
    public enum SearchResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        NotSearched(FpErrorCode.NotSearched),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        SearchResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static SearchResult fromError(FpErrorCode error) {
            SearchResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled()) DebugLog.debug(TAG, new Object[]{"ErrorNumberOfSearch not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfSearch:" + error;
        }
    }

    /**
     * Also used by readSystemParams to judge its reply.
     */
    public enum CountOfTemplatesResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        CountOfTemplatesResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static CountOfTemplatesResult fromError(FpErrorCode error) {
            CountOfTemplatesResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGetCountOfTemplatesInLibrary not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGetCountOfTemplatesInLibrary:" + error;
        }
    }

    /**
     * Note-page reads report only generic codes; any other code maps to Unknown.
     */
    public enum ReadNotePageResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        ReadNotePageResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static ReadNotePageResult fromError(FpErrorCode error) {
            ReadNotePageResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfReadNotePage not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfReadNotePage:" + error;
        }
    }

    /**
     * MergeErr is the one code specific to merging two character buffers.
     */
    public enum MergeResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        MergeErr(FpErrorCode.MergeErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        MergeResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static MergeResult fromError(FpErrorCode error) {
            MergeResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfMergeCharacterBufferAAndBToModelBuffer not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfMergeCharacterBufferAAndBToModelBuffer:" + error;
        }
    }

    /**
     * Saving to the library can fail with AddressOver or FlashRwErr in addition to the generic
     * codes.
     */
    public enum SaveToLibraryResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        AddressOver(FpErrorCode.AddressOver),
        FlashRwErr(FpErrorCode.FlashRwErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        SaveToLibraryResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static SaveToLibraryResult fromError(FpErrorCode error) {
            SaveToLibraryResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfSaveCharacterToLibrary not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfSaveCharacterToLibrary:" + error;
        }
    }

    /**
     * Loading from the library can fail with AddressOver or ReadErr.
     */
    public enum LoadFromLibraryResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        AddressOver(FpErrorCode.AddressOver),
        ReadErr(FpErrorCode.ReadErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        LoadFromLibraryResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static LoadFromLibraryResult fromError(FpErrorCode error) {
            LoadFromLibraryResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfLoadCharacterFromLibraryToBuffer not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfLoadCharacterFromLibraryToBuffer:" + error;
        }
    }

    /**
     * Note-page writes report only generic codes.
     */
    public enum WriteNotePageResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        WriteNotePageResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static WriteNotePageResult fromError(FpErrorCode error) {
            WriteNotePageResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled()) DebugLog.debug(TAG, new Object[]{"ErrorNumberOfWriteNotePage not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfWriteNotePage:" + error;
        }
    }

    /**
     * Used for the command frame of character uploads, including uploads from a file; RecvErr is
     * its own code.
     */
    public enum LoadFromCallerResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        RecvErr(FpErrorCode.RecvErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        LoadFromCallerResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static LoadFromCallerResult fromError(FpErrorCode error) {
            LoadFromCallerResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfLoadCharacterFromCallerToBuffer not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfLoadCharacterFromCallerToBuffer:" + error;
        }
    }


    /**
     * Its values line up one-for-one with SaveToFileResult, which saveCharacterToFile relies on.
     */
    public enum GetCharacterResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        GetCharacterResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static GetCharacterResult fromError(FpErrorCode error) {
            GetCharacterResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGetCharacter not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGetCharacter:" + error;
        }
    }

    /**
     * Filled in from GetCharacterResult's error code in saveCharacterToFile.
     */
    public enum SaveToFileResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        SaveToFileResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static SaveToFileResult fromError(FpErrorCode error) {
            SaveToFileResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfSaveCharacter not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfSaveCharacter:" + error;
        }
    }


    /**
     * InvalidRegister is reported when the register id is not accepted.
     */
    public enum SetSystemParamsResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        InvalidRegister(FpErrorCode.InvalidRegister),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        SetSystemParamsResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static SetSystemParamsResult fromError(FpErrorCode error) {
            SetSystemParamsResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfSetSystemParameters not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfSetSystemParameters:" + error;
        }
    }

    /**
     * Covers only the reply to the LoadImage command frame, not the image chunks.
     */
    public enum LoadImageResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        RecvErr(FpErrorCode.RecvErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        LoadImageResult(final FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static LoadImageResult fromError(FpErrorCode error) {
            LoadImageResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, new Object[]{"ErrorNumberOfLoadImage not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfLoadImage:" + error;
        }
    }


    /**
     * DelTempErr is specific to deleting a range of templates.
     */
    public enum DeleteTemplatesResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        DelTempErr(FpErrorCode.DelTempErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        DeleteTemplatesResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static DeleteTemplatesResult fromError(FpErrorCode error) {
            DeleteTemplatesResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfDeleteTemplatesOnChip not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfDeleteTemplatesOnChip:" + error;
        }
    }

    /**
     * ClearTempErr is specific to clearing the whole library.
     */
    public enum DeleteAllResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        ClearTempErr(FpErrorCode.ClearTempErr),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        DeleteAllResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static DeleteAllResult fromError(FpErrorCode error) {
            DeleteAllResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfDeleteAllTemplatesOnChip not classified error number：" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfDeleteAllTemplatesOnChip:" + error;
        }
    }

    /**
     * Random-number generation reports only generic codes.
     */
    public enum RandomNumberResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        RandomNumberResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static RandomNumberResult fromError(FpErrorCode error) {
            RandomNumberResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGenerateARandomNumber not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGenerateARandomNumber:" + error;
        }
    }

    /**
     * Used for each region read; the facade returns the first result other than Ok as it stands.
     */
    public enum LibraryStorageResult {
        Ok(FpErrorCode.Ok),
        PackageError(FpErrorCode.PackageError),
        VerifyPasswordPlease(FpErrorCode.VerifyPasswordPlease),
        Unknown(FpErrorCode.Unknown),
        ;

        LibraryStorageResult(FpErrorCode error) {
            this.error = error;
        }

        private final FpErrorCode error;

        public static LibraryStorageResult fromError(FpErrorCode error) {
            LibraryStorageResult[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                if (rs[j].error == error)
                    return rs[j];
            }

            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, new Object[]{"ErrorNumberOfGetLibraryStorageInfo not classified error number" + error});

            return Unknown;
        }

        public FpErrorCode getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ErrorNumberOfGetLibraryStorageInfo:" + error;
        }
    }

    /**
     * Result plus storage map; info is null unless errorCode is Ok.
     */
    public final static class StorageInfoInner {
        public final LibraryStorageResult errorCode;
        public final FingerprintData.StorageInfoData info;

        public StorageInfoInner(final LibraryStorageResult errorCode) {
            this(errorCode, null);
        }

        public StorageInfoInner(final FingerprintData.StorageInfoData info) {
            this(LibraryStorageResult.Ok, info);
        }

        public StorageInfoInner(final LibraryStorageResult errorCode, final FingerprintData.StorageInfoData info) {
            this.errorCode = errorCode;
            this.info = info;
        }

        @Override
        public String toString() {
            return "ResultOfGetLibraryStorageInfoInner[errorCode:" + errorCode + " info:" + info;
        }
    }

    /**
     * Result plus note page; the page is null unless errorCode is Ok.
     */
    public final static class NotePageInner {
        public final ReadNotePageResult errorCode;
        public final FingerprintData.NotePageData notePage;

        public NotePageInner(final ReadNotePageResult errorCode) {
            this(errorCode, null);
        }

        public NotePageInner(final FingerprintData.NotePageData notePageImpl) {
            this(ReadNotePageResult.Ok, notePageImpl);
        }

        public NotePageInner(final ReadNotePageResult errorCode, final FingerprintData.NotePageData notePageImpl) {
            this.errorCode = errorCode;
            this.notePage = notePageImpl;
        }

        @Override
        public String toString() {
            return "ResultOfReadNotePageInner[errorCode:" + errorCode + " notePageImpl:" + notePage;
        }
    }

    /**
     * Result plus character; the one-argument error constructor leaves character null.
     */
    public final static class CharacterInner {
        public final GetCharacterResult   errorCode;
        public final FingerprintCharacter character;

        public CharacterInner(final GetCharacterResult errorCode) {
            this.errorCode = errorCode;
            this.character = null;
        }

        public CharacterInner(final FingerprintCharacter fingerprintCharacter) {
            this.errorCode = GetCharacterResult.Ok;
            this.character = fingerprintCharacter;
        }

        @Override
        public String toString() {
            return "ResultOfGetCharacterInner[errorCode:" + errorCode + " fingerprintCharacter:" + character;
        }
    }

    /**
     * matchCharacters always fills both fields. The score is present even when errorCode is not
     * Ok.
     */
    public static final class MatchInner {
        public final MatchResult errorCode;
        public final Integer      score;

        public MatchInner(final MatchResult errorCode) {
            this(errorCode, null);
        }

        public MatchInner(final Integer score) {
            this(MatchResult.Ok, score);
        }

        public MatchInner(final MatchResult errorCode, final Integer score) {
            this.errorCode = errorCode;
            this.score = score;
        }

        @Override
        public String toString() {
            return "ResultOfMatchCharacterBufferAAndBInner[errorCode:" + errorCode + " score:" + score;
        }
    }

    /**
     * Result plus template count; the count is null unless errorCode is Ok.
     */
    public final static class CountOfTemplatesInner {
        public final CountOfTemplatesResult errorCode;
        public final Integer                countOfTemplates;

        public CountOfTemplatesInner(final CountOfTemplatesResult errorCode) {
            this(errorCode, null);
        }

        public CountOfTemplatesInner(final Integer countOfTemplatesInLibrary) {
            this(CountOfTemplatesResult.Ok, countOfTemplatesInLibrary);
        }

        public CountOfTemplatesInner(final CountOfTemplatesResult errorCode, final Integer countOfTemplatesInLibrary) {
            this.errorCode = errorCode;
            this.countOfTemplates = countOfTemplatesInLibrary;
        }

        @Override
        public String toString() {
            return "ResultOfGetCountOfTemplatesInLibraryInner[errorCode:" + errorCode + " countOfTemplatesInLibrary:" + countOfTemplates;
        }
    }

    /**
     * Result plus the 32-bit value; it is null unless errorCode is Ok.
     */
    public final static class RandomNumberInner {
        public final RandomNumberResult errorCode;
        public final Integer                randomNumber;

        public RandomNumberInner(final RandomNumberResult errorCode) {
            this(errorCode, null);
        }

        public RandomNumberInner(final Integer countOfTemplatesInLibrary) {
            this(RandomNumberResult.Ok, countOfTemplatesInLibrary);
        }

        public RandomNumberInner(final RandomNumberResult errorCode, final Integer countOfTemplatesInLibrary) {
            this.errorCode = errorCode;
            this.randomNumber = countOfTemplatesInLibrary;
        }

        @Override
        public String toString() {
            return "ResultOfGenerateARandomNumber[errorCode:" + errorCode + " randomNumber:" + randomNumber;
        }
    }

    /**
     * Result plus packed image; the image is null unless errorCode is Ok.
     */
    public final static class ImageInner {
        public final GetImageResult errorCode;
        public final FingerprintImage     image;

        public ImageInner(final GetImageResult errorCode) {
            this.errorCode = errorCode;
            this.image = null;
        }

        public ImageInner(final FingerprintImage fingerprintCharacter) {
            this.errorCode = GetImageResult.Ok;
            this.image = fingerprintCharacter;
        }

        @Override
        public String toString() {
            return "ResultOfGetImageInner[errorCode:" + errorCode + " fingerprintCharacter:" + image;
        }
    }

    /**
     * On Ok, both index and score come from the search reply; otherwise both are null.
     */
    public final static class SearchInner {
        public final SearchResult errorCode;
        public final Integer      index;
        public final Integer      score;

        public SearchInner(final SearchResult errorCode) {
            this(errorCode, null, null);
        }

        public SearchInner(final Integer indexOfTemplatesInLibrary, final Integer score) {
            this(SearchResult.Ok, indexOfTemplatesInLibrary, score);
        }

        public SearchInner(final SearchResult errorCode, final Integer indexOfTemplatesInLibrary, final Integer score) {
            this.errorCode = errorCode;
            this.index = indexOfTemplatesInLibrary;
            this.score = score;
        }

        @Override
        public String toString() {
            return "ResultOfSearchInner[errorCode:" + errorCode + " indexOfTemplatesInLibrary:" + index + " score:" + score;
        }
    }


    /**
     * Each public operation from here on follows the same pattern: require a session, delegate to
     * the matching session method, log the result at verbose level, and log and rethrow
     * IOException or TimeoutException unchanged.
     */
    public synchronized GetImageResult tryCaptureFingerprintOnSensor() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            GetImageResult ret = session.captureFingerprint();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"tryCaptureFingerprintOnSensor:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"tryCaptureFingerprintOnSensor:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"tryCaptureFingerprintOnSensor:", e});
            }
            throw e;
        }
    }

    /**
     * Delegates to generateCharacterByImage; the buffer number must be positive.
     */
    public synchronized GenerateCharacterResult generateCharacterByImageOnChip(int destinationCharacterBuffer) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            GenerateCharacterResult ret = session.generateCharacterByImage(destinationCharacterBuffer);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"generateCharacterByImageOnChip:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"generateCharacterByImageOnChip:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"generateCharacterByImageOnChip:", e});
            }
            throw e;
        }
    }

    /**
     * Delegates to matchCharacters; the returned MatchInner carries both the result and the score.
     */
    public synchronized MatchInner matchCharacterBufferAAndB() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            MatchInner ret = session.matchCharacters();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"matchCharacterBufferAAndB:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"matchCharacterBufferAAndB:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"matchCharacterBufferAAndB:", e});
            }
            throw e;
        }
    }

    /**
     * Delegates range checking and the frame layout to FingerprintSession.search.
     */
    public synchronized SearchInner search(int characterBufferOfSample, int templateIndexOfLibrary, int templateCount)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SearchInner ret = session.search(characterBufferOfSample, templateIndexOfLibrary, templateCount);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"search:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"search:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"search:", e});
            }
            throw e;
        }
    }

    /**
     * Delegates to mergeCharacters with no parameters.
     */
    public synchronized MergeResult mergeCharacterBufferAAndBToModelBuffer() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            MergeResult ret = session.mergeCharacters();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"mergeCharacterBufferAAndBToModelBuffer:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"mergeCharacterBufferAAndBToModelBuffer:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"mergeCharacterBufferAAndBToModelBuffer:", e});
            }
            throw e;
        }
    }

    /**
     * The library index must be 0..999, as checked in saveToLibrary.
     */
    public synchronized SaveToLibraryResult saveCharacterToLibrary(int sourceCharacterBuffer, int destinationTemplateIndexInLibrary)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SaveToLibraryResult ret = session.saveToLibrary(sourceCharacterBuffer, destinationTemplateIndexInLibrary);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"saveCharacter:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"saveCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"saveCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * The library index must be 0..999, as checked in loadFromLibrary.
     */
    public synchronized LoadFromLibraryResult loadCharacterFromLibrary(int destinationCharacterBuffer, int sourceTemplateIndexInLibrary)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            LoadFromLibraryResult ret = session.loadFromLibrary(destinationCharacterBuffer, sourceTemplateIndexInLibrary);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"loadCharacter:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * Delegates to the session's multi-frame read; the character is null unless the result is Ok.
     */
    public synchronized CharacterInner getCharacter(int sourceCharacterBuffer) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            CharacterInner ret = session.getCharacter(sourceCharacterBuffer);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"getCharacter:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * An Ok result means the module accepted the command and every chunk was written; nothing
     * confirms the chunks afterwards.
     */
    public synchronized LoadFromCallerResult loadCharacterFromCaller(int destinationCharacterBuffer,
            FingerprintCharacter sourceTemplate) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            LoadFromCallerResult ret = session.loadCharacterFromCaller(destinationCharacterBuffer, sourceTemplate);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"loadCharacter:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * Blocks until the End frame arrives, with 1000 ms allowed per frame.
     */
    public synchronized ImageInner getImage() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            ImageInner ret = session.getImage();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"getImage:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getImage:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getImage:", e});
            }
            throw e;
        }
    }

    /**
     * Uploads in 128-byte chunks; see FingerprintSession.loadImage.
     */
    public synchronized LoadImageResult loadImage(FingerprintImage sourceImage) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            LoadImageResult ret = session.loadImage(sourceImage);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"loadImage:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadImage:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadImage:", e});
            }
            throw e;
        }
    }

    /**
     * Needs a session although only a local file is written; no TimeoutException can occur here.
     */
    public synchronized void saveImage(FingerprintImage sourceImage, File destinationBmpFile) throws IOException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            session.saveImage(sourceImage, destinationBmpFile);
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"saveImage:", e});
            }
            throw e;
        }
    }

    /**
     * Needs a session although no frame is sent. It returns null when the file cannot be decoded
     * as a bitmap.
     */
    public synchronized FingerprintImage readImageFromBmp(File sourceBmpFile) {
        Checks.checkState(session != null, "Initialize it first please");
        FingerprintImage ret = session.readImageFromBmp(sourceBmpFile);
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, new Object[]{"getImage:" + ret});
        }
        return ret;
    }

    /**
     * The start index and count go to deleteTemplates unchanged.
     */
    public synchronized DeleteTemplatesResult deleteTemplatesOnChip(int templateStartIndex, int count) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            DeleteTemplatesResult ret = session.deleteTemplates(templateStartIndex, count);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"deleteTemplatesOnChip:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"deleteTemplatesOnChip:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"deleteTemplatesOnChip:", e});
            }
            throw e;
        }
    }

    /**
     * Clears every template in the library.
     */
    public synchronized DeleteAllResult deleteAllTemplatesOnChip() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            DeleteAllResult ret = session.deleteAllTemplates();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"deleteAllTemplatesOnChip:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"deleteAllTemplatesOnChip:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"deleteAllTemplatesOnChip:", e});
            }
            throw e;
        }
    }

    /**
     * Same contract as search, using the high-speed command.
     */
    public synchronized SearchInner searchFast(int characterBufferOfSample, int templateIndexOfLibrary, int templateCount)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SearchInner ret = session.searchFast(characterBufferOfSample, templateIndexOfLibrary, templateCount);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"searchFast:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"searchFast:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"searchFast:", e});
            }
            throw e;
        }
    }

    /**
     * The count is null unless the result is Ok.
     */
    public synchronized CountOfTemplatesInner getCountOfTemplatesInLibrary() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            CountOfTemplatesInner ret = session.getCountOfTemplates();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"getCountOfTemplatesInLibrary:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getCountOfTemplatesInLibrary:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"getCountOfTemplatesInLibrary:", e});
            }
            throw e;
        }
    }

    /**
     * The Password must be a FingerprintData.PasswordData.
     */
    public synchronized SetPasswordResult setPassword(Password password) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SetPasswordResult ret = session.setPassword(password);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"setPassword:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"setPassword:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"setPassword:", e});
            }
            throw e;
        }
    }

    /**
     * The Password must be a FingerprintData.PasswordData.
     */
    public synchronized VerifyPasswordResult verifyPassword(Password password) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            VerifyPasswordResult ret = session.verifyPassword(password);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"verifyPassword:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"verifyPassword:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"verifyPassword:", e});
            }
            throw e;
        }
    }

    /**
     * Pages 0..15; delegates to readNotePage3.
     */
    public synchronized NotePageInner readNotePage(int sourceUserInfoIndex) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            NotePageInner ret = session.readNotePage3(sourceUserInfoIndex);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"readNotePage:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"readNotePage:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"readNotePage:", e});
            }
            throw e;
        }
    }

    /**
     * Pages 0..15; the page bytes follow the index in one frame.
     */
    public synchronized WriteNotePageResult writeNotePage(int destinationNotePageIndex, NotePage userInfo)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            WriteNotePageResult ret = session.writeNotePage(destinationNotePageIndex, userInfo);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"writeNotePage:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"writeNotePage:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"writeNotePage:", e});
            }
            throw e;
        }
    }

    /**
     * Levels 1..5 are accepted; others throw before any frame is sent.
     */
    public synchronized SetSystemParamsResult setSecurityLevel(int securityLevel) throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SetSystemParamsResult ret = session.setSecurityLevel(securityLevel);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"setSecurityLevel:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"setSecurityLevel:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"setSecurityLevel:", e});
            }
            throw e;
        }
    }

    /**
     * Logs "ok" whatever the returned result is; the caller must check the SaveToFileResult.
     */
    public synchronized SaveToFileResult saveCharacterToFile(int sourceCharacterBuffer, File destinationCharacterFile)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            SaveToFileResult ret = session.saveCharacterToFile(sourceCharacterBuffer, destinationCharacterFile);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"saveCharacter:ok"});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"saveCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"saveCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * Reads the first 512 bytes of the file and uploads them as a character.
     */
    public synchronized LoadFromCallerResult loadCharacterFromFile(int destinationCharacterBuffer, File sourceCharacterFile)
            throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            LoadFromCallerResult ret = session.loadCharacterFromFile(destinationCharacterBuffer, sourceCharacterFile);
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"loadCharacter:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"loadCharacter:", e});
            }
            throw e;
        }
    }

    /**
     * The number is null unless the result is Ok.
     */
    public synchronized RandomNumberInner generateARandomNumber() throws IOException, TimeoutException {
        Checks.checkState(session != null, "Initialize it first please");
        try {
            RandomNumberInner ret = session.generateRandomNumber();
            if (DebugLog.isEnabled()) {
                DebugLog.verbose(TAG, new Object[]{"generateARandomNumber:" + ret});
            }
            return ret;
        } catch (IOException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"generateARandomNumber:", e});
            }
            throw e;
        } catch (TimeoutException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.warn(TAG, new Object[]{"generateARandomNumber:", e});
            }
            throw e;
        }
    }

    /**
     * 依次读取4个区域的存储信息并合并；任一区域出错即返回该结果。
     */
    public synchronized StorageInfoInner getLibraryStorageInfo() throws IOException, TimeoutException {
        // Queries regions 0..3 in order. Each Ok region holds 32 bytes, so the four together hold
        // 128 bytes, or 1024 bits, of which StorageInfoData keeps the first 1000.
        Checks.checkState(session != null, "Initialize it first please");
        StorageInfoInner[] raw = new StorageInfoInner[4];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = session.getLibraryStorageInfo(i);
            // The first region that is not Ok is returned as is, and the remaining regions are not
            // queried.
            if (raw[i].errorCode != LibraryStorageResult.Ok) {
                return raw[i];
            }
        }
        // Joining the regions in order 0..3 makes bit n of the result the flag for library index
        // n.
        return new StorageInfoInner(new FingerprintData.StorageInfoData(new byte[][]{Bytes.concat(new byte[][]{raw[0].info.bytes, raw[1].info.bytes,
                raw[2].info.bytes, raw[3].info.bytes})}));
    }


    /**
     * Concrete implementations of the public fingerprint data types that this class sends to and
     * reads from the module.
     */
    public final static class FingerprintData {
        /**
         * A character file of exactly 512 bytes. Both construction and toByteArray copy, so
         * callers never share the internal array.
         */
        public static final class CharacterData extends FingerprintCharacter {
            public final byte[] data = new byte[512];

            public CharacterData(final byte[] bytes) {
                if (bytes.length != data.length) {
                    throw new IllegalArgumentException("parameter length:" + bytes.length);
                }
                System.arraycopy(bytes, 0, data, 0, data.length);
            }

            public static CharacterData fromBytes(final byte[] bytes) {
                return new CharacterData(bytes);
            }

            @Override
            public byte[] toByteArray() {
                return data.clone();
            }

            @Override
            public String toString() {
                // The hex dump appears only when debug logging is enabled; otherwise the default
                // Object description is returned.
                if (DebugLog.isEnabled()) {
                    return "FingerprintCharacter:[length:" + data.length + " bytes:" + Bytes.toHex(data) + "]";
                }
                return super.toString();
            }
        }

        /**
         * Reads bytes as little-endian 16-bit units, so {0x34, 0x12} becomes the char 0x1234. An
         * odd trailing byte is dropped.
         */
        public static final char[] bytesToChars(final byte[] bytes) {
            Checks.checkArgument(null != bytes);
            final ByteBuffer bb = ByteBuffer.wrap(bytes);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            final char[] ret = new char[bytes.length / 2];
            bb.asCharBuffer().get(ret);
            return ret;
        }

        /**
         * Inverse of bytesToChars: each char is written low byte first, so 0x1234 becomes {0x34,
         * 0x12}.
         */
        public static final byte[] charsToBytes(final char[] chars) {
            final ByteBuffer bb = ByteBuffer.wrap(new byte[chars.length * 2]);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < chars.length; i++) {
                bb.putChar(chars[i]);
            }
            final byte[] charBytes = bb.array();
            return charBytes;
        }

        /**
         * Holds image bytes as little-endian chars. toByteArray turns them back into the same
         * bytes when the input length was even.
         */
        public static final class ImageData extends FingerprintImage {
            public final char[] chars;

            public ImageData(final char[] bytes) {
                chars = bytes.clone();
            }

            public char[] getChars() {
                return chars.clone();
            }

            public static ImageData fromBytes(final byte[] bytes) {
                return new ImageData(bytesToChars(bytes));
            }

            @Override
            public String toString() {
                if (DebugLog.isEnabled()) {
                    return "FingerprintImage:{ length:" + chars.length + " content:" + Bytes.describe(chars);
                }
                return super.toString();
            }

            @Override
            public byte[] toByteArray() {
                return charsToBytes(chars);
            }
        }

        /**
         * A 32-byte note page. Shorter input is padded with zeros; longer input is rejected.
         */
        public static final class NotePageData extends NotePage {
            private final byte[] data = new byte[32];

            private NotePageData(final byte[] bytes) {
                if (bytes.length > data.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(bytes, 0, data, 0, bytes.length);
            }

            public static NotePageData fromBytes(final byte[] bytes) {
                return new NotePageData(bytes);
            }

            @Override
            public byte[] toByteArray() {
                return data.clone();
            }

            @Override
            public String toString() {
                if (DebugLog.isEnabled()) {
                    return "NotePage:[" + Bytes.toHex(data) + "]";
                }
                return super.toString();
            }
        }

        /**
         * A 4-byte password. fromBytes accepts exactly 4 bytes; the private constructor would also
         * pad shorter input with zeros.
         */
        public static final class PasswordData extends Password {
            private final byte[] data = new byte[4];

            private PasswordData(final byte[] chars) {
                if (chars.length > data.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(chars, 0, data, 0, chars.length);
            }

            public byte[] getBytes() {
                return data.clone();
            }

            public static PasswordData fromBytes(final byte[] password) {
                if (password == null) {
                    throw new IllegalArgumentException();
                }
                if (password.length != 4) {
                    throw new IllegalArgumentException();
                }
                return new PasswordData(password);
            }
        }

        /**
         * Expands the storage bitmap into one used/unused flag per library index. Byte i covers
         * indexes 8i..8i+7, least significant bit first, so byte 0 with value 0x05 marks indexes 0
         * and 2 as used.
         */
        public static final class StorageInfoData extends LibraryStorageInfo {
            private boolean[] usedFlags;
            private byte[] bytes;
            public StorageInfoData(final byte[]... infos) {
                final ArrayList<Boolean> raw = new ArrayList<Boolean>();


                bytes = Bytes.concat(infos);

                // 每一位表示一个模版索引是否已被使用，低位在前
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bytes[i];
                    for (int k = 0; k < 8; k++) {
                        // Shifts the wanted bit down to position 0 and tests only that bit, so
                        // sign extension of negative bytes cannot change the result.
                        byte bit = (byte) (b >> k);
                        if ((bit & 0x01) == 0x01) {
                            raw.add(true);
                        } else {
                            raw.add(false);
                        }
                    }
                }

                // Flags beyond index 999 are dropped, matching the 0..999 index range checked by
                // the library commands.
                if (raw.size() > 1000) {
                    raw.subList(1000, raw.size()).clear();
                }

                usedFlags = Bytes.toBooleanArray(new Boolean[][]{raw.toArray(new Boolean[0])});
            }

            /**
             * Returns the used indexes in ascending order.
             */
            @Override
            public int[] indexesUsedInLibrary() {
                ArrayList<Integer> ret = new ArrayList<Integer>();
                for (int i = 0; i < usedFlags.length; i++) {
                    if (usedFlags[i]) {
                        ret.add(i);
                    }
                }
                return Bytes.toIntArray(new Integer[][]{ret.toArray(new Integer[0])});
            }

            /**
             * Returns the unused indexes in ascending order, the complement of
             * indexesUsedInLibrary within the kept flags.
             */
            @Override
            public int[] indexesUnusedInLibrary() {
                ArrayList<Integer> ret = new ArrayList<Integer>();
                for (int i = 0; i < usedFlags.length; i++) {
                    if (!usedFlags[i]) {
                        ret.add(i);
                    }
                }
                return Bytes.toIntArray(new Integer[][]{ret.toArray(new Integer[0])});
            }
        }
    }

    /**
     * Maps confirmation-code numbers from reply payloads to the library's ErrorCode values and to
     * display names. Unknown has no number and serves as the fallback.
     */
    public static enum FpErrorCode {
        Ok(0x00, ErrorCode.Ok, "Ok"),
        PackageError(0x01, ErrorCode.PackageError, "PackageError"),
        NoFinger(0x02, ErrorCode.NoFinger, "NoFinger"),
        GetImgErr(0x03, ErrorCode.GetImgErr, "GetImgErr"),
        FpTooDry(0x04, ErrorCode.FpTooDry, "FpTooDry"),
        FpTooWet(0x05, ErrorCode.FpTooWet, "FpTooWet"),
        FpDisorder(0x06, ErrorCode.FpDisorder, "FpDisorder"),
        LittleFeature(0x07, ErrorCode.LittleFeature, "LittleFeature"),
        NotMatch(0x08, ErrorCode.NotMatch, "NotMatch"),
        NotSearched(0x09, ErrorCode.NotSearched, "NotSearched"),
        MergeErr(0x0A, ErrorCode.MergeErr, "MergeErr"),
        AddressOver(0x0B, ErrorCode.AddressOver, "AddressOver"),
        ReadErr(0x0C, ErrorCode.ReadErr, "ReadErr"),
        UpTempErr(0x0D, ErrorCode.UpTempErr, "UpTempErr"),
        RecvErr(0x0E, ErrorCode.RecvErr, "RecvErr"),
        UpImgErr(0x0F, ErrorCode.UpImgErr, "UpImgErr"),
        DelTempErr(0x10, ErrorCode.DelTempErr, "DelTempErr"),
        ClearTempErr(0x11, ErrorCode.ClearTempErr, "ClearTempErr"),
        SleepErr(0x12, ErrorCode.SleepErr, "SleepErr"),
        InvalidPassword(0x13, ErrorCode.InvalidPassword, "InvalidPassword"),
        ResetErr(0x14, ErrorCode.ResetErr, "ResetErr"),
        InvalidImage(0x15, ErrorCode.InvalidImage, "InvalidImage"),
        HangoverUnremove(0x17, ErrorCode.HangoverUnremove, "HangoverUnremove"),
        FlashRwErr(0x18, ErrorCode.FlashRwErr, "FlashRwErr"),
        UnDefined(0x19, ErrorCode.UnDefined, "UnDefined"),
        InvalidRegister(0x1A, ErrorCode.InvalidRegister, "InvalidRegister"),
        InvalidRegisterContent(0x1B, ErrorCode.InvalidRegisterContent, "InvalidRegisterContent"),
        InvalidNoteIndex(0x1C, ErrorCode.InvalidNoteIndex, "InvalidNoteIndex"),
        PortAccessFailed(0x1D, ErrorCode.PortAccessFailed, "PortAccessFailed"),
        VerifyPasswordPlease(0x21, ErrorCode.VerifyPasswordPlease, "VerifyPasswordPlease"),

        Unknown(null, ErrorCode.Unknown, "Unknown"),
        ;


        /**
         * Returns the constant whose number equals i. Numbers not listed, such as 0x16 or 0x20,
         * give Unknown and a debug log entry.
         */
        public static FpErrorCode fromNumber(int i) {
            FpErrorCode[] rs = values();
            for (int j = 0; j < rs.length; j++) {
                // The null test must come first, because comparing Unknown's null Integer with an
                // int would unbox it and throw NullPointerException.
                if (rs[j].errorNumber != null && rs[j].errorNumber == i)
                    return rs[j];
            }
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, new Object[]{"undefined error number：" + i});
            return Unknown;
        }


        private FpErrorCode(Integer errorNumber, ErrorCode errorCode, String decription) {
            this.errorNumber = errorNumber;
            this.libraryError = errorCode;
            this.description = decription;
        }

        /**
         * Translates to the public API's error code, which has a counterpart for every constant
         * here.
         */
        public ErrorCode getLibraryError() {
            return libraryError;
        }

        private final Integer      errorNumber;
        private final ErrorCode libraryError;
        private final String       description;

        /**
         * Shows the plain name, which result enums embed in their own toString output.
         */
        @Override
        public String toString() {
            return description;
        }
    }

}
