/*
 * Exposes a UHF RFID reader through one shared UhfI object whose instance methods each forward to
 * the UhfReaderManager captured in its constructor and return that manager's result unchanged.
 * init, isInited and uninit map to the manager's initReader, isConnected and closeReader.
 * Inventory results reach the caller through an OnNewTagInventoried callback handed to
 * startInventory. The nested enums carry the integer codes exchanged with the manager, and each
 * valueOf(int) maps a code back or yields null. UII parses a two-byte PC followed by EPC bytes,
 * and the PC's length field decides how many EPC bytes are taken.
 */
package com.ralvivan.iot.support.openapi.uhf;

import com.ralvivan.BytesBuilder;
import com.ralvivan.UhfReaderManager;

import java.util.Arrays;

public class UhfI {
    /**
     * Created lazily by getInstance and never replaced or cleared afterward.
     */
    private static UhfI mSinglton;
    /**
     * Taken once from UhfReaderManager.getInstance when the singleton is built, and every reader
     * call goes through it.
     */
    private UhfReaderManager control;

    private UhfI() {
        control = UhfReaderManager.getInstance();
    }

    public static UhfI getInstance() {
        // The instance is built only on the first call and later calls return the same object, so
        // the manager reference is captured once.
        if (null == mSinglton) {
            mSinglton = new UhfI();
        }
        return mSinglton;
    }

    /**
     * 初始化uhf模块
     *
     * @return 初始化结果
     */
    public boolean init() {
        // Returns the manager's initReader result directly and keeps no state here, so isInited
        // reflects the manager's connection check rather than this return value.
        return control.initReader();
    }

    /**
     * @brief 反初始化uhf模块
     */
    public void uninit() {
        // The singleton and its manager reference stay in place after closing, so init can be
        // called again on the same object.
        control.closeReader();
    }

    /**
     * @return true 如果uhf是打开的
     * @brief 判断uhf模块是否已经初始化
     */
    public boolean isInited() {
        // The answer tracks the manager's connection state, not whether init was called through
        // this class.
        return control.isConnected();
    }


    /**
     * @brief 开始盘点
     */
    public boolean startInventory(OnNewTagInventoried result) {
        // The callback is passed to the manager unchanged, and the manager decides when
        // onNewUiiReceived runs; the boolean is the manager's start result.
        return control.startInventory(result);
    }

    /**
     * @brief 停止盘点
     */
    public void stopInventory() {
        // No result is returned, and the manager's stopInventory is called without checking
        // whether inventory was running.
        control.stopInventory();
    }

    /**
     * Picks the target tag by an ST_TagFilter match, while readTagByUII does the same read but
     * names the tag by a parsed UII. startaddr and blkcnt pass through unchanged, so their units
     * are whatever readTagData expects.
     */
    public byte[] readTag(Bank bank, int startaddr, int blkcnt, byte[] accesspwd, ST_TagFilter filter) {
        return control.readTagData(bank, startaddr, blkcnt, accesspwd, filter);
    }

    public byte[] readTagByUII(Bank bank, int startaddr, int blkcnt, byte[] accesspwd, UII uii) {
        return control.readTagDataByUii(bank, startaddr, blkcnt, accesspwd, uii);
    }

    /**
     * Forwards the bank, start address, data and access password with the filter to writeTagData
     * and returns its flag; writeTagByUII is the UII-addressed form.
     */
    public boolean writeTag(Bank bank, int startaddr, byte[] data, byte[] accesspwd, ST_TagFilter filter) {
        return control.writeTagData(bank, startaddr, data, accesspwd, filter);
    }

    public boolean writeTagByUII(Bank bank, int startaddr, byte[] data, byte[] accesspwd, UII uii) {
        return control.writeTagDataByUii(bank, startaddr, data, accesspwd, uii);
    }

    /**
     * Takes no filter or UII, so the choice of tag is left entirely to the manager's writeTagEpc.
     */
    public boolean writeTagEpc(byte[] epc, byte[] accessPwd) {
        return control.writeTagEpc(epc, accessPwd);
    }

    /**
     * The lock object and type are passed as enums, and their int codes (see ST_LockObject and
     * ST_LockType) are read by the manager, not here.
     */
    public boolean lockTag(ST_LockObject Object, ST_LockType Type, byte[] accesspwd, ST_TagFilter filter) {
        return control.lockTag(Object, Type, accesspwd, filter);
    }

    public boolean lockTagByUII(ST_LockObject Object, ST_LockType Type, byte[] accesspwd, UII uii) {
        return control.lockTagByUii(Object, Type, accesspwd, uii);
    }

    /**
     * The kill password and filter are forwarded together, and killTagByUII is the variant that
     * identifies the tag by UII.
     */
    public boolean killTag(byte[] killpwd, ST_TagFilter filter) {
        return control.killTag(killpwd, filter);
    }

    public boolean killTagByUII(byte[] killpwd, UII uii) {
        return control.killTagByUii(killpwd, uii);
    }

    /**
     * Stores the flag through setCheckAntenna, and getAntennaCheck reads it back through
     * isCheckAntenna as a boxed Boolean.
     */
    public boolean setAntennaCheck(boolean check) {
        return control.setCheckAntenna(check);

    }

    public Boolean getAntennaCheck() {
        return control.isCheckAntenna();
    }


    /**
     * Read and write power travel together in one ST_AntPower. getMaxPower returns the manager's
     * value, and this class does not compare setAntennaPower input against it.
     */
    public boolean setAntennaPower(ST_AntPower power) {
        return control.setAntPower(power);
    }

    public ST_AntPower getAntennaPower() {
        return control.getAntPower();
    }

    public Integer getMaxPower() {
        return control.getMaxPower();
    }

    /**
     * Passes the region enum through, and getRegion returns whatever ST_RegionConf the manager
     * produces.
     */
    public boolean setRegion(ST_RegionConf region) {
        return control.setRegion(region);
    }

    public ST_RegionConf getRegion() {
        return control.getRegion();
    }

    /**
     * The hop table travels as an ST_HoptableData holder together with its separate lenhtb count.
     */
    public boolean setFrequencyHoptable(ST_HoptableData data) {
        return control.setHoptable(data);
    }

    public ST_HoptableData getFrequencyHoptable() {
        return control.getHoptable();
    }

    public boolean setSession(ST_Session session) {
        return control.setSession(session);
    }

    public ST_Session getSession() {
        return control.getSession();
    }

    /**
     * q is forwarded without a range check here, so any bounds are the manager's.
     */
    public boolean setQ(int q) {
        return control.setQ(q);
    }

    public Integer getQ() {
        return control.getQ();
    }


    public boolean setWriteMode(ST_WriteMode mode) {
        return control.setWriteMode(mode);
    }


    public ST_WriteMode getWriteMode() {
        return control.getWriteMode();
    }

    public boolean setBLF(ST_BLF blf) {
        return control.setBlf(blf);
    }

    public ST_BLF getBLF() {
        return control.getBlf();
    }

    public boolean setMaxLength(ST_MaxLength maxlen) {
        return control.setMaxLength(maxlen);
    }

    public ST_MaxLength getMaxLength() {
        return control.getMaxLength();
    }

    public boolean setTarget(ST_Target target) {
        return control.setTarget(target);
    }

    public ST_Target getTarget() {
        return control.getTarget();
    }

    public boolean setCode(ST_Code code) {
        return control.setCode(code);
    }

    public ST_Code getCode() {
        return control.getCode();
    }

    /**
     * @brief set tari
     */
    public boolean setTari(ST_Tari tari) {
        return control.setTari(tari);
    }

    /**
     * @brief get tari
     */
    public ST_Tari getTari() {
        return control.getTari();
    }

    /**
     * Passes a filter to the manager's setTagFilter, while readTag, writeTag, lockTag, killTag and
     * the EAS commands receive their own filter arguments independently of this one.
     */
    public boolean setTagFilter(ST_TagFilter filter) {
        return control.setTagFilter(filter);
    }

    public ST_TagFilter getTagFilter() {
        return control.getTagFilter();
    }

    /**
     * The bank, start, byte count and password in ST_EmbededData are forwarded unchecked, and
     * setEmbededDataUnique forwards to setUniqueByEmbededData.
     */
    public boolean setEmbededData(ST_EmbededData data) {
        return control.setEmbededData(data);
    }

    public ST_EmbededData getEmbededData() {
        return control.getEmbededData();
    }

    public boolean setEmbededDataUnique(boolean unique) {
        return control.setUniqueByEmbededData(unique);
    }

    public Boolean getEmbededDataUniqueState() {
        return control.isUniqueByEmbededData();
    }

    /**
     * Forwards the flag to setRecordHighestRssi, and getRecordHighestRssi reads it back with
     * isRecordHighestRssi.
     */
    public boolean setRecordHighestRssi(boolean unique) {
        return control.setRecordHighestRssi(unique);
    }

    public Boolean getRecordHighestRssi() {
        return control.isRecordHighestRssi();
    }

    /**
     * Fast mode here is the manager's asynchronous reading: enabling calls startAsyncReading with
     * the return-data filter and pause-time code, disabling calls resetAsyncConfig, and isFastMode
     * asks isAsyncReading.
     */
    public void enableFastMode(ST_ReturnDataFilter filter, ST_PauseTimePer pausetimeper) {
        control.startAsyncReading(filter, pausetimeper);
    }

    public void disableFastMode() {
        control.resetAsyncConfig();
    }

    public boolean isFastMode() {
        return control.isAsyncReading();
    }

    /**
     * Both custom commands address tags through an ST_TagFilter. The change call returns only
     * success, while the alarm call returns an ST_NXPEASAlarmResult from the manager.
     */
    public boolean setCustomCmdChangeEAS(ST_NXPChangeEASPara para, ST_TagFilter filter) {
        return control.changeNxpEas(para, filter);
    }

    public ST_NXPEASAlarmResult setCustomCmdEASAlarm(ST_NXPEASAlarmPara para, ST_TagFilter filter) {
        return control.nxpEasAlarm(para, filter);
    }

    /**
     * Callers subclass this and override onNewUiiReceived to receive tags from an inventory
     * started with startInventory.
     */
    public static abstract class OnNewTagInventoried {
        /**
         * @brief 成功读取到一张新的标签，回调此函数
         */
        public abstract void onNewUiiReceived(ST_TagInfo newTagUii);
    }

    /**
     * value() gives the integer code that is passed on. valueOf(int) maps 0–3 back and returns
     * null for any other code, e.g. valueOf(4), and it sits beside the enum's built-in
     * valueOf(String).
     */
    public static enum Bank {
        Reserved(0),  //0
        UII(1),         //1
        TID(2),         //2
        User(3),        //3
        ;

        private int mBankId;

        private Bank(int bankid) {
            mBankId = bankid;
        }

        public int value() {
            return mBankId;
        }

        public static Bank valueOf(int value) {
            switch (value) {
                case 0:
                    return Reserved;
                case 1:
                    return UII;
                case 2:
                    return TID;
                case 3:
                    return User;
                default:
                    return null;
            }
        }


    }

    /**
     * The protocol codes are sparse: 0x01, 0x02 and 0x04 have no constant, so valueOf returns null
     * for them as it does for any unknown code.
     */
    public static enum ST_TagProtocol {
        SL_TAG_PROTOCOL_NONE(0x00),
        SL_TAG_PROTOCOL_ISO180006B(0x03),
        SL_TAG_PROTOCOL_GEN2(0x05),
        SL_TAG_PROTOCOL_ISO180006B_UCODE(0x06),
        SL_TAG_PROTOCOL_IPX64(0x07),
        SL_TAG_PROTOCOL_IPX256(0x08),
        ;
        int p_v;

        ST_TagProtocol(int value) {
            p_v = value;
        }

        public int value() {
            return p_v;
        }

        public static ST_TagProtocol valueOf(int x) {
            switch (x) {
                case 0x00:
                    return SL_TAG_PROTOCOL_NONE;
                case 0x03:
                    return SL_TAG_PROTOCOL_ISO180006B;
                case 0x05:
                    return SL_TAG_PROTOCOL_GEN2;
                case 0x06:
                    return SL_TAG_PROTOCOL_ISO180006B_UCODE;
                case 0x07:
                    return SL_TAG_PROTOCOL_IPX64;
                case 0x08:
                    return SL_TAG_PROTOCOL_IPX256;
                default:
                    return null;
            }
        }
    }

    /**
     * Region codes do not follow declaration order, so valueOf matches on the code rather than the
     * ordinal. valueOf(10) gives RG_PRC2, valueOf(255) gives RG_OPEN, and unlisted codes such as
     * 4, 5 or 9 give null.
     */
    public static enum ST_RegionConf {
        RG_NONE(0x00),
        RG_NA(0x01),
        RG_EU(0x02),
        RG_EU2(0x07),
        RG_EU3(0x08),
        RG_KR(0x03),
        RG_PRC(0x06),
        RG_PRC2(0x0A),
        RG_OPEN(0xFF),
        ;
        int p_v;

        ST_RegionConf(int value) {
            p_v = value;
        }

        public int value() {
            return p_v;
        }

        public static ST_RegionConf valueOf(int val) {
            switch (val) {
                case 0:
                    return RG_NONE;
                case 1:
                    return RG_NA;
                case 2:
                    return RG_EU;
                case 7:
                    return RG_EU2;
                case 8:
                    return RG_EU3;
                case 3:
                    return RG_KR;
                case 6:
                    return RG_PRC;
                case 10:
                    return RG_PRC2;
                case 255:
                    return RG_OPEN;
                default:
                    return null;
            }
        }
    }

    /**
     * htb is preallocated with 100 slots regardless of lenhtb, which is a separate count kept
     * alongside it.
     */
    public static class ST_HoptableData {
        public int[] htb = new int[100];
        public int lenhtb;
    }

    /**
     * Groups the bank, start address, byte count and access password used for embedded data, and
     * none of these fields is validated here.
     */
    public static class ST_EmbededData {
        public Bank bank;
        public int startaddr;
        public int bytecnt;
        public byte[] accesspwd;
    }

    /**
     * Each lock object is a single distinct bit (0x01, 0x02, 0x04, 0x08, 0x10).
     */
    public static enum ST_LockObject {
        LOCK_OBJECT_KILL_PASSWORD(0x01),
        LOCK_OBJECT_ACCESS_PASSWD(0x02),
        LOCK_OBJECT_BANK1(0x04),
        LOCK_OBJECT_BANK2(0x08),
        LOCK_OBJECT_BANK3(0x10),
        ;
        int p_v;

        private ST_LockObject(int value) {
            p_v = value;
        }

        public int value() {
            return p_v;
        }
    }

    /**
     * Each object owns a two-bit field in the code: kill password bits 9–8, access password bits
     * 7–6, bank 1 bits 5–4, bank 2 bits 3–2 and bank 3 bits 1–0. LOCK sets the field's high bit
     * and PERM_LOCK sets both, e.g. BANK2_LOCK 0x008 and BANK2_PERM_LOCK 0x00C. Every UNLOCK is
     * 0x000, so the unlock constants cannot be told apart by value.
     */
    public static enum ST_LockType {
        KILL_PASSWORD_UNLOCK(0x000),
        KILL_PASSWORD_LOCK(0x200),
        KILL_PASSWORD_PERM_LOCK(0x300),
        ACCESS_PASSWD_UNLOCK(0x000),
        ACCESS_PASSWD_LOCK(0x080),
        ACCESS_PASSWD_PERM_LOCK(0x0C0),
        BANK1_UNLOCK(0x000),
        BANK1_LOCK(0x020),
        BANK1_PERM_LOCK(0x030),
        BANK2_UNLOCK(0x000),
        BANK2_LOCK(0x008),
        BANK2_PERM_LOCK(0x00C),
        BANK3_UNLOCK(0x000),
        BANK3_LOCK(0x002),
        BANK3_PERM_LOCK(0x003),
        ;
        int p_v;

        private ST_LockType(int val) {
            p_v = val;
        }

        public int value() {
            return p_v;
        }
    }

    /**
     * AccessPwd is preallocated at four bytes, and isSet and TimeOut are plain fields passed with
     * it to changeNxpEas.
     */
    public static class ST_NXPChangeEASPara {
        public byte[] AccessPwd = new byte[4];
        public int isSet;
        public short TimeOut;
    }

    public static class ST_NXPEASAlarmPara {
        public byte DR;
        public byte MC;
        public byte TrExt;
        public short TimeOut;
    }

    /**
     * EASdata is preallocated with eight bytes.
     */
    public static class ST_NXPEASAlarmResult {
        public byte[] EASdata = new byte[8];
    }

    /**
     * Session codes 0–3 match S0–S3, and valueOf returns null outside that range. Unlike Bank, the
     * code is read with getValue().
     */
    public static enum ST_Session {
        S0(0x00),
        S1(0x01),
        S2(0x02),
        S3(0x03),
        ;

        private int value;

        private ST_Session(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static ST_Session valueOf(int i) {
            switch (i) {
                case 0x00:
                    return S0;
                case 0x01:
                    return S1;
                case 0x02:
                    return S2;
                case 0x03:
                    return S3;
                default:
                    return null;
            }
        }
    }

    /**
     * CHAR is code 0 and BLOCK code 1, and valueOf returns null for any other code.
     */
    public static enum ST_WriteMode {
        CHAR(0x00),
        BLOCK(0x01),
        ;

        int value;

        ST_WriteMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static ST_WriteMode valueOf(int i) {
            switch (i) {
                case 0x00:
                    return CHAR;
                case 0x01:
                    return BLOCK;
                default:
                    return null;
            }
        }
    }

    /**
     * The code equals the number in the name (BLF_250 is 250), so values between the listed ones,
     * e.g. 300, give null from valueOf.
     */
    public static enum ST_BLF {
        BLF_40(40),
        BLF_250(250),
        BLF_400(400),
        BLF_640(640),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_BLF(int value) {
            this.value = value;
        }

        public static ST_BLF valueOf(int i) {
            switch (i) {
                case 40:
                    return BLF_40;
                case 250:
                    return BLF_250;
                case 400:
                    return BLF_400;
                case 640:
                    return BLF_640;
                default:
                    return null;
            }
        }
    }

    /**
     * Only 96 and 496 are codes, so valueOf returns null for anything else, including lengths in
     * between.
     */
    public static enum ST_MaxLength {
        LEN_96(96),
        LEN_496(496),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_MaxLength(int value) {
            this.value = value;
        }

        public static ST_MaxLength valueOf(int i) {
            switch (i) {
                case 96:
                    return LEN_96;
                case 496:
                    return LEN_496;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes 0–3 follow declaration order (A, B, AB, BA), and any other code gives null.
     */
    public static enum ST_Target {
        A(0),
        B(1),
        AB(2),
        BA(3),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_Target(int value) {
            this.value = value;
        }

        public static ST_Target valueOf(int i) {
            switch (i) {
                case 0:
                    return A;
                case 1:
                    return B;
                case 2:
                    return AB;
                case 3:
                    return BA;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes 0–3 follow declaration order, so M4 is code 2, not 4, and valueOf(4) is null.
     */
    public static enum ST_Code {
        FM0(0),
        M2(1),
        M4(2),
        M8(3),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_Code(int value) {
            this.value = value;
        }

        public static ST_Code valueOf(int i) {
            switch (i) {
                case 0:
                    return FM0;
                case 1:
                    return M2;
                case 2:
                    return M4;
                case 3:
                    return M8;
                default:
                    return null;
            }
        }
    }

    /**
     * The code is an index, not the number in the name: TARI_12d5 is 1 and TARI_6d25 is 2.
     */
    public static enum ST_Tari {
        TARI_25(0),
        TARI_12d5(1),
        TARI_6d25(2),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_Tari(int value) {
            this.value = value;
        }

        public static ST_Tari valueOf(int i) {
            switch (i) {
                case 0:
                    return TARI_25;
                case 1:
                    return TARI_12d5;
                case 2:
                    return TARI_6d25;
                default:
                    return null;
            }
        }
    }

    /**
     * The code is an index while the name steps by five, so PER_n has code n/5: PER_25 is 5 and
     * PER_50 is 10. valueOf accepts 0–10 and returns null otherwise.
     */
    public static enum ST_PauseTimePer {
        PER_0(0),
        PER_5(1),
        PER_10(2),
        PER_15(3),
        PER_20(4),
        PER_25(5),
        PER_30(6),
        PER_35(7),
        PER_40(8),
        PER_45(9),
        PER_50(10),
        ;

        int value;

        public int getValue() {
            return this.value;
        }

        private ST_PauseTimePer(int value) {
            this.value = value;
        }

        public static ST_PauseTimePer valueOf(int i) {
            switch (i) {
                case 0:
                    return PER_0;
                case 1:
                    return PER_5;
                case 2:
                    return PER_10;
                case 3:
                    return PER_15;
                case 4:
                    return PER_20;
                case 5:
                    return PER_25;
                case 6:
                    return PER_30;
                case 7:
                    return PER_35;
                case 8:
                    return PER_40;
                case 9:
                    return PER_45;
                case 10:
                    return PER_50;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes 0–11 follow declaration order, and valueOf maps them back or returns null.
     */
    public static enum ST_CustomCmdType {
        NXP_SetReadProtect(0), NXP_ResetReadProtect(1), NXP_ChangeEAS(2), NXP_EASAlarm(3), NXP_Calibrate(4),
        ALIEN_Higgs2_PartialLoadImage(5), ALIEN_Higgs2_FullLoadImage(6),
        ALIEN_Higgs3_FastLoadImage(7), ALIEN_Higgs3_LoadImage(8), ALIEN_Higgs3_BlockReadLock(9), ALIEN_Higgs3_BlockPermaLock(10),
        IMPINJ_M4_Qt(11),

        ;
        /**
         * The initializer of 0 is overwritten by the constructor for every constant.
         */
        private int value = 0;

        private ST_CustomCmdType(int value) {
            this.value = value;
        }

        public static ST_CustomCmdType valueOf(int value) {
            switch (value) {
                case 0:
                    return NXP_SetReadProtect;
                case 1:
                    return NXP_ResetReadProtect;
                case 2:
                    return NXP_ChangeEAS;
                case 3:
                    return NXP_EASAlarm;
                case 4:
                    return NXP_Calibrate;
                case 5:
                    return ALIEN_Higgs2_PartialLoadImage;
                case 6:
                    return ALIEN_Higgs2_FullLoadImage;
                case 7:
                    return ALIEN_Higgs3_FastLoadImage;
                case 8:
                    return ALIEN_Higgs3_LoadImage;
                case 9:
                    return ALIEN_Higgs3_BlockReadLock;
                case 10:
                    return ALIEN_Higgs3_BlockPermaLock;
                case 11:
                    return IMPINJ_M4_Qt;
                default:
                    return null;
            }
        }

        public int value() {
            return value;
        }
    }

    /**
     * Holds a PC and an EPC parsed from bytes, and instances come only from the static factories
     * because the constructor is private.
     */
    public static final class UII {
        public static class PC {
            /**
             * Always two bytes, and the first byte carries the EPC length field in its top five
             * bits.
             */
            byte[] mbytes = new byte[2];

            private PC(byte[] uiiBytes, int startIndex) throws IllegalArgumentException {
                if (uiiBytes == null) {
                    throw new IllegalArgumentException();
                }
                // Both startIndex and startIndex+1 must be in bounds, so for a 2-byte array only
                // startIndex 0 passes and startIndex 1 throws.
                if (startIndex < 0 ? true : startIndex + 1 >= uiiBytes.length) {
                    throw new IllegalArgumentException();
                }
                mbytes[0] = uiiBytes[startIndex++];
                mbytes[1] = uiiBytes[startIndex++];
            }

            /**
             * Builds a PC from an even, non-negative EPC byte count: the count is halved and
             * shifted left three bits into the first byte, and the second byte is zero. For 12
             * bytes, 12/2 = 6 and 6<<3 = 0x30, which getLengthOfEpcByBytes decodes back to 12.
             * Counts up to 62 round-trip, but 64 gives 32<<3 = 256, which the byte cast turns into
             * 0.
             */
            private PC(int epcLenthBitsNoMoreThan496) throws IllegalArgumentException {
                if (epcLenthBitsNoMoreThan496 % 2 != 0 || epcLenthBitsNoMoreThan496 < 0) {
                    throw new IllegalArgumentException();
                }

                mbytes[1] = 0;

                mbytes[0] = (byte) (epcLenthBitsNoMoreThan496 / 2);
                mbytes[0] = (byte) (mbytes[0] << 3);
            }

            /**
             * unit byte
             */
            int getLengthOfEpcByBytes() {
                // The 0x1f mask strips the sign extension from the byte-to-int conversion. For
                // 0x30, 48>>3 = 6 and 6*2 = 12 bytes. For 0xF8, the int is -8, shifts to -1 and
                // masks to 31, giving 62 bytes.
                int i = mbytes[0];
                i = i >> 3;
                i = i & 0x1f;
                return i * 2;
            }

            /**
             * unit byte
             */
            int getLengthOfAllByBytes() {
                // EPC bytes plus the two PC bytes, e.g. 12 + 2 = 14 for PC byte 0x30.
                return getLengthOfEpcByBytes() + mbytes.length;
            }

            public int getBytesLength() {
                return mbytes.length;
            }

            public byte[] getBytes() {
                // Returns a copy, so callers cannot alter the stored bytes through it.
                return mbytes.clone();
            }

            private Integer hashCodeCache = null;
            @Override
            public int hashCode() {
                // Computed from the bytes on the first call and reused afterward. The bytes are
                // written only in the constructors of this class, so the cached value keeps
                // matching them.
                hashCodeCache =hashCodeCache== null? Arrays.hashCode(mbytes) :hashCodeCache ;
                return hashCodeCache;
            }

            @Override
            public boolean equals(Object pc) {
                if (pc==null){
                    return false;
                }
                if (pc instanceof PC) {
                    // Unequal hashes short-circuit to false, and equal hashes are confirmed by
                    // comparing the bytes, since different arrays can share a hash.
                    if (this.hashCode() == pc.hashCode()) {
                        return Arrays.equals(this.mbytes, ((PC) pc).mbytes);
                    }
                }
                return false;
            }
        }

        private PC mPC;

        public static class EPC {
            /**
             * An exact copy of the EPC slice, sized to the requested length; a length of 0 is
             * allowed and gives an empty EPC.
             */
            byte[] mBytes;

            private EPC(byte[] bytes, int startIndex, int lenBytes) throws IllegalArgumentException {
                if (bytes == null) {
                    throw new IllegalArgumentException();
                }
                // Rejects negative values and any slice past the end. startIndex + lenBytes equal
                // to bytes.length is accepted because the end is exclusive.
                if (startIndex < 0 || lenBytes < 0 || startIndex + lenBytes > bytes.length) {
                    throw new IllegalArgumentException();
                }

                mBytes = new byte[lenBytes];
                for (int i = 0; i < mBytes.length; i++) {
                    mBytes[i] = bytes[startIndex + i];
                }
            }

            public byte[] getBytes() {
                return this.mBytes.clone();
            }

            public int getBytesLength() {
                return this.mBytes.length;
            }

            private Integer hashCodeCache = null;
            @Override
            public int hashCode() {
                // Uses the same lazy caching as PC.hashCode.
                hashCodeCache =hashCodeCache==null? Arrays.hashCode(mBytes) : hashCodeCache;
                return hashCodeCache.intValue();
            }

            @Override
            public boolean equals(Object epc) {
                if (epc==null){
                    return false;
                }
                if (epc instanceof EPC) {
                    if (this.hashCode() == epc.hashCode()) {
                        return Arrays.equals(this.mBytes, ((EPC) epc).mBytes);
                    }
                }
                return false;
            }
        }

        private EPC mEPC;

        /**
         * Parses a UII at startIndex: two PC bytes, then the number of EPC bytes they declare. For
         * {0x30, 0x00, e0..e11} at index 0, the PC gives 12 EPC bytes for a total of 14, which
         * must fit in the array, and the EPC is copied from index 2. Bytes past that total are
         * ignored.
         */
        public static UII getNewInstanceByBytes(final byte[] epcAndPcBytes, final int startIndex) {
            //check null
            if (epcAndPcBytes == null) {
                throw new IllegalArgumentException("uii bytes cant be null,please input a valid value");
            }
            //check start index
            if (startIndex < 0 || (startIndex + 1) >= epcAndPcBytes.length) {
                throw new IllegalArgumentException("start index is invalid");
            }

            UII ret = new UII();
            ret.mPC = new PC(epcAndPcBytes, startIndex);

            int lengthOfUiiBytes = startIndex + ret.mPC.getLengthOfAllByBytes();

            // Fails when the declared EPC length runs past the array end, e.g. PC 0x30 followed by
            // only 10 bytes.
            if (lengthOfUiiBytes > epcAndPcBytes.length) {
                throw new IllegalArgumentException("uii or start is invalid");
            }

            ret.mEPC = new EPC(epcAndPcBytes, startIndex + ret.mPC.getBytesLength(), ret.mPC.getLengthOfEpcByBytes());
            return ret;
        }

        /**
         * Builds a UII from a bare EPC by deriving the PC from its length. Its two checks compare
         * the array length with startIndex and with lengthBytes separately, and the EPC
         * constructor still throws if start plus length overruns.
         */
        private static UII _getNewDefaultInstanceByEpc(final byte[] epcBytes, final int startIndex, final int lengthBytes) {
            if (epcBytes == null) {
                throw new IllegalArgumentException("the epc connt be null,please input a valid epc");
            }
            if (epcBytes.length <= startIndex) {
                throw new IllegalArgumentException("the epc byte's length is no more than start index,please ensure yout epc or start index is correct ");
            }
            if (epcBytes.length < lengthBytes) {
                throw new IllegalArgumentException("the epc byte's length is no more than end index,please ensure yout epc or end index is correct ");
            }
            UII ret = new UII();

            ret.mEPC = new EPC(epcBytes, startIndex, lengthBytes);

            // PC(int) rejects odd lengths, so a 7-byte EPC throws IllegalArgumentException here.
            ret.mPC = new PC(ret.mEPC.getBytesLength());
            return ret;
        }

        private UII() throws IllegalArgumentException {
        }

        public byte[] getBytes() {
            // Serialises as the PC bytes followed by the EPC bytes, both taken from copies, which
            // is the layout getNewInstanceByBytes parses.
            return BytesBuilder.create().append(this.mPC.getBytes()).append(this.mEPC.getBytes()).toBytes();
        }

        /**
         * get the length of uii
         *
         * @return get the length of uii
         */
        public int getUiiLength() {
            // Counts both PC and EPC bytes as declared by the PC, e.g. 14 for PC byte 0x30.
            return this.mPC.getLengthOfAllByBytes();
        }

        private int getEpcLength() {
            return this.mPC.getLengthOfEpcByBytes();
        }

        public EPC getEpc() {
            return mEPC;
        }

        public PC getPc() {
            return mPC;
        }

        private Integer hashCodeCache = null;

        @Override
        public int hashCode() {
            // The sum of the EPC and PC hashes, cached after first use.
            hashCodeCache =hashCodeCache==null?(this.mEPC.hashCode() + this.mPC.hashCode()):hashCodeCache;
            return hashCodeCache;
        }

        @Override
        public boolean equals(Object uii) {
            if (uii==null){
                return false;
            }
            if (uii instanceof UII) {
                if (this.hashCode() == uii.hashCode()) {
                    final UII uii_ = (UII) uii;
                    // Both parts must match, and the hash check above only filters out mismatches
                    // early.
                    return mPC.equals(uii_.mPC) && mEPC.equals(uii_.mEPC);
                }
            }
            return false;
        }
    }

    /**
     * A tag record built from fixed-size buffers: EpcId holds up to 62 bytes and EmbededData 128.
     * Length fields such as Epclen and EmbededDatalen are stored separately from those buffers.
     */
    public static class ST_TagInfo implements Cloneable {
        public ST_TagProtocol protocol;
        public int ReadCnt;
        public int RSSI;
        public byte AntennaID;
        public int Frequency;
        public int TimeStamp;
        public short EmbededDatalen;
        public byte[] EmbededData = new byte[128];
        public byte[] Res = new byte[2];
        public short Epclen;
        public byte[] PC = new byte[2];
        public byte[] CRC = new byte[2];
        public byte[] EpcId = new byte[62];
        public int Phase;


        @Override
        public Object clone() {
            // super.clone is shallow, so the copy shares the EmbededData, Res, PC, CRC and EpcId
            // arrays with the original. Null is returned only if cloning is refused.
            ST_TagInfo o = null;
            try {
                o = (ST_TagInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
            return o;
        }

        public UII getUII() {
            // Passes PC and EpcId to UhfReaderManager.concatArrays and parses the result from
            // index 0. The PC's length field, not Epclen, decides how many EpcId bytes become the
            // EPC.
            return UII.getNewInstanceByBytes(UhfReaderManager.concatArrays(PC, new byte[][]{EpcId}), 0);
        }
    }

    /**
     * Holds the bank, start address, flen and an int isInvert, and fdata is preallocated at 255
     * bytes separately from flen.
     */
    public static class ST_TagFilter {
        public Bank bank;
        public int startaddr;
        public int flen;
        public byte[] fdata = new byte[255];
        public int isInvert;
    }

    /**
     * Read and write power are kept as separate shorts so each can be set on its own.
     */
    public static class ST_AntPower {
        public short readPower;
        public short writePower;
    }

    /**
     * 配置返回数据的过滤器
     */
    public static class ST_ReturnDataFilter {
        /**
         * 是否返回标签读取到的次数
         */
        public boolean isReadCount;
        /**
         * 是否返回标签读取到的信号强度.  true:返回,   false:不返回
         */
        public boolean isRssi;
        /**
         * 是否返回读取到标签的天线
         */
        public boolean isAntenna;
        /**
         * 是否返回读取到的频率。
         */
        public boolean isFrequency;
        /**
         * 是否返回读取到的时间。
         */
        public boolean isTime;
        /**
         * 保留字
         */
        public boolean isRfu;
        /**
         * 是否返回协议。
         */
        public boolean isProtocol;
        /**
         * 是否返回嵌入式数据。
         */
        public boolean isData;

    }
}
