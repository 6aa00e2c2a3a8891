/*
 * Drives the thermometer over a 115200-baud serial port. Incoming bytes are either parsed as ASCII
 * frames delimited by AA BB and 0x0D, or, while a firmware update runs, queued for the update
 * handshake. Each parsed frame is stored in a ten-entry history and, while a read is in progress,
 * converted to a float sample. The read methods clear the sample pool, set the measure mode and
 * the collecting flag, then spin for up to about three seconds while the receive path fills
 * samples. open must succeed before reads or records return values, and close releases the port
 * and the driver.
 */
package com.ralvivan.iot.thermometer.core;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvivan.iot.codec.UpdateCommand;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.HexUtils;
import com.ralvivan.iot.support.util.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThermometerSerialLink {

    private static ThermometerSerialLink instance;

    public static ThermometerSerialLink getInstance() {
        if (instance == null) {
            instance = new ThermometerSerialLink();
        }
        return instance;
    }


    private ThermometerSerialLink() {

    }

    /**
     * Created when the singleton is constructed, using the port name the thermometer driver
     * reports; open only attaches a listener and opens it.
     */
    private SerialPort serialPort = SerialPort.create(ProductManager.getInstance().getDriverSet().getThermometerDriver().getPortName(), 115200);
    private boolean opened;

    /**
     * Bytes received but not yet consumed as a frame; used by processFrame in normal mode and by
     * waitForFrame during an update.
     */
    private List<Byte> receiveBuffer = new ArrayList<>();
    /**
     * Raw receive chunks collected while updating is set; offer drops a chunk when all 1000 slots
     * are full, and fair ordering is requested for waiting threads.
     */
    private final ArrayBlockingQueue<byte[]> pendingFrames = new ArrayBlockingQueue<byte[]>(1000, true);

    /**
     * Newest-first history of raw frame texts, capped at ten by addRecord and guarded by its own
     * monitor.
     */
    private List<String> temperatureRecords = new ArrayList<>();

    private boolean collecting = false;// 温度收集中

    /**
     * Synchronized because processFrame adds to it while a read method, holding the instance
     * monitor, checks its size and takes the min, max or average.
     */
    private List<Float> samples = Collections.synchronizedList(new ArrayList<Float>()); // 数据池

    private boolean updating = false; // 升级标志位
    private static final int BLOCK_SIZE = 2048; // 升级包大小

    /**
     * fastMode is decided once from the gap between the first two parsed frames; modeDetected
     * blocks any later change, and close resets neither.
     */
    private boolean fastMode = false;// 各模式检测
    private boolean modeDetected = false;
    private long modeStartTime = 0l;

    /**
     * Selects which comma-separated field processFrame turns into a sample: 0 takes the first
     * field, 1 takes the third.
     */
    private int measureMode = 0; // 0.温度体温值  1.温度原始值

    private static final byte FRAME_HEAD_1 = (byte) 0xaa;
    private static final byte FRAME_HEAD_2 = (byte) 0xbb;
    private static final byte FRAME_TAIL = 0x0D;


    public synchronized boolean open() {
        // The history is cleared on every call, even when the port is already open.
        temperatureRecords.clear();
        if (opened) {
            return true;
        }
        // Opening is refused when the driver's fetchCapabilities list is non-empty; nothing is
        // opened in that case.
        if (ProductManager.getInstance().getDriverSet().getThermometerDriver().fetchCapabilities().size() != 0) {
            return false;
        }
        try {
            ProductManager.getInstance().getDriverSet().getThermometerDriver().open();
            serialPort.setOnDataReceivedListener(new SerialPort.OnDataReceivedListener() {
                @Override
                public void onDataReceived(byte[] bs) {
                    if (bs == null) {
                        return;
                    }
                    if (bs == null || bs.length == 0) {
                        return;
                    }
                    // A chunk holding a single zero byte is dropped; zero bytes inside longer
                    // chunks are kept.
                    if (bs.length == 1 && bs[0] == 0) {
                        return;
                    }
                    // During an update whole chunks go to pendingFrames for waitForFrame;
                    // otherwise each byte is appended and processFrame runs after every byte, so a
                    // frame is parsed as soon as its tail byte arrives.
                    if (updating) {
                        pendingFrames.offer(bs); // 升级
                    } else {
                        for (byte b : bs) {
                            receiveBuffer.add(b); // 读取
                            processFrame();
                        }
                    }

                }
            });
            serialPort.open(); // 打开串口
            opened = true;
        } catch (IOException e) {
            e.printStackTrace();
            opened = false;
            // On failure the driver opened above is closed again so it is not left open.
            ProductManager.getInstance().getDriverSet().getThermometerDriver().close();
            ProductManager.getInstance().getDriverSet().getThermometerDriver().closeDevice();
        }
        return opened;
    }


    public synchronized void close() {
        temperatureRecords.clear();
        if (!opened) {
            return;
        }
        serialPort.close();// 关闭串口
        // Leftover partial frame bytes are dropped so they cannot prefix data received after the
        // next open.
        receiveBuffer.clear();
        ProductManager.getInstance().getDriverSet().getThermometerDriver().close();
        ProductManager.getInstance().getDriverSet().getThermometerDriver().closeDevice();
        opened = false;
    }


    public synchronized Float readRawTemperature() {
        if (!opened) {
            return null;
        }
        try {
            // Samples from earlier reads are cleared; collecting makes processFrame add new ones,
            // and the finally block stops that even when an exception is thrown.
            samples.clear();
            measureMode = 1;// 原始
            collecting = true;
            Float temperature = readAveragedTemperature();
            Log.d("mine", " Show Original TemperatureValue->" + temperature);
            return temperature;
        } finally {
            collecting = false;
        }
    }

    /**
     * 读取温度值，根据检测到模式，判断慢速或者快速模式
     * 去掉最大最小值，获取平均值。
     */
    public synchronized Float readTemperature() {
        if (!opened) {
            return null;
        }
        try {
            samples.clear();
            measureMode = 0;
            collecting = true;
            Float temperature = null;
            // With fastMode set this waits for up to ten samples and trims them; otherwise it
            // takes the larger of up to two samples.
            if (fastMode) {
                temperature = readAveragedTemperature();
            } else {
                temperature = readFastTemperature();
            }
            Log.d("mine", "isFastMode->" + fastMode + " Show Temperature->" + temperature);
            return temperature;
        } finally {
            collecting = false;
        }
    }

    /**
     * 去掉大小值，平均计算
     */
    private Float readAveragedTemperature() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        // Spins without sleeping until ten samples exist or more than 3000 ms pass; whatever
        // arrived by then is used.
        while (samples.size() < 10) {
            // 超时3s
            if (endTime - startTime > 3000) {
                break;
            }
            endTime = System.currentTimeMillis();
        }
        if (samples.size() == 0) {
            return null;
        }
        // A copy is taken, so the removals below leave samples untouched.
        List<Float> list = new ArrayList<>(samples);
        // With one to four samples no trimming is possible, so the highest is returned.
        if (list.size() < 5) {
            // 数据太少取最大值
            return Collections.max(list);
        }
        // The two lowest and two highest values are removed one at a time, so duplicates count
        // separately; e.g. 36.1, 36.2, 36.3, 36.4, 36.5, 36.6 leaves 36.3 and 36.4, averaging
        // 36.35, which truncates to 36.3. At least one value remains because the list holds five
        // or more.
        Float little = Collections.min(list);
        list.remove(little);
        little = Collections.min(list);
        list.remove(little);

        Float big = Collections.max(list);
        list.remove(big);
        big = Collections.max(list);
        list.remove(big);

        Float average = average(list);
        return average;
    }

    /**
     * 最多等待两个采样，取最大值
     */
    private Float readFastTemperature() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        // Same spin as above but it stops at two samples, so this path answers as soon as two
        // frames arrive.
        while (samples.size() < 2) {
            if (endTime - startTime > 3000) {
                break;
            }
            endTime = System.currentTimeMillis();
        }
        if (samples.size() == 0) {
            return null;
        }
        // Locks the list because Collections.max iterates it while processFrame may still be
        // adding samples.
        synchronized (samples) {
            return Collections.max(samples);
        }
    }

    /**
     * At ta = 25 the band is 32.66 to 34.84; a tf inside it maps linearly onto 36.3 to 36.8, above
     * it the result grows from 36.8 and below it falls from 36.3, with slopes that depend on ta.
     * The result is rounded half-up to one decimal.
     */
    private float convertToBodyTemperature(float tf, float ta) {
        double tflow = 0;
        double tfhigh = 0;

        if (ta <= 25) {
            tflow = 32.66 + 0.186 * (ta - 25);
            tfhigh = 34.84 + 0.148 * (ta - 25);
        } else {
            tflow = 32.66 + 0.086 * (ta - 25);
            tfhigh = 34.84 + 0.100 * (ta - 25);
        }
        double tBody = 0;
        if (tf >= tflow && tf <= tfhigh) {
            tBody = 36.3 + 0.5 / (tfhigh - tflow) * (tf - tflow);
        } else if (tf > tfhigh) {
            tBody = 36.8 + (0.829321 + 0.002364 * ta) * (tf - tfhigh);
        } else if (tf < tflow) {
            tBody = 36.3 + (0.551658 + 0.021525 * ta) * (tf - tflow);
        }

        return new BigDecimal(tBody).setScale(1, RoundingMode.HALF_UP).floatValue();
    }

    private float maxOf(List<Float> collectedDataList) {
        Float max = Collections.max(collectedDataList);
        return max;
    }

    /**
     * Sums in double, then truncates the mean to one decimal through its Float.toString form, so
     * 36.35 becomes 36.3, never 36.4; the only caller passes a non-empty list.
     */
    private float average(List<Float> list) {
        double total = 0;
        for (float temperature : list) {
            total += temperature;
        }
        float pingjunValue = (float) (total / list.size());
        return new BigDecimal(Float.toString(pingjunValue)).setScale(1, RoundingMode.DOWN).floatValue();
    }

    /**
     * 校准
     *
     * @param value 校准温度
     */
    public synchronized boolean calibrate(float value) {
        if (serialPort != null) {
            try {
                // The frame is AA BB, the ASCII text of the value, then 0x0D; 36.5f gives "36.5"
                // and the 7-byte frame AA BB 33 36 2E 35 0D.
                byte[] tempValueBytes = String.valueOf(value).getBytes();
                byte[] frame = new byte[tempValueBytes.length + 2 + 1];
                frame[0] = FRAME_HEAD_1;
                frame[1] = FRAME_HEAD_2;

                for (int i = 0; i < tempValueBytes.length; i++) {
                    frame[2 + i] = tempValueBytes[i];
                }
                frame[frame.length - 1] = FRAME_TAIL;

                Log.d("mine", "JiaoZhun send->" + HexUtils.toHexString(frame));
                serialPort.write(frame);
                // Returns true once the write completes and a 100 ms pause passes; no reply is
                // read.
                SystemClock.sleep(100);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public synchronized List<String> getTemperatureRecords() {
        if (!opened) {
            return null;
        }
        synchronized (temperatureRecords) {
            // Returns a copy taken under the list's lock, newest record first, so callers cannot
            // disturb addRecord.
            return new ArrayList<>(temperatureRecords);
        }
    }

    public synchronized boolean updateFirmware(String filePath) {
        FileInputStream fileInputStream = null;
        try {
            if (TextUtils.isEmpty(filePath))
                return false;
            File file = new File(filePath);
            if (!file.exists())
                return false;

            final long fileSize = file.length();

            // From here the receive listener queues chunks instead of parsing them; the pause and
            // the two clears drop anything that arrived before the switch.
            updating = true;
            SystemClock.sleep(200);
            pendingFrames.clear();
            receiveBuffer.clear();

            byte[] send_data = UpdateCommand.updateBegin.build();
            Log.d("mine", "update 开始 send cmd->" + HexUtils.toHexString(send_data));
            serialPort.write(send_data);
            byte[] receive_data = waitForFrame(5000);
            // Every reply must be a 14-byte frame whose byte 9 is a status code: 0x10 after each
            // begin, 0x01 after each block and 0x20 after end. Begin is sent and acknowledged
            // twice before any data goes out.
            if (!(receive_data != null && receive_data.length == 14 && (receive_data[9] & 0xFF) == 0x10)) {
                return false;
            }
            SystemClock.sleep(200);
            send_data = UpdateCommand.updateBegin.build();
            Log.d("mine", "update 开始 send cmd->" + HexUtils.toHexString(send_data));
            serialPort.write(send_data);
            receive_data = waitForFrame(5000);
            if (!(receive_data != null && receive_data.length == 14 && (receive_data[9] & 0xFF) == 0x10)) {
                return false;
            }
            Log.d("mine", "开始成功");

            // 创建文件读取流
            fileInputStream = new FileInputStream(file);

            // 读取次数
            int blockCount = (int) (fileSize / BLOCK_SIZE + ((fileSize % BLOCK_SIZE == 0) ? 0 : 1));
            Log.d("mine", "blockCount->" + blockCount);

            // 发送数据
            for (int i = 0; i < blockCount; i++) {
                // Blocks are counted by ceiling division: a 5000-byte file gives 2 + 1 = 3 blocks
                // of 2048, 2048 and 904 bytes, and each block is trimmed to the bytes actually
                // read before it is wrapped.
                byte[] tmp = new byte[BLOCK_SIZE];
                int len = fileInputStream.read(tmp);

                byte[] filePieceDataBytes = Arrays.copyOfRange(tmp, 0, len);
                send_data = UpdateCommand.updateTrans.buildWithPayload(filePieceDataBytes);
                Log.d("mine", "update 文件 send cmd->" + HexUtils.toHexString(send_data));
                serialPort.write(send_data);
                receive_data = waitForFrame(5000);
                // A block that is not acknowledged within 5 s aborts the whole update.
                if (!(receive_data != null && receive_data.length == 14 && (receive_data[9] & 0xFF) == 0x01)) {
                    return false;
                }
            }

            fileInputStream.close();

            send_data = UpdateCommand.updateEnd.build();
            Log.d("mine", "update 结束 send cmd->" + HexUtils.toHexString(send_data));
            serialPort.write(send_data);
            receive_data = waitForFrame(2000);
            if (receive_data != null && receive_data.length == 14 && (receive_data[9] & 0xFF) == 0x20)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cleared on every exit path, so the listener returns to frame parsing even after a
            // failure or an exception.
            updating = false;
        }
    }

    /**
     * Runs after each received byte and parses at most one frame; it takes no lock, so it can add
     * samples while a read method holds the instance monitor and waits.
     */
    private void processFrame() {
        try {
            if (receiveBuffer.isEmpty()) {
                return;
            }
            int i = 0;
            for (; i < receiveBuffer.size(); ) {
                if (receiveBuffer.size() < 2) {
                    break;
                }
                // Leading bytes are discarded until the buffer starts with AA BB; a single
                // leftover byte stays until more data arrives.
                if (receiveBuffer.get(0) != null && receiveBuffer.get(0) == FRAME_HEAD_1 &&
                        receiveBuffer.get(1) != null && receiveBuffer.get(1) == FRAME_HEAD_2
                ) {
                    break;
                }
                receiveBuffer.remove(0);
                continue;
            }
            int endPos = -1;
            for (int i1 = 0; i1 < receiveBuffer.size(); i1++) {
                byte b = receiveBuffer.get(i1);
                // The first 0x0D ends the frame; without one, the bytes are kept and parsing
                // resumes on the next byte.
                if (b == FRAME_TAIL) {
                    endPos = i1;
                    break;
                }
            }
            // 尾部
            if (endPos == -1) {
                return;
            }
            // 去首尾，不包含FRAME_HEAD_1,FRAME_HEAD_2
            int frameLen = (endPos + 1);
            byte[] frame = new byte[frameLen];
            for (int i1 = 0; i1 < frameLen; i1++) {
                frame[i1] = receiveBuffer.get(0);
                receiveBuffer.remove(0);
            }

            // The payload is the text between the two head bytes and the tail; e.g. AA BB, then
            // "36.5,…", then 0D yields value "36.5,…".
            String value = new String(Arrays.copyOfRange(frame, 2, frame.length - 1)).trim();

            // 将数据存入记录
            addRecord(value);

            String[] valueSplite = value.split(",");
            if (valueSplite == null && valueSplite.length <= 0) {
                return;
            }

            // 根据第一次读取温度，设置快速检测还是普通检测标志
            long endReadModeTime = SystemClock.elapsedRealtime();
            // The gap between the first and second parsed frames sets fastMode once; under 100 ms
            // counts as fast. This uses elapsed wall time.
            if (modeStartTime != 0 && !modeDetected) {
                if (endReadModeTime - modeStartTime < 100) {
                    fastMode = true;
                } else {
                    fastMode = false;
                }
                modeDetected = true;
            }

            // Only the first parsed frame sets the start time; the next frame is compared against
            // it above.
            if (modeStartTime == 0) {
                modeStartTime = SystemClock.elapsedRealtime();
            }
            float tf = 0f;
            if (measureMode == 0) {
                // Mode 0 takes field one and mode 1 takes field three, each truncated to one
                // decimal, so "36.58" becomes 36.5. A bad number or missing field throws, is
                // caught below, and no sample is added, although the record was already stored.
                tf = new BigDecimal(valueSplite[0].trim()).setScale(1, RoundingMode.DOWN).floatValue();
            } else if (measureMode == 1) {
                tf = new BigDecimal(valueSplite[2].trim()).setScale(1, RoundingMode.DOWN).floatValue();
            }

            if (collecting) {
                samples.add(tf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to timeByMs for one queued chunk; null means none arrived or the wait was
     * interrupted.
     */
    private byte[] pollResponse(int timeByMs) {
        byte[] ret = null;
        try {
            ret = pendingFrames.poll(timeByMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private byte[] waitForFrame(long timeout) { // 为了升级用的
        // Polls in 10 ms steps until the deadline, keeping partial data in receiveBuffer across
        // polls; now is refreshed in finally, so each continue still moves toward the deadline.
        long dst = SystemClock.elapsedRealtime() + timeout;
        long now = SystemClock.elapsedRealtime();
        while (now <= dst) {
            try {
                byte[] tmpBytes = null;
                tmpBytes = pollResponse(10);

                if (tmpBytes != null) {
                    for (byte b : tmpBytes) {
                        receiveBuffer.add(b);
                    }
                }
                if (receiveBuffer.isEmpty()) {
                    continue;
                }
                int i = 0;
                for (; i < receiveBuffer.size(); ) {
                    // Bytes before the 0xDD start byte are discarded.
                    if (receiveBuffer.get(0) != null && receiveBuffer.get(0).byteValue() == (byte) 0xDD) {
                        break;
                    }
                    receiveBuffer.remove(0);
                }
                // Twelve bytes must be buffered before the length in bytes 5 and 6 is read; that
                // length counts the whole frame, which is then removed from the buffer and
                // returned.
                if (receiveBuffer.size() < 12) {
                    continue;
                }
                int dataLen = HexUtils.bytesToInt(new byte[]{receiveBuffer.get(5), receiveBuffer.get(6)});
                if (receiveBuffer.size() < dataLen) {
                    continue;
                }
                byte[] frame = new byte[dataLen];
                for (int i1 = 0; i1 < frame.length; i1++) {
                    frame[i1] = receiveBuffer.get(0);
                    receiveBuffer.remove(0);
                }

                if (DebugLog.isEnabled()) {
                    DebugLog.log("mine", new Object[]{("升级" + " 响应数据->" + HexUtils.toHexString(frame))});
                }
                return frame;

            } finally {
                now = SystemClock.elapsedRealtime();
            }
        }
        return null;
    }

    private void addRecord(String value) {
        synchronized (temperatureRecords) {
            // Keeps at most ten records with the newest at index 0: at ten entries the oldest,
            // index 9, is dropped before the insert.
            if (temperatureRecords.size() == 10) {
                temperatureRecords.remove(9);
            }
            temperatureRecords.add(0, value);
        }
    }

}
