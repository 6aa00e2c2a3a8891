/*
 * Reads an identity card over a serial link and turns the reply into an IDcard.IdentityCard with a
 * decoded photo. init opens the driver and the serial port, and installs a listener that queues
 * each non-empty incoming chunk on responseQueue. readCard then drives sendCommand, which clears
 * the queue, writes one command and rebuilds the full reply from queued chunks through
 * readResponse. readCard returns null until init has succeeded, and uninit clears the queue and
 * closes the port and driver; these three methods are synchronized, so one exchange runs at a
 * time.
 */
package com.ralvivan.iot.support.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.BytesToText;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialLink;
import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.support.openapi.IDcard;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IdCardReader {
    private static final String logTag = "IdcardInner";

    /**
     * offer returns false and the chunk is lost once 1000 chunks are waiting, so the serial
     * callback never blocks.
     */
    private final ArrayBlockingQueue<byte[]> responseQueue = new ArrayBlockingQueue<byte[]>(1000, true);

    /**
     * The port is taken from the driver set once, when the singleton is built.
     */
    private SerialLink serialPort = SerialLink.create(ProductManager.getInstance().getDriverSet().getLaserMeterDriver().getPort());
    private boolean initialized = false;
    private stnetcomm photoDecoder = new stnetcomm();

    /**
     * Deadline for a single readResponse call, so a reply arriving in several pieces can take
     * longer than this in total.
     */
    private static final long timeoutMs = 3000;
    private static final byte[] findCardCmd = {
            (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) 0x22
    };
    private static final byte[] selectCardCmd = {
            (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02, (byte) 0x21
    };
    private static final byte[] readInfoCmd = {
            (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x10, (byte) 0x23
    };

    private static IdCardReader instance;

    /**
     * The constructor is private, so this lazily created instance is the only one callers obtain.
     */
    public static IdCardReader getInstance() {
        if (instance == null)
            instance = new IdCardReader();
        return instance;
    }

    private IdCardReader() {
    }

    public synchronized boolean init() {
        if (DebugLog.isEnabled()) {
            DebugLog.debug(logTag, "init");
        }

        // Refuses to start while it is open or another function holds the line, so a second init
        // call without uninit returns false instead of reopening.
        if (initialized || ProductManager.getInstance().getDriverSet().getLaserMeterDriver().fetchCapabilities().size() != 0) {
            return false;
        }

        // Drops replies left over from an earlier session before listening starts.
        responseQueue.clear();
        ProductManager.getInstance().getDriverSet().getLaserMeterDriver().open();
        boolean ret = false;
        try {
            // Chunks are queued as they arrive; a single reply may come in several chunks and is
            // joined later by sendCommand.
            serialPort.setDataListener(new SerialLink.DataListener() {
                @Override
                public void onData(byte[] data) {
                    if (data == null || data.length == 0)
                        return;
                    if (DebugLog.isEnabled()) {
                        DebugLog.info(logTag, "收到串口来的回复：[" + data.length + "] " + BytesToText.toHexString(data));
                    }
                    responseQueue.offer(data);
                }
            });

            try {
                serialPort.open();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // On failure the port and the driver opened above are closed, so a later init can
            // start again with initialized false.
            if (ret) {
                initialized = true;
            } else {
                serialPort.close();
                ProductManager.getInstance().getDriverSet().getLaserMeterDriver().close();
                ProductManager.getInstance().getDriverSet().getLaserMeterDriver().closeDevice();
                initialized = false;
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.info(logTag, "init:return:" + ret);
        }
        return ret;
    }

    public synchronized void uninit() {
        if (DebugLog.isEnabled()) {
            DebugLog.debug(logTag, "uninit");
        }

        // Calling uninit before init, or twice, does nothing.
        if (!initialized)
            return;

        responseQueue.clear();
        serialPort.close();
        ProductManager.getInstance().getDriverSet().getLaserMeterDriver().close();
        ProductManager.getInstance().getDriverSet().getLaserMeterDriver().closeDevice();
        initialized = false;
    }

    /**
     * A direct read comes first and succeeds without find or select if the reply is longer than 11
     * bytes and parses. Otherwise find, select and read run in order, and the first step that
     * fails chooses the error code.
     */
    public synchronized IDcard.IDCardResult readCard() {
        if (!initialized)
            return null;

        // 尝试直接读
        byte[] result = sendCommand(readInfoCmd);
        if (result != null && result.length > 11) {
            IDcard.IdentityCard data = parseCardInfo(result);
            if (data != null)
                return makeSuccessResult(data);
        }

        // 尝试找卡、选卡、读取
        result = sendCommand(findCardCmd);
        // The reply is compared as hex with spaces removed, so both its exact length and its fixed
        // ending must match.
        if (result == null || result.length != 15 || !BytesToText.toHexString(result).replaceAll(" ", "").endsWith("00009F0000000097"))
            return makeErrorResult(IDcard.Error.err_find_card_error);

        result = sendCommand(selectCardCmd);
        if (result == null || result.length != 19 || !BytesToText.toHexString(result).replaceAll(" ", "").endsWith("00009000000000000000009C"))
            return makeErrorResult(IDcard.Error.err_select_card_error);

        result = sendCommand(readInfoCmd);
        if (result == null || result.length <= 11)
            return makeErrorResult(IDcard.Error.err_read_card_error);

        IDcard.IdentityCard data = parseCardInfo(result);
        if (data != null)
            return makeSuccessResult(data);

        return makeErrorResult(IDcard.Error.err_idcard_parse);
    }

    /**
     * The text length is byte 10 times 256 plus byte 11, and the photo length comes from bytes 12
     * and 13. Text starts at offset 16 and the photo follows it; for example, a text length of 256
     * puts the photo at 272. Any exception, such as a length running past the array, yields null,
     * which readCard reports as err_idcard_parse.
     */
    private IDcard.IdentityCard parseCardInfo(byte[] cleanCardInfo) {
        try {
            // 分析返回数据
            int text_length = (cleanCardInfo[10] * 256 + cleanCardInfo[11]);
            int iHeadPos = 16;
            byte[] text_data = new byte[text_length];
            System.arraycopy(cleanCardInfo, iHeadPos, text_data, 0, text_length);
            // 解析ASC信息
            IDcard.IdentityCard identityCard = IdCardParser.parseCard(cleanCardInfo, iHeadPos);

            // 提取压缩比特位图信息
            int photo_length = (cleanCardInfo[12] * 256 + cleanCardInfo[13]);
            byte[] wrap_photo_data = new byte[photo_length];
            System.arraycopy(cleanCardInfo, iHeadPos + text_length, wrap_photo_data, 0, photo_length);

            // photoDecoder fills a fixed-size buffer from the wrapped photo bytes, then
            // BitmapFactory decodes it; if decoding fails, decodeByteArray gives null and headIcon
            // stays null.
            byte[] bmp = new byte[38862];
            photoDecoder.getXXX(wrap_photo_data, bmp);
            Bitmap bm = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
            identityCard.headIcon = bm;

            return identityCard;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static IDcard.IDCardResult makeErrorResult(IDcard.Error error) {
        return new IDcard.IDCardResult(error, null);
    }

    private static IDcard.IDCardResult makeSuccessResult(IDcard.IdentityCard cardInfo) {
        return new IDcard.IDCardResult(IDcard.Error.success, cardInfo);
    }

    /**
     * The reply is complete once it holds totalLen + 7 bytes. For example, totalLen 8 gives 15
     * bytes, the size readCard expects after find, and totalLen 12 gives the 19 bytes expected
     * after select. The result is null if the write fails, the header is short, the length is
     * negative or a later wait ends empty.
     */
    private byte[] sendCommand(byte[] cmd) {
        // Clearing first keeps chunks from an earlier command out of this reply.
        responseQueue.clear();
        try {
            serialPort.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] res_head = readResponse(true, 6);
        // the length is read from bytes 5 and 6, so at least 7 bytes are needed
        if (res_head == null || res_head.length < 7)
            return null;

        int totalLen = BytesToText.bytesToInt(new byte[]{res_head[6], res_head[5]});
        if (totalLen < 0)
            return null;

        int currentLen = res_head.length;
        BytesToText.ByteBuilder builder = BytesToText.newBuilder();
        builder.append(res_head);
        byte[] res;
        // Each extra readResponse returns after one chunk, or empty after its timeout, which ends
        // the exchange with null. Bytes beyond totalLen + 7 are kept.
        while (currentLen < totalLen + 7) {
            res = readResponse(false, 0);
            if (res == null || res.length == 0)
                return null;
            builder.append(res);
            currentLen += res.length;
        }

        byte[] resAll = builder.toBytes();
        return resAll;
    }

    /**
     * Waits up to timeByMs for one chunk and returns null on timeout.
     */
    private byte[] pollPiece(int timeByMs) throws InterruptedException {
        byte[] ret = responseQueue.poll(timeByMs, TimeUnit.MILLISECONDS);
        if (ret != null && DebugLog.isEnabled()) {
            DebugLog.info(logTag, "Idcard:getDataPiece:length=" + (ret != null ? ret.length : 0));
        }
        return ret;
    }

    /**
     * In first-piece mode it keeps gathering until the total exceeds firstPieceLeastLength, so 6
     * yields at least 7 bytes; otherwise it returns after one chunk. When the deadline passes it
     * returns whatever was gathered, and an interrupt returns null.
     */
    private byte[] readResponse(boolean isFirstPiece, int firstPieceLeastLength) {
        long dst = SystemClock.elapsedRealtime() + timeoutMs;
        long now = SystemClock.elapsedRealtime();
        BytesToText.ByteBuilder bb = BytesToText.newBuilder();
        byte[] bytes;
        int pieceSize = 0;
        while (now <= dst) {
            try {
                bytes = pollPiece(10);
                if (bytes == null)
                    continue;
                bb.append(bytes);
                if (!isFirstPiece)
                    break;
                pieceSize += bytes.length;
                if (pieceSize <= firstPieceLeastLength)
                    continue;
                else
                    break;
            } catch (InterruptedException e) {
                if (DebugLog.isEnabled())
                    e.printStackTrace();
                return null;
            } finally {
                // Refreshing now in finally makes the continue paths move toward the deadline;
                // without it, empty polls would loop forever.
                now = SystemClock.elapsedRealtime();
            }
        }
        return bb.toBytes();
    }
}
