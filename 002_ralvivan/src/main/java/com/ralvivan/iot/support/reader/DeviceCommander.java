/*
 * Drives a card-reader module as one shared instance, over either an I2C bridge or a serial port
 * chosen at construction. Each card or SAM command builds a CommandFrame, and sendAndWait writes
 * its bytes and then blocks on a bounded queue. The receive listener installed by init parses
 * incoming bytes into ResponseFrames and feeds that queue, and the command then parses its typed
 * result from the frame. During a firmware update the updating flag sends incoming bytes into a
 * raw reply buffer instead; the XMODEM sender is handed this commander, and writeUpdateData and
 * readUpdateReply give raw access to the link. init must succeed before any command, and every
 * command checks that the transport is open.
 */
package com.ralvivan.iot.support.reader;

import android.os.Environment;
import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Preconditions;
import com.ralvivan.iot.support.util.SerialTransport;
import com.ralvivan.iot.support.reader.frame.CommandFrame;
import com.ralvivan.iot.support.reader.frame.ResponseFrame;
import com.ralvivan.iot.support.xmodem.XmodemSender;
import com.ralvivan.support.openapi.StHfB;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceCommander {

    /**
     * These two sysfs paths are used only when the product compares equal to STM8S_MODEL and
     * STM8S_PATH exists on the device.
     */
    public static String STM8S_PATH = "/sys/bus/i2c/devices/1-0030/STM8S";
    public static String stm8sWritePath = "/sys/bus/i2c/devices/1-0030/STM8S_W";
    /** No product of ProductManager is the STM8S model, so the I2C bridge is not chosen. */
    private static final ProductManager.ProductModel STM8S_MODEL = null;

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still share
     * one instance.
     */
    private static DeviceCommander instance;

    private static String logTag = "IoCommander";
    /**
     * The number of attempts updateFirmware makes before it gives up and throws.
     */
    private final static int retryLimit = 3;

    /**
     * Opened by init and closed by uninit. isInited reports only its open state, so every
     * command's precondition depends on it.
     */
    SerialTransport transport = null;

    /**
     * Collects received bytes across callbacks and is passed to ResponseFrame.processMessages.
     * sendAndWait clears it before each send, which drops any bytes left over from an earlier
     * exchange.
     */
    private final ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    /**
     * Filled by processMessages and drained front-first by the receive listener, so frames are
     * forwarded in the order they were parsed.
     */
    private final ArrayList<ResponseFrame> pendingResponses = new ArrayList<ResponseFrame>();

    String frameLogFilePath = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/examplecorp/log.txt";
    /**
     * Set by enableFrameLog; while it is null, sendAndWait logs nothing to file.
     */
    private FrameListener frameLogger = null;
    /**
     * While true, received bytes skip frame parsing and go to updateReply. updateFirmware sets it
     * for the whole retry loop.
     */
    private boolean updating = false;
    /**
     * Created lazily by the listener and consumed from the front by readUpdateReply; both touch it
     * only while holding the instance lock.
     */
    private ByteUtils.ByteBuffer updateReply = null;

    public static synchronized DeviceCommander getInstance() {
        if (instance == null) {
            instance = new DeviceCommander();
        }

        return instance;
    }

    private DeviceCommander() {

        // The product decides the transport. With no I2C match, the port comes from the
        // laser-ranging driver in the product's driver set.
        ProductManager.ProductModel product = ProductManager.getInstance().getProduct();

        if (product == STM8S_MODEL && new File(STM8S_PATH).exists()) {
            this.transport = SerialTransport.createI2c(STM8S_PATH, stm8sWritePath);
        } else {
            this.transport = SerialTransport.create(ProductManager.getInstance().getDriverSet().getLaserRangingDriver().getPort());
        }
    }

    /**
     * 初始化，负责启动串口通讯，并监听串口数据，执行必要的协议解析
     *
     * @return 是否成功打开串口，<b>只有为真时，才能使用</b>
     */
    public synchronized boolean init() {
        Preconditions.checkState(!isInited(), "already inited,no init needed any more"); // 现在这个方法被调用时，应该是处于未初始化的状态下，否则就抛异常。

        // The listener is installed before open, so no bytes that arrive after open can miss it.
        transport.setOnDataReceivedListener(new SerialTransport.OnDataReceivedListener() {

            @Override
            public void onDataReceived(byte[] message) {

                IoLog.debug(logTag, "新收到数据：" + ByteUtils.toHexDump(message));

                // 是否是来自更新固件的数据
                if (updating) { // 来自更新固件
                    // The lock pairs with readUpdateReply, which swaps updateReply for a new
                    // buffer. clone keeps the stored bytes apart from the caller's array.
                    synchronized (DeviceCommander.this) {
                        IoLog.debug(logTag, "updateReceivedData-->" + (updateReply == null ? "空" : "不为空"));
                        if (updateReply == null)
                            updateReply = ByteUtils.newByteBuffer();

                        updateReply.append(message.clone());
                    }
                    IoLog.debug(logTag, "新收到数据-->保存至内存中");
                } else {
                    // Bytes are appended one by one so that a frame split across several callbacks
                    // can still reach the parser as one run.
                    for (int i = 0; i < message.length; i++) {
                        byte msg = message[i];
                        receiveBuffer.add(msg);
                    }

                    // Complete frames found in receiveBuffer are added to pendingResponses for the
                    // loop below.
                    ResponseFrame.processMessages(receiveBuffer, pendingResponses);

                    while (!pendingResponses.isEmpty()) {

                        ResponseFrame next = pendingResponses.remove(0);
                        IoLog.debug(logTag, "开始回传ResponseFrame:" + next.toString());
                        // Each frame lands in responseQueue, where a sendAndWait blocked in poll
                        // picks it up.
                        enqueueResponse(next);
                    }
                }
            }
        });

        try {
            // If open fails, isInited stays false, so init may be called again.
            transport.open();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * SAM初始化
     *
     * @param cardSlot 卡座选择
     * @param baudRate 波特率
     * @param overtime 超时时间，毫秒为单位
     * @throws TimeoutException
     */
    public StHfB.SamInitResult samInit(int cardSlot, int baudRate, int overtime) throws TimeoutException {
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // cardSlot is narrowed to a byte, so values above 127 wrap to negative bytes.
        CommandFrame samInitFrame = CommandFrame.samInitFrame(
                (byte) cardSlot, baudRate, overtime);
        // The host waits overtime plus 1000 ms; for example an overtime of 3000 gives a 4000 ms
        // wait, leaving time beyond the device-side limit for the reply.
        ResponseFrame response = sendAndWait(samInitFrame.toBytes(), overtime + 1000);
        StHfB.SamInitResult ret = response.parseSamInitResult();
        return ret;
    }


    /**
     * SAM通信
     *
     * @param cardSlot 卡座选择
     * @param apdu     APDU命令
     * @param overtime 超时时间，以毫秒为单位。
     * @throws TimeoutException
     */
    public StHfB.SamCommunicationResult samCommunicate(int cardSlot, byte[] apdu, int overtime) throws TimeoutException {
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.samCommunicationFrame(
                (byte) cardSlot, apdu, overtime);
        // The same overtime-plus-one-second wait as samInit; the APDU bytes are placed into the
        // frame by samCommunicationFrame.
        ResponseFrame response = sendAndWait(frame.toBytes(), overtime + 1000);
        StHfB.SamCommunicationResult ret = response.parseSamCommunicationResult();
        return ret;
    }


    /**
     * 关闭串口，停止串口通讯
     */
    public synchronized void uninit() {
        IoLog.debug(logTag, "uninit");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // After close, isInited is false, so init may run again and install a new listener.
        transport.close();
    }

    /**
     * 射频初始化
     *
     * @param type               类型
     * @param authenticationMode 认证模式
     * @param overtime           超时时间，毫秒为单位
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyInitResult radioFrequencyInit(int type, int authenticationMode, int overtime) throws TimeoutException {
        IoLog.debug(logTag, "射频初始化");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame initFrame = CommandFrame.radioFrequencyInitFrame(type, authenticationMode, overtime);
        // The type and authentication mode are passed to the frame builder as ints, not narrowed.
        ResponseFrame response = sendAndWait(initFrame.toBytes(), overtime + 1000);
        StHfB.RadioFrequencyInitResult ret = response.parseInitResult();
        return ret;
    }

    /**
     * 射频功率模式及开关
     *
     * @param radioFrequencyOutput 射频输出
     * @param lowPower             低功耗模式
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyPowerModeResult setRadioFrequencyPowerMode(int radioFrequencyOutput, int lowPower) throws TimeoutException {
        IoLog.debug(logTag, "高频开关");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // Both flags are narrowed to bytes for the frame.
        CommandFrame frame = CommandFrame.radioFrequencySwitchFrame((byte) radioFrequencyOutput,
                (byte) lowPower);
        // No device-side timeout is passed here, so the host wait is a fixed 5000 ms.
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyPowerModeResult ret = response.parsePowerModeResult();
        return ret;
    }

    /**
     * 寻卡
     *
     * @param time    寻卡时间
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyFindCardResult findCard(int time) throws TimeoutException {
        IoLog.debug(logTag, "寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.findCardFrame(time);
        // The wait stays at 5000 ms whatever value of time is passed.
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyFindCardResult ret = response.parseFindCardResult();
        return ret;
    }

    /**
     * 15693卡寻卡接口
     *
     * @param buffer 命令数据
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyIso15693TransceiveResult iso15693Transceive(byte[] buffer) throws TimeoutException {
        IoLog.debug(logTag, "15693卡寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.iso15693Frame(buffer);
        // The fixed 5000 ms wait applies however long the command buffer is.
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyIso15693TransceiveResult ret = response.parseIso15693TransceiveResult();
        return ret;
    }

    /**
     * B卡寻卡接口
     *
     * @param buffer 命令数据
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyIso14443bTransceiveResult iso14443bTransceive(byte[] buffer) throws TimeoutException {
        IoLog.debug(logTag, "B卡寻卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.iso14443bFrame(buffer);
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyIso14443bTransceiveResult ret = response.parseIso14443bTransceiveResult();
        return ret;
    }

    /**
     * CPU卡接口
     *
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyCpuResult cpuCardRequest() throws TimeoutException {
        IoLog.debug(logTag, "CPU接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // The frame builder takes no arguments.
        CommandFrame frame = CommandFrame.cpuFrame();
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyCpuResult ret = response.parseCpuResult();
        return ret;
    }


    /**
     * 高频硬件版本接口
     *
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyHardwareVersionResult getHardwareVersion(int infoId) throws TimeoutException {
        IoLog.debug(logTag, "硬件版本接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // infoId is narrowed to a byte before it is framed.
        CommandFrame frame = CommandFrame.hardwareVersionFrame((byte) infoId);
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyHardwareVersionResult ret = response.parseHardwareVersionResult();
        return ret;
    }

    /**
     * 串口是否已初始化
     *
     * @return 是否可以使用CardReader的各种方法，寻卡，读写等。
     * @see #init()
     */
    public boolean isInited() {
        // The only test of readiness is whether the transport is open.
        return transport.isOpen();
    }

    /**
     * M1卡认证
     *
     * @param blockNum 要认证的块号
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyM1AuthenticationResult m1Authenticate(byte[] key, int keyType, int blockNum) throws TimeoutException {
        IoLog.debug(logTag, "M1认证接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // key goes in as given, while keyType and blockNum are narrowed to bytes.
        CommandFrame frame = CommandFrame.m1AuthenticationFrame(key, (byte) keyType,
                (byte) blockNum);
        ResponseFrame response = sendAndWait(frame.toBytes(), 5000);
        StHfB.RadioFrequencyM1AuthenticationResult ret = response.parseM1AuthenticationResult();
        return ret;
    }

    /**
     * M1卡读卡
     *
     * @param blockNum 要读取的块号
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyReadResult read(int blockNum, int overtime) throws TimeoutException {
        IoLog.debug(logTag, "高频读卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.readFrame((byte) blockNum, overtime);
        // The wait scales with overtime; for example 500 gives a 1500 ms wait.
        ResponseFrame response = sendAndWait(frame.toBytes(), overtime + 1000);
        StHfB.RadioFrequencyReadResult ret = response.parseReadResult();
        return ret;
    }

    /**
     * M1卡写卡
     *
     * @param blockNum  要写入的块号
     * @param blockData 要写入的数据
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyWriteResult write(int blockNum, byte[] blockData, int overtime) throws TimeoutException {
        IoLog.debug(logTag, "高频写卡接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.writeFrame((byte) blockNum, blockData, overtime);
        // Same wait rule as read: overtime plus 1000 ms.
        ResponseFrame response = sendAndWait(frame.toBytes(), overtime + 1000);
        StHfB.RadioFrequencyWriteResult ret = response.parseWriteResult();
        return ret;
    }

    /**
     * M1卡其他操作
     *
     * @param operateId   操作指令
     * @param blockNum  要运算的块号
     * @param blockData 运算依赖的数据
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyOperateResult operate(int operateId, int blockNum, byte[] blockData, int overtime) throws TimeoutException {
        IoLog.debug(logTag, "高频其他操作接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // operateId stays an int and blockNum is narrowed to a byte; blockData goes in as given.
        CommandFrame frame = CommandFrame.operateFrame(operateId, (byte) blockNum,
                blockData, overtime);
        ResponseFrame response = sendAndWait(frame.toBytes(), overtime + 1000);
        StHfB.RadioFrequencyOperateResult ret = response.parseOperateResult();
        return ret;
    }

    /**
     * CPU卡通信
     *
     * @param apduVagin APDU指令
     * @throws TimeoutException
     */
    public StHfB.RadioFrequencyCpuCommunicationResult cpuCommunicate(byte[] apduVagin, int overtime) throws TimeoutException {
        IoLog.debug(logTag, "CPU卡通信接口");
        Preconditions.checkState(isInited(), "not init,please init before this.");
        CommandFrame frame = CommandFrame.cpuCommunicationFrame(apduVagin, overtime);
        // The APDU is framed by cpuCommunicationFrame and gets the same overtime-plus-1000 ms
        // wait.
        ResponseFrame response = sendAndWait(frame.toBytes(), overtime + 1000);
        StHfB.RadioFrequencyCpuCommunicationResult ret = response.parseCpuCommunicationResult();
        return ret;
    }

    /**
     * 发送原始命令，不等待返回
     */
    public void sendRaw(byte[] cmdData) {
        Preconditions.checkState(isInited(), "not init,please init before this.");
        // The raw bytes are wrapped into a frame and written once, without clearing the buffers,
        // without the frame logger and without waiting for any reply.
        CommandFrame frame = CommandFrame.hardwareVersionRawFrame(cmdData);
        IoLog.debug(logTag, "发送命令:" + ByteUtils.toHexString(frame.toBytes()));
        try {
            transport.write(frame.toBytes());
        } catch (IOException e) {
            // A write failure is only printed, so the caller cannot tell whether the bytes went
            // out.
            e.printStackTrace();
        }
    }

    /**
     * 发送重启命令
     */
    public void reboot() {
        IoLog.debug(logTag, "CPU卡重启");
        byte[] cmdData = new byte[]{2, 0x5A, 0x5A};
        // Goes through sendRaw, so it needs init and returns without a reply.
        sendRaw(cmdData);
    }

    /**
     * 发送重启并进入Boot的命令
     */
    public void rebootToBoot() {
        IoLog.debug(logTag, "CPU卡重启并进入Boot");
        byte[] cmdData = new byte[]{2, (byte) 0xA5, (byte) 0xA5};
        // Also fire-and-forget through sendRaw; nothing here waits for the device to finish
        // restarting.
        sendRaw(cmdData);
    }

    /**
     * 固件升级
     *
     * @param fileToUpdate 升级文件
     * @throws java.io.IOException
     */
    public void updateFirmware(File fileToUpdate) throws IOException {
        IoLog.debug(logTag, "更新固件");
        // The boot command is sent first. updating is set right after, so the bytes that follow
        // are collected raw rather than parsed as frames.
        rebootToBoot();

        updating = true;
        int retry = 0;
        XmodemSender yModem = new XmodemSender(this);

        // Trace with retryLimit 3: attempts run with retry 0, 1 and 2. Each failure increments
        // retry and calls uninit. If all three fail, retry reaches 3 and the loop ends. A success
        // breaks out while retry is still below 3.
        while (retry < retryLimit) {

            if (retry > 0) {
                // From the second attempt on, init is called again to pair with the uninit that
                // follows each failed attempt.
                StHfB.getInstance().init();
            }

            try {
                yModem.sendFiles(fileToUpdate);
                break;
            } catch (IOException e) {
            }
            retry++;
            StHfB.getInstance().uninit();
        }
        // Cleared before the error check, so later data is parsed as frames again even when the
        // update failed.
        updating = false;

        if (retry == retryLimit) {
            throw new IOException("update error");
        }
    }

    /**
     * 帧日志记录
     *
     * @param filePath 日志文件路径
     */
    public void enableFrameLog(final String filePath) {
        // Each call replaces the previous logger; every line goes to filePath.
        frameLogger = new FrameListener() {

            @Override
            public void onSend(byte[] sendBytes) {
                appendLine(filePath, "send->" + ByteUtils.toHexString(sendBytes));
            }

            @Override
            public void onReceive(byte[] receiveBytes) {
                appendLine(filePath, "receive->" + ByteUtils.toHexString(receiveBytes));
            }

            // Opens the file, appends one CRLF-terminated line and closes it for each message.
            // IOExceptions are printed and swallowed, so logging never interrupts a command.
            void appendLine(String path, String message) {
                try {
                    File file = new File(path);

                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileWriter frame = new FileWriter(file, true);
                    frame.write(message + "\r\n");
                    frame.flush();
                    frame.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public FrameListener getFrameListener() {
        return frameLogger;
    }

    /**
     * Holds at most 20 frames. sendAndWait clears it before every send, so only frames that arrive
     * after the write can answer that command.
     */
    private final ArrayBlockingQueue<ResponseFrame> responseQueue = new ArrayBlockingQueue<ResponseFrame>(20);

    public void writeUpdateData(byte[] data) throws IOException {
        IoLog.debug(logTag, "更新固件 写数据：" + ByteUtils.toHexDump(data));

        // Bytes go straight to the transport with no framing and no frame logger.
        transport.write(data);
    }

    /**
     * This returns the first byte buffered and keeps the later bytes for the next reads. It
     * returns -1 when nothing has arrived. A negative byte value, such as 0x80, is also returned as
     * a negative int.
     */
    public synchronized int readUpdateReply() throws IOException {
        if (updateReply != null) {

            // Example: with buffered bytes {A, B, C}, A is returned and the buffer is rebuilt
            // holding {B, C} from subBytes(…, 1, 3).
            byte[] theReplyBytes = updateReply.toByteArray();

            if (theReplyBytes != null && theReplyBytes.length > 0) {

                byte theReplyByte = updateReply.toByteArray()[0];
                IoLog.debug(logTag, "更新固件 回复数据：" + ByteUtils.toHexDump(new byte[]{theReplyByte}));
                // The whole remainder is copied into a new buffer on every read, so each call
                // costs time in proportion to what is still buffered.
                updateReply = ByteUtils.newByteBuffer();
                updateReply.append(ByteUtils.subBytes(theReplyBytes, 1, theReplyBytes.length));
                return theReplyByte;
            } else {
                // An empty buffer falls through and returns -1, the same as a buffer that was
                // never created.
                IoLog.debug(logTag, "更新固件 回复数据：空");
            }
        }
        return -1;
    }

    /**
     * 发送消息，并等待返回结果。
     */
    public synchronized ResponseFrame sendAndWait(byte[] sendData, int waitTimeoutMs) throws TimeoutException {

        try {
            // The logger is read from the shared instance, which is this object, since the
            // constructor is private.
            if (getInstance().getFrameListener() != null)
                getInstance().getFrameListener().onSend(sendData);
            IoLog.debug(logTag, "发送命令:" + ByteUtils.toHexString(sendData));

            // Both the byte buffer and the response queue are cleared before the write, so a late
            // reply to an earlier command cannot be taken as this one's answer.
            receiveBuffer.clear();

            // 清空返回队列
            responseQueue.clear();

            // 发送数据

            transport.write(sendData);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure comes out as an unchecked IllegalStateException, not as a
            // TimeoutException.
            throw new IllegalStateException("send failed");
        }
        // 等待结果

        boolean interrupted = false;
        try {

            // elapsedRealtime is a monotonic clock, so changes to the wall clock do not stretch or
            // shorten the wait.
            long startTimestamp = SystemClock.elapsedRealtime();
            long stopTimestamp = startTimestamp + waitTimeoutMs;
            ResponseFrame returnData = null;

            // The loop repeats only after an interrupted poll, and the remaining time is worked
            // out again from the fixed deadline. For example, a 5000 ms wait interrupted after
            // 1200 ms polls again for about 3800 ms.
            while (true) {
                long currentTimeStamp = SystemClock.elapsedRealtime();
                long timeoutRemain = stopTimestamp - currentTimeStamp;

                if (timeoutRemain <= 0)
                    break;

                try {
                    ArrayBlockingQueue<ResponseFrame> queue = responseQueue;
                    IoLog.debug(logTag, "等待返回消息");
                    returnData = queue.poll(timeoutRemain, TimeUnit.MILLISECONDS);
                    break;
                } catch (InterruptedException ex) {
                    IoLog.debug(logTag, "捕获Interrupted异常继续等 continue");
                    interrupted = true;
                }
            }
            long cost = SystemClock.elapsedRealtime() - startTimestamp;
            IoLog.debug(logTag, "命令执行时间：" + cost + "ms");
            // poll returns null when the remaining time runs out, and that becomes a
            // TimeoutException.
            if (returnData == null) {
                throw new TimeoutException("cmd return time out");
            } else {
                return returnData;
            }
        } finally {
            // The interrupt status swallowed while waiting is restored, so callers can still see
            // that the thread was interrupted.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 收到返回数据
     *
     * @param returnData
     */
    public void enqueueResponse(ResponseFrame returnData) {
        // add throws IllegalStateException if the queue already holds 20 frames that no
        // sendAndWait has taken.
        responseQueue.add(returnData);
    }

    /**
     * Logging hooks for frame bytes; enableFrameLog supplies the only implementation here.
     */
    public interface FrameListener {
        public void onSend(byte[] sendBytes);

        public void onReceive(byte[] receiveBytes);
    }

}
