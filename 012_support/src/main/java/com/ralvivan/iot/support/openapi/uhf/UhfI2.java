/*
 * Exposes a UHF RFID tag reader through one shared object, along with the value types its calls
 * take and return. The shared object forwards every call to the object returned by
 * UhfReader.getInstance. Callers get the shared object from getInstance and start and stop the
 * reader with init and uninit. They use the other methods to set power, run an inventory through
 * an OnNewTagInventoried listener, or read, write, lock or kill tags. UII models a tag identity as
 * a two-byte PC followed by an EPC whose length is encoded in the PC. The password, lock, bank and
 * error-code types map enum constants to the numeric values the reader uses.
 */
package com.ralvivan.iot.support.openapi.uhf;

import com.ralvivan.iot.support.uhf.commander.UhfReader;
import com.ralvivan.iot.support.utils.ByteArrays;

import java.util.Arrays;

public class UhfI2 {
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static UhfI2 mSinglton;
    private UhfReader control;

    /**
     * Protected rather than private, so subclasses can be created; each instance binds to whatever
     * UhfReader.getInstance returns at construction.
     */
    protected UhfI2() {
        control = UhfReader.getInstance();
    }

    public static UhfI2 getInstance() {
        if (mSinglton == null) {
            mSinglton = new UhfI2();
        }
        return mSinglton;
    }

    /**
     * Returns the reader's start2 result unchanged. Each method below likewise forwards its
     * arguments to the reader and returns its answer, adding no checks of its own.
     */
    public boolean init() {
        return control.start2();
    }

    public void uninit() {
        control.stop();
    }

    public Version getVersion() {
        return control.getVersion();
    }

    public boolean setPower(int readPower, int writePower) {
        return control.setPower(readPower, writePower);
    }

    public AntPower getPower() {
        return control.getAntPower();
    }

    public boolean setEmbedData(EmbedData embedData) {
        return control.setEmbedData(embedData);
    }

    public boolean startInventory(OnNewTagInventoried listener) {
        return control.startInventory(listener);
    }

    public void stopInventory() {
        control.stopInventory();
    }

    /**
     * The result pairs the reader's ErrorCode with any data it returned; address and blkcnt are
     * passed through as given.
     */
    public ReadResult readTag(Bank bank, int address, int blkcnt, AccessPassword accessPassword, UII uii) {
        return control.readTag(bank, address, blkcnt, accessPassword, uii);
    }

    /**
     * Delegates to the reader's writeTagEpc, which is separate from the general writeTag path
     * below.
     */
    public ErrorCode writeTagEPC(byte[] epc, AccessPassword accessPassword, UII uii) {
        return control.writeTagEpc(epc, accessPassword, uii);
    }

    public ErrorCode writeTag(Bank bank, int address, byte[] data, AccessPassword accessPassword, UII uii) {
        return control.writeTag(bank, address, data, accessPassword, uii);
    }

    public ErrorCode lockTag(LockField lockField, LockType lockType, AccessPassword accessPassword, UII uii) {
        return control.lockTag(lockField, lockType, accessPassword, uii);
    }

    public ErrorCode killTag(KillPassword killPassword, UII uii) {
        return control.killTag(killPassword, uii);
    }

    /**
     * 回调监听器
     */
    public static abstract class OnNewTagInventoried {
        /**
         * Receives a parsed UII alongside its raw bytes and the reader's rssi, rssiCounts and
         * frequency values.
         */
        public abstract void onNewUiiReceived(UII uii, int rssi, int rssiCounts, int frequencyPoint, byte[] uiiBytes);
    }

    public static class ReadResult {
        private ErrorCode errorCode;
        private byte[] data;

        public ReadResult(ErrorCode errorCode, byte[] data) {
            this.errorCode = errorCode;
            this.data = data;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        /**
         * Returns the stored array itself, not a copy, unlike the getBytes methods of UII and
         * Password.
         */
        public byte[] getData() {
            return data;
        }
    }


    /**
     * A UII cannot be changed after it is built: mPC and mEPC are set only by the two static
     * factories, and hashCodeCache keeps the combined hash after the first hashCode call.
     */
    public static final class UII {
        private PC mPC;
        private EPC mEPC;

        private Integer hashCodeCache;

        public static class PC {
            /**
             * The top five bits of the first byte hold the EPC length in 16-bit words; the
             * remaining bits and the second byte are kept as received.
             */
            byte[] mbytes = new byte[2];

            private Integer hashCodeCache;

            /**
             * Needs two readable bytes at start, so start + 1 must be a valid index; for a 10-byte
             * buffer, start may be at most 8.
             */
            private PC(byte[] uiiBytes, int start) throws IllegalArgumentException {
                if (uiiBytes == null || start < 0 || (start + 1) >= uiiBytes.length)
                    throw new IllegalArgumentException();

                mbytes[0] = uiiBytes[start++];
                mbytes[1] = uiiBytes[start++];
            }

            /**
             * Builds a PC for an EPC of length bytes with every other bit zero. For example, 12
             * bytes gives 6 words, which the shift by three turns into 0x30 in the first byte. The
             * five-bit field holds at most 31 words, that is 62 bytes.
             */
            private PC(int length) throws IllegalArgumentException {
                if (length % 2 != 0 || length < 0)
                    throw new IllegalArgumentException();
                mbytes[1] = 0;
                mbytes[0] = (byte) (length / 2);
                mbytes[0] = (byte) (mbytes[0] << 3);
            }

            /**
             * epc的字节长度，取自pc首字节的高5位（字数）
             */
            int getLengthOfEpcByBytes() {
                // The byte is sign-extended before the shift, so the mask keeps only the five
                // length bits. A first byte of 0x30 gives 6 words, or 12 bytes; 0xF8 gives -1
                // after the shift, 31 after the mask, and so 62 bytes.
                int v = (mbytes[0] >> 3) & 0x1f;
                return v * 2;
            }

            /**
             * pc+epc
             */
            int getLengthOfAllByBytes() {
                // Adds the two PC bytes, so a first byte of 0x30 gives 14.
                return getLengthOfEpcByBytes() + mbytes.length;
            }

            public int getBytesLength() {
                return mbytes.length;
            }

            public byte[] getBytes() {
                return mbytes.clone();
            }

            /**
             * The cached hash is valid only while mbytes is unchanged; getBytes hands out copies,
             * so callers cannot alter it through that path.
             */
            @Override
            public int hashCode() {
                if (hashCodeCache == null) {
                    hashCodeCache = Arrays.hashCode(mbytes);
                }
                return hashCodeCache;
            }

            @Override
            public boolean equals(Object pc) {
                if (pc == null) return false;
                // Different hashes prove inequality cheaply; equal hashes still fall through to
                // the full byte comparison, since different arrays can share a hash.
                if (pc instanceof PC && hashCode() == (pc.hashCode())) {
                    return Arrays.equals(mbytes, ((PC) pc).mbytes);
                }
                return false;
            }
        }

        public static class EPC {
            byte[] mBytes;

            private Integer hashCodeCache;

            /**
             * Copies length bytes starting at start into a new array, so the EPC does not share
             * the caller's buffer; a zero length gives an empty EPC.
             */
            private EPC(byte[] bytes, int start, int length) throws IllegalArgumentException {
                if (bytes == null || start < 0 || length < 0 || (start + length) > bytes.length)
                    throw new IllegalArgumentException();

                mBytes = new byte[length];
                for (int i = 0; i < mBytes.length; i++) {
                    mBytes[i] = bytes[start + i];
                }
            }

            public byte[] getBytes() {
                return mBytes.clone();
            }

            public int getBytesLength() {
                return mBytes.length;
            }

            @Override
            public int hashCode() {
                if (hashCodeCache == null) {
                    hashCodeCache = Arrays.hashCode(mBytes);
                }
                return hashCodeCache;
            }

            @Override
            public boolean equals(Object epc) {
                if (epc == null) return false;
                if (epc instanceof EPC && hashCode() == ((EPC) epc).hashCode()) {
                    return Arrays.equals(mBytes, ((EPC) epc).mBytes);
                }
                return false;
            }
        }

        /**
         * @param uii   uii byte buffer
         * @param start uii的起始offset
         */
        public static UII getNewInstanceByBytes(byte[] uii, int start) {
            // Reads the PC at start, takes the EPC length from it, and rejects buffers too short
            // for both parts. With start 0 and a first byte of 0x30, the buffer needs at least 14
            // bytes; bytes after the UII are ignored. The start check repeats the PC constructor's
            // check but gives a clearer message.
            if (uii == null)
                throw new IllegalArgumentException("uii bytes cant be null,please input a valid value");
            if (start < 0 || (start + 1) >= uii.length)
                throw new IllegalArgumentException("start index is invalid");

            UII ret = new UII();
            ret.mPC = new PC(uii, start);

            int endIndex;
            if ((endIndex = start + ret.mPC.getLengthOfAllByBytes()) > uii.length) {
                throw new IllegalArgumentException("uii or start is invalid");
            }

            // The EPC begins right after the two PC bytes and is exactly as long as the PC says.
            ret.mEPC = new EPC(uii, start + ret.mPC.getBytesLength(), ret.mPC.getLengthOfEpcByBytes());
            return ret;
        }

        /**
         * 通过epc-bytes来构建uii
         * <p>
         * ##args epcBytes [start :start+length]
         */
        private static UII _getNewDefaultInstanceByEpc(byte[] epcBytes, int start, int end) {
            // The third argument goes to the EPC constructor as a byte count. The PC is then
            // derived from the EPC's actual length rather than taken from input, so PC(int) throws
            // for an odd count.
            if (epcBytes == null)
                throw new IllegalArgumentException("the epc connt be null,please input a valid epc");
            if (epcBytes.length <= start)
                throw new IllegalArgumentException("the epc byte's length is no more than start index,please ensure yout epc or start index is correct ");
            if (epcBytes.length < end)
                throw new IllegalArgumentException("the epc byte's length is no more than end index,please ensure yout epc or end index is correct ");
            UII ret = new UII();
            ret.mEPC = new EPC(epcBytes, start, end);
            ret.mPC = new PC(ret.mEPC.getBytesLength());
            return ret;
        }

        /**
         * Private, so a UII can come only from the factories, which set both parts.
         */
        private UII() throws IllegalArgumentException {

        }

        /**
         * @return pc+epc
         */
        public byte[] getBytes() {
            // Concatenates copies of the PC bytes and then the EPC bytes, which is the same layout
            // that getNewInstanceByBytes parses.
            return ByteArrays.builder()
                    .append(mPC.getBytes())
                    .append(mEPC.getBytes())
                    .toBytes();
        }

        /**
         * 返回uii(pc+epc)的长度
         */
        public int getUiiLength() {
            // Derived from the PC's length field rather than by measuring mEPC. For instances from
            // getNewInstanceByBytes the two agree, because the EPC was cut to that length.
            return mPC.getLengthOfAllByBytes();
        }

        private int getEpcLength() {
            return mPC.getLengthOfEpcByBytes();
        }

        public EPC getEpc() {
            return mEPC;
        }

        public UII.PC getPc() {
            return mPC;
        }

        @Override
        public int hashCode() {
            if (hashCodeCache == null) {
                // Sums the two parts' hashes once and keeps the sum, which relies on neither part
                // changing afterwards.
                hashCodeCache = mEPC.hashCode() + mPC.hashCode();
            }
            return hashCodeCache;
        }

        @Override
        public boolean equals(Object uii) {
            if (uii == null) return false;
            if (uii instanceof UII && hashCode() == uii.hashCode()) {
                UII u = (UII) uii;
                // Both the PC and the EPC must match, so two tags with the same EPC but different
                // PC bits are not equal.
                return this.mPC.equals(u.mPC) && this.mEPC.equals(u.mEPC);
            }
            return false;
        }
    }


    public enum LockField {
        KillPassword(5),
        AccessPassword(4),
        EpcBank(3),
        TidBank(2),
        UserBank(1);

        private final byte id;

        LockField(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }

        /**
         * Linear search over the constants; an id with no match, such as 0 or 6, returns null
         * rather than throwing.
         */
        public static LockField ValueOf(int id) {
            LockField[] list = LockField.values();
            for (LockField lockField : list) {
                if (lockField.getByte() == id) {
                    return lockField;
                }
            }
            return null;
        }
    }

    public enum LockType {
        Open(0),
        Lock(1),
        PermaOpen(2),
        PermaLock(3);

        private final byte id;

        LockType(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }

        /**
         * Returns null for any id outside 0 to 3.
         */
        public static LockType ValueOf(int id) {
            LockType[] list = LockType.values();
            for (LockType lockType : list) {
                if (lockType.getByte() == id) {
                    return lockType;
                }
            }
            return null;
        }
    }

    public enum Bank {
        /**
         * Reserved bank
         */
        Reserved(0),
        /**
         * EPC bank
         */
        UII(1),
        /**
         * TID bank
         */
        TID(2),
        /**
         * User bank
         */
        User(3);

        private final byte mBankId;

        Bank(int bankId) {
            mBankId = (byte) bankId;
        }

        /**
         * alias of the UII bank
         */
        public static Bank Epc = UII;

        public byte getByte() {
            return mBankId;
        }

        /**
         * Indexes values() by id, which works only because the constants are declared in id order
         * 0 to 3. Epc is a static field, not a constant, so it adds no entry. Out-of-range ids
         * throw instead of returning null.
         */
        public static Bank ValueOf(int id) {
            if (id < 0 || 3 < id) {
                throw new IllegalArgumentException("id must in [0-3]");
            }
            Bank[] banks = Bank.values();
            return banks[id];
        }
    }

    /**
     * Each constant carries the reader's numeric status. command_success evaluates to 0, while
     * Unknown, built from the byte 0xff, sign-extends to -1 rather than 255.
     */
    public enum ErrorCode {
        /**
         * command run succ
         */
        command_success((byte) (0x00)),

        /**
         * 参数长度不够
         */
        err_len_diff(256),

        /**
         * 不识别的指令
         */
        err_nouse_cmd(257),

        /**
         * 不识别的指令参数
         */
        err_nouse_param(261),

        /**
         * 不识别的波特率
         */
        err_nouse_baudrate(266),

        /**
         * 不识别的区域
         */
        err_nouse_region(267),

        /**
         * CRC校验错误
         */
        err_crc_check(512),

        /**
         * Flash错误
         */
        err_flash(770),

        /**
         * 没有标签
         */
        err_notag(1024),

        /**
         * 不识别的标签协议
         */
        err_nouse_protocol(1026),

        /**
         * 标签错误
         */
        err_tag_failed(1034),

        /**
         * 上传数据超长
         */
        err_over_len(1035),

        /**
         * 不识别的killpassword
         */
        err_nouse_killpwd(1036),

        /**
         * 协议解析错误
         */
        err_gen2_other(1056),

        /**
         * Gen2 协议数据范围越界
         */
        err_memory_overrun(1059),

        /**
         * Gen2 协议内存锁定错误
         */
        err_memory_locked(1060),

        /**
         * Gen2 协议需要高功率
         */
        err_insufficient_power(1067),

        /**
         * Gen2 协议标签未定义错误
         */
        err_non_specific(1071),

        /**
         * 未知标签错误
         */
        err_tag_unknown(1072),

        /**
         * 不识别的频率
         */
        err_nouse_frequency(1280),

        /**
         * 温度超过上限
         */
        err_tmp_overrun(1284),

        /**
         * 反射功率过大
         */
        err_reflect_large_output(1285),

        /**
         * 系统错误
         */
        err_system(32512),

        /**
         * 初始化错误
         */
        err_init(65281),

        /**
         * oem初始化错误
         */
        err_oem_init(65282),

        /**
         * Reader方法列表初始化错误
         */
        err_method_init(65283),

        /**
         * MAC 方法列表初始化错误
         */
        err_mac_method_init(65284),

        /**
         * MAC 初始化
         */
        err_mac_init(65285),

        /**
         * 通讯初始化
         */
        err_comm_init(65286),


        /**
         * 通讯校验
         */
        err_comm_check(65287),

        /**
         * 通讯校验2
         */
        err_comm_check2(65288),

        /**
         * gpio设置
         */
        err_gpio_settings(65289),

        /**
         * 芯片初始化错误
         */
        err_chip_init(65290),

        /**
         * epc 初始化
         */
        err_epc_init(65291),

        /**
         * oem MAC初始化错误
         */
        err_oem_mac_init(65292),

        /**
         * 串口初始化错误
         */
        err_serialport_init(65293),

        /**
         * 方法调用错误
         */
        err_method_failed(65294),

        /**
         * 其他
         */
        Unknown(((byte) (0xff)));

        private final int mId;

        ErrorCode(int code) {
            mId = code;
        }

        /**
         * 获取错误码
         */
        public int getErrorCodeAsByte() {
            // Returns the full int code despite the method's name; for example, err_init gives
            // 65281, which does not fit in a byte.
            return mId;
        }

        /**
         * <p>
         * #args b = bh<<8|bl
         */
        public static ErrorCode ValueOf(int b) {
            // A high byte of 0x04 and a low byte of 0x00 combine to 1024, which matches err_notag.
            // Any value with no constant, including 255, maps to Unknown instead of null.
            ErrorCode[] ecs = ErrorCode.values();
            for (int i = 0; i < ecs.length; i++) {
                if (ecs[i].mId == b)
                    return ecs[i];
            }
            return Unknown;
        }
    }

    /**
     * 自定义返回值
     */
    public static class Version {
        private String bootloaderVersion;
        private String hardwareVersion;
        private String firmwareVersion;

        public Version(String bootloaderVersion, String hardwareVersion, String firmwareVersion) {
            this.bootloaderVersion = bootloaderVersion;
            this.hardwareVersion = hardwareVersion;
            this.firmwareVersion = firmwareVersion;
        }

        public String getBootloaderVersion() {
            return bootloaderVersion;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public String toString() {
            return "Version{" +
                    "bootloaderVersion='" + bootloaderVersion + '\'' +
                    ", hardwareVersion='" + hardwareVersion + '\'' +
                    ", firmwareVersion='" + firmwareVersion + '\'' +
                    '}';
        }
    }


    /**
     * Options
     * <p>
     * 功率
     */
    public static class AntPower {
        /**
         * Public, unchecked fields. setPower takes the two values as separate arguments, while
         * getPower returns this holder.
         */
        public int readPower;
        public int writePower;
    }

    /**
     * 嵌入式模块参数
     */
    public static class EmbedData {
        /**
         * Passed whole to setEmbedData; bank, offset and wordcnt are not validated here.
         */
        public Bank bank;
        public int offset;
        public int wordcnt;
    }

    public static abstract class Password {
        /**
         * The initial four-byte array is replaced by whatever the constructor receives; both
         * subclasses always pass exactly four bytes.
         */
        private byte mPassword[] = new byte[4];

        /**
         * Private, so only the nested subclasses can extend Password.
         */
        private Password(byte... password) {
            mPassword = password;
        }

        public byte[] getBytes() {
            // Returns a copy, so callers cannot alter the stored password.
            return mPassword.clone();
        }

        public abstract Type getType();

        public static enum Type {
            AccessPassword((byte) (0x00)),
            KillPassword((byte) (0x01));

            byte mId;

            Type(byte id) {
                mId = id;
            }

            protected byte getByte() {
                return mId;
            }

            /**
             * Returns null for ids other than 0 and 1.
             */
            public static Type ValueOf(byte id) {
                Type[] ps = Type.values();
                for (int i = 0; i < ps.length; i++) {
                    if (ps[i].getByte() == id)
                        return ps[i];
                }
                return null;
            }
        }
    }

    public static final class AccessPassword extends Password {
        private AccessPassword(byte b0, byte b1, byte b2, byte b3) {
            super(b0, b1, b2, b3);
        }

        public static AccessPassword getNewInstance(byte b0, byte b1, byte b2, byte b3) {
            return new AccessPassword(b0, b1, b2, b3);
        }

        /**
         * A null array throws NullPointerException and any length other than 4 throws
         * IllegalArgumentException, so an AccessPassword built here always holds exactly four
         * bytes.
         */
        public static AccessPassword getNewInstance(byte[] bytes) {
            if (bytes == null)
                throw new NullPointerException("AccessPassword cannt be build by null");
            if (bytes.length != 4)
                throw new IllegalArgumentException("bytes's length must be 4");

            return new AccessPassword(bytes[0], bytes[1], bytes[2], bytes[3]);
        }

        @Override
        public Type getType() {
            return Type.AccessPassword;
        }
    }

    public static final class KillPassword extends Password {

        private KillPassword(byte b0, byte b1, byte b2, byte b3) {
            super(b0, b1, b2, b3);
        }

        /**
         * Applies the same null and length checks as AccessPassword, so a kill password also
         * always holds four bytes.
         */
        public static KillPassword getNewInstance(byte[] bytes) {
            if (bytes == null)
                throw new NullPointerException("KillPassword cannt be build by null");
            if (bytes.length != 4)
                throw new IllegalArgumentException("bytes's length must be 4");

            return new KillPassword(bytes[0], bytes[1], bytes[2], bytes[3]);
        }

        public static KillPassword getNewInstance(byte b0, byte b1, byte b2, byte b3) {
            return new KillPassword(b0, b1, b2, b3);
        }

        @Override
        public Type getType() {
            return Type.KillPassword;
        }
    }
}
