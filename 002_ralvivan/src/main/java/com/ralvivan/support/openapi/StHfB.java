package com.ralvivan.support.openapi;

import android.content.Context;

import com.ralvivan.iot.support.reader.StHfManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 高频模块B型
 */
public final class StHfB {
    /**
     * The single shared wrapper. It is created on the first call to getInstance and is guarded by
     * the class lock.
     */
    private static StHfB stHf = null;

    /**
     * 获得模块对象
     *
     * @return 模块对象
     */
    public static synchronized StHfB getInstance() {
        if (stHf == null) {
            stHf = new StHfB();
        }
        return stHf;
    }

    /**
     * The constructor is private, so callers can only get the wrapper through getInstance.
     */
    private StHfB() {
    }

    /**
     * 初始化设备
     *
     * @return true 设备初始化成功 false 设备初始化失败
     */
    public synchronized boolean init() {
        // The result comes straight from the manager. A false value means the device did not
        // finish initializing, and no exception is thrown for that.
        return StHfManager.getInstance().init();
    }

    /**
     * 获取初始化状态
     *
     * @return true 已初始化 false 未初始化
     */
    public synchronized boolean isInit() {
        return StHfManager.getInstance().isInited();
    }

    /**
     * 设备反初始化
     */
    public synchronized void uninit() {
        StHfManager.getInstance().release();
    }

    /**
     * SAM卡初始化
     *
     * @param cardSlot SAM卡槽
     * @param baudRate 波特率
     * @param overtime 超时时间
     * @return SAM卡初始化结果：SamInitResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized SamInitResult samInit(int cardSlot, int baudRate, int overtime) throws TimeoutException {
        return StHfManager.getInstance().samInit(cardSlot, baudRate, overtime);
    }

    /**
     * SAM卡通信
     *
     * @param cardSlot SAM卡槽
     * @param apdu     通信数据
     * @param overtime 超时时间
     * @return SAM卡通信结果：SamCommunicationResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized SamCommunicationResult samCommunication(int cardSlot, byte[] apdu, int overtime) throws TimeoutException {
        return StHfManager.getInstance().samCommunicate(cardSlot, apdu, overtime);
    }

    /**
     * 高频卡操作-初始化
     *
     * @param type               高频卡类型
     * @param authenticationMode 身份验证模式
     * @param overtime           超时时间
     * @return 初始化结果：RadioFrequencyInitResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyInitResult radioFrequencyInit(int type, int authenticationMode, int overtime) throws TimeoutException {
        return StHfManager.getInstance().initRadioFrequency(type, authenticationMode, overtime);
    }

    /**
     * 高频卡操作-设置功率模式
     *
     * @param radioFrequencyOutput  射频输出
     * @param lowPower              低功率
     * @return 功率模式设置结果：RadioFrequencyPowerModeResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyPowerModeResult radioFrequencyPowerMode(int radioFrequencyOutput, int lowPower) throws TimeoutException {
        return StHfManager.getInstance().setRadioFrequencyPower(radioFrequencyOutput, lowPower);
    }

    /**
     * 高频卡操作-寻卡
     *
     * @param findTime  寻卡时间
     * @return 寻卡结果：RadioFrequencyFindCardResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyFindCardResult radioFrequencyFindCard(int findTime) throws TimeoutException {
        return StHfManager.getInstance().findRadioFrequencyCard(findTime);
    }

    /**
     * 高频卡操作-ISO15693数据通信
     *
     * @param data  写入数据通信数据
     * @return 通信结果：RadioFrequencyIso15693TransceiveResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyIso15693TransceiveResult radioFrequencyIso15693Transceive(byte[] data) throws TimeoutException {
        return StHfManager.getInstance().iso15693Transceive(data);
    }

    /**
     * 高频卡操作-ISO14443b数据通信
     *
     * @param data  写入数据通信数据
     * @return 通信结果：RadioFrequencyIso14443bTransceiveResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyIso14443bTransceiveResult radioFrequencyIso14443bTransceive(byte[] data) throws TimeoutException {
        return StHfManager.getInstance().iso14443bTransceive(data);
    }

    /**
     * 高频卡操作-PRO 卡复位
     *
     * @return PRO 卡复位结果：RadioFrequencyCpuResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyCpuResult radioFrequencyCpu() throws TimeoutException {
        return StHfManager.getInstance().readCpuCard();
    }

    /**
     * 高频卡操作-读取硬件版本号
     *
     * @param cmdData 命令数据
     * @return 硬件版本号结果：RadioFrequencyHardwareVersionResult
     * @throws TimeoutException 命令执行超时
     */
    public RadioFrequencyHardwareVersionResult radioFrequencyHardwareVersion(int cmdData) throws TimeoutException {
        return StHfManager.getInstance().readHardwareVersion(cmdData);
    }

    /**
     * 高频卡操作-M1 卡扇区认证
     *
     * @param key     认证密钥
     * @param keyType 密钥类型
     * @param section 扇区号
     * @return M1 卡扇区认证结果：RadioFrequencyM1AuthenticationResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyM1AuthenticationResult radioFrequencyM1Authentication(byte[] key, int keyType,
                                                                                            int section) throws TimeoutException {
        return StHfManager.getInstance().m1Authenticate(key, keyType, section);
    }

    /**
     * 高频卡操作-M1 卡读块
     *
     * @param block    块号
     * @param overtime 超时时间
     * @return M1 卡读数据结果：RadioFrequencyReadResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyReadResult radioFrequencyRead(int block, int overtime) throws TimeoutException {
        return StHfManager.getInstance().readRadioFrequencyBlock(block, overtime);
    }

    /**
     * 高频卡操作-M1 卡写块
     *
     * @param blockIndex 块号
     * @param data       写入数据
     * @param overtime   超时时间
     * @return M1 卡写数据结果：RadioFrequencyWriteResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyWriteResult radioFrequencyUlWrite(int blockIndex, byte[] data, int overtime) throws TimeoutException {
        return StHfManager.getInstance().writeRadioFrequencyBlock(blockIndex, data, overtime);
    }

    /**
     * 高频卡操作-M1 卡值操作
     *
     * @param operate    操作类型
     * @param blockIndex 块号
     * @param data       操作数据
     * @param overtime   超时时间
     * @return M1 卡操作结果：RadioFrequencyOperateResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyOperateResult radioFrequencyM1Operate(int operate, int blockIndex, byte[] data, int overtime) throws TimeoutException {
        return StHfManager.getInstance().operateRadioFrequencyValue(operate, blockIndex, data, overtime);
    }

    /**
     * 高频卡操作-CPU 卡读写
     *
     * @param apdu      写入数据
     * @param overtime  超时时间
     * @return CPU 卡通信结果：RadioFrequencyCpuCommunicationResult
     * @throws TimeoutException 命令执行超时
     */
    public synchronized RadioFrequencyCpuCommunicationResult radioFrequencyCpuCommunication(byte[] apdu, int overtime) throws TimeoutException {
        return StHfManager.getInstance().cpuCommunicate(apdu, overtime);
    }

    /**
     * 固件升级
     *
     * @param file 固件文件
     * @throws IOException I/O操作中发生异常
     */
    public void update(File file) throws IOException {
        StHfManager.getInstance().cpuUpgrade(file);
    }

    /**
     * 开启调试
     *
     * @param context 上下文
     */
    public static void startDebug(Context context) {
        StHfManager.getInstance().verifySignature(context);
    }

    /**
     * This is the base for every reply. It holds the raw frame, the command byte it answers and
     * the status byte to compare with ErrorCode.
     */
    public static class BaseResult {
        protected final byte[] frame;
        protected final byte cmd;
        protected final byte replyCode;

        /**
         * 构造函数
         *
         * @param frame     返回数据帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public BaseResult(byte[] frame, byte cmd, byte replyCode) {
            this.frame = frame;
            this.cmd = cmd;
            this.replyCode = replyCode;
        }

        /**
         * 获取返回帧数据
         *
         * @return 返回帧数据
         */
        public byte[] getFrame() {
            return this.frame;
        }

        /**
         * 获取命令字段
         *
         * @return 命令字段
         */
        public byte getCmd() {
            return this.cmd;
        }

        /**
         * 获取操作状态
         *
         * @return 操作状态
         */
        public byte getReplyCode() {
            return this.replyCode;
        }
    }

    /**
     * SAM卡初始化返回结果
     */
    public final static class SamInitResult extends BaseResult {
        private final int cardSlot;
        private final int cardState;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param cardSlot  SAM卡槽
         * @param cardState SAM卡状态
         */
        public SamInitResult(byte[] frame, byte cmd, byte replyCode, int cardSlot, int cardState) {
            super(frame, cmd, replyCode);
            this.cardSlot = cardSlot;
            this.cardState = cardState;
        }

        /**
         * 获取SAM卡槽
         *
         * @return SAM卡槽
         */
        public int getCardSlot() {
            return cardSlot;
        }

        /**
         * 获取SAM卡状态
         *
         * @return SAM卡状态
         */
        public int getCardState() {
            return cardState;
        }
    }

    /**
     * SAM卡通信返回结果
     */
    public final static class SamCommunicationResult extends BaseResult {
        private final byte[] apdu;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param apdu      返回数据
         */
        public SamCommunicationResult(byte[] frame, byte cmd, byte replyCode, byte[] apdu) {
            super(frame, cmd, replyCode);
            this.apdu = apdu;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getApdu() {
            return apdu == null ? apdu : apdu.clone();
        }

    }

    /**
     * 高频卡初始化结果
     */
    public final static class RadioFrequencyInitResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyInitResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * 高频卡功率模式设置结果
     */
    public final static class RadioFrequencyPowerModeResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyPowerModeResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * 高频卡寻卡结果
     */
    public final static class RadioFrequencyFindCardResult extends BaseResult {
        private final byte[] tagType;
        private final byte[] uid;
        private final byte ask;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param tagType   类型
         * @param uid       U序列码
         * @param ask       ASK
         */
        public RadioFrequencyFindCardResult(byte[] frame, byte cmd, byte replyCode, byte[] tagType, byte[] uid, byte ask) {
            super(frame, cmd, replyCode);
            this.tagType = tagType;
            this.uid = uid;
            this.ask = ask;
        }

        /**
         * 获取卡类型
         *
         * @return 卡类型
         */
        public byte[] getCardType() {
            return tagType == null ? tagType : tagType.clone();
        }

        /**
         * 获取卡UID
         *
         * @return 卡UID
         */
        public byte[] getUid() {
            return uid == null ? uid : uid.clone();
        }

        /**
         * 获取ASK
         *
         * @return ASK
         */
        public byte getAsk() {
            return ask;
        }
    }

    /**
     * 高频卡ISO15693数据通信结果
     */
    public final static class RadioFrequencyIso15693TransceiveResult extends BaseResult {
        private final byte[] data;


        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param data      返回数据
         */
        public RadioFrequencyIso15693TransceiveResult(byte[] frame, byte cmd, byte replyCode, byte[] data) {
            super(frame, cmd, replyCode);
            this.data = data;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getData() {
            return data == null ? data : data.clone();
        }
    }

    /**
     * 高频卡ISO14443b数据通信结果
     */
    public final static class RadioFrequencyIso14443bTransceiveResult extends BaseResult {
        private final byte[] data;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param data      返回数据
         */
        public RadioFrequencyIso14443bTransceiveResult(byte[] frame, byte cmd, byte replyCode, byte[] data) {
            super(frame, cmd, replyCode);
            this.data = data;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getData() {
            return data == null ? data : data.clone();
        }
    }

    /**
     * CPU卡操作返回结果
     */
    public final static class RadioFrequencyCpuResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyCpuResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * M1卡扇区认证返回结果
     */
    public final static class RadioFrequencyM1AuthenticationResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyM1AuthenticationResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * M1卡数据读取返回结果
     */
    public final static class RadioFrequencyReadResult extends BaseResult {
        private final byte[] blockData;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param blockData 块数据
         */
        public RadioFrequencyReadResult(byte[] frame, byte cmd, byte replyCode, byte[] blockData) {
            super(frame, cmd, replyCode);
            this.blockData = blockData;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getSectionData() {
            return blockData == null ? blockData : blockData.clone();
        }
    }

    /**
     * M1卡写入数据返回结果
     */
    public final static class RadioFrequencyWriteResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyWriteResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * M1卡值操作返回结果
     */
    public final static class RadioFrequencyOperateResult extends BaseResult {
        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         */
        public RadioFrequencyOperateResult(byte[] frame, byte cmd, byte replyCode) {
            super(frame, cmd, replyCode);
        }
    }

    /**
     * cpu卡读写返回结果
     */
    public final static class RadioFrequencyCpuCommunicationResult extends BaseResult {
        private final byte[] apdu;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param apdu      返回数据
         */
        public RadioFrequencyCpuCommunicationResult(byte[] frame, byte cmd, byte replyCode, byte[] apdu) {
            super(frame, cmd, replyCode);
            this.apdu = apdu;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getApdu() {
            return apdu == null ? apdu : apdu.clone();
        }
    }

    /**
     * 返回结果状态码
     */
    public final static class ErrorCode {
        /**
         * Only this value means success. Every other code here is a failure.
         */
        public static final byte SYS_SUCCESS = (byte) 0x00;                          // 成功

        /**
         * The set skips 0x02 and has no code for it.
         */
        public static final byte ERROR_SYS_ILLEGAL_COMMAND = (byte) 0x01;            // 非法命令码
        public static final byte ERROR_SYS_RECEIVER_ERROR = (byte) 0x03;             // 接收数据错误
        public static final byte ERROR_SYS_RECEIVER_OVERTIME = (byte) 0x04;          // 接收数据超时

        public static final byte ERROR_SAM_RESET_FAILED = (byte) 0x10;               // SAM 卡复位失败
        public static final byte ERROR_SAM_BAUD_RATE_FAILED = (byte) 0x11;           // SAM 卡调整波特率失败
        public static final byte ERROR_SAM_NOT_ACTIVATED = (byte) 0x12;              // SAM 卡未激活
        public static final byte ERROR_SAM_GET_DATA_OVERTIME = (byte) 0x13;          // 获取数据超时

        public static final byte ERROR_RF_REQUEST_FAILED = (byte) 0x20;              // RF 卡寻卡失败
        public static final byte ERROR_RF_COLLIDE_FAILED = (byte) 0x21;              // RF 卡防冲突失败
        public static final byte ERROR_RF_SELECT_TAG_FAILED = (byte) 0x22;           // RF 卡选卡失败
        public static final byte ERROR_RF_LOAD_KEY_FAILED = (byte) 0x23;             // RF 卡装载密钥失败
        public static final byte ERROR_RF_AUTHENTICATION_FAILED = (byte) 0x24;       // RF 卡验证密钥失败
        public static final byte ERROR_RF_READ_FAILED = (byte) 0x25;                 // RF 卡读数据失败
        public static final byte ERROR_RF_WRITE_FAILED = (byte) 0x26;                // RF 卡写数据失败
        public static final byte ERROR_RF_BACKUP_FAILED = (byte) 0x27;               // RF 卡数据块备份失败
        public static final byte ERROR_RF_TRANSMIT_FAILED = (byte) 0x28;             // RF 卡传送失败
        public static final byte ERROR_RF_ADD_FAILED = (byte) 0x29;                  // RF 卡增值失败
        /**
         * The byte cast keeps every value in range, and all of them fit in a signed byte.
         */
        public static final byte ERROR_RF_SUBTRACTION_FAILED = (byte) 0x2A;          // RF 卡减值失败
        public static final byte ERROR_RF_CPU_OPERATE_FAILED = (byte) 0x2B;          // RF CPU卡操作失败

        private ErrorCode() {

        }

    }

    /**
     * M1卡操作数据类型
     */
    public final class OperateData {
        /**
         * Use these values as the operate argument of radioFrequencyM1Operate.
         */
        public static final int OPERATE_WRITE = 0x00;           // 写入
        public static final int OPERATE_BACKUP = 0x01;          // 备份
        public static final int OPERATE_SEND = 0x02;            // 传送
        public static final int OPERATE_ADD = 0x03;             // 增值
        public static final int OPERATE_SUBTRACTION = 0x04;     // 减值

    }

    /**
     * 高频硬件版本号返回结果
     */
    public final static class RadioFrequencyHardwareVersionResult extends BaseResult {

        private final byte[] cmdData;

        /**
         * 构造函数
         *
         * @param frame     返回帧
         * @param cmd       命令标识
         * @param replyCode 返回状态码
         * @param cmdData   返回数据
         */
        public RadioFrequencyHardwareVersionResult(byte[] frame, byte cmd, byte replyCode, byte[] cmdData) {
            super(frame, cmd, replyCode);
            this.cmdData = cmdData;
        }

        /**
         * 获取返回数据
         *
         * @return 返回数据
         */
        public byte[] getCmdData() {
            return cmdData == null ? cmdData : cmdData.clone();
        }
    }

}
