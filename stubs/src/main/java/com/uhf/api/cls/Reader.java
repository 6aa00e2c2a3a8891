/*
 * Stand-in for the UHF module maker's reader library com.uhf.api.cls.Reader (a jar with a native
 * library, served by no registry) together with the module behind it. Written from its one caller,
 * com.ralvivan.UhfReaderManager (004): only the members the manager calls. It holds the module's
 * tty open, keeps the parameters set on it and answers inventory, tag access and the NXP custom
 * commands from the Gen2 tags its caller puts in the RF field (FIELD).
 */
package com.uhf.api.cls;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader: opened on the module's tty, it answers from the tags in {@link #FIELD}.
 */
public class Reader {

    /** The tags in the module's RF field, put there by the caller; a killed tag leaves it. */
    public static final List<Tag> FIELD = new CopyOnWriteArrayList<>();

    /** The module's highest antenna power, in 0.01 dBm. */
    private static final int MAX_POWER = 3000;
    /** How long the module takes for one round of asynchronous reading, in ms. */
    private static final int ASYNC_ROUND_MS = 50;

    private final Map<Mtr_Param, Object> params = new EnumMap<>(Mtr_Param.class);
    private final Queue<Tag> found = new ArrayDeque<>();
    private volatile FileChannel port;
    private volatile boolean asyncReading;

    /** Opens the reader with the module's power-on parameters. */
    public Reader() {
        for (Mtr_Param p : Mtr_Param.values())
            params.put(p, 0);
        params.put(Mtr_Param.MTR_PARAM_RF_MAXPOWER, MAX_POWER);
        params.put(Mtr_Param.MTR_PARAM_POTL_GEN2_Q, 0xFF);
        params.put(Mtr_Param.MTR_PARAM_POTL_GEN2_BLF, 250);
        params.put(Mtr_Param.MTR_PARAM_POTL_GEN2_MAXEPCLEN, 96);
        AntPowerConf power = new AntPowerConf();
        power.antcnt = 1;
        power.Powers[0] = new AntPower();
        power.Powers[0].antid = 1;
        power.Powers[0].readPower = power.Powers[0].writePower = MAX_POWER;
        params.put(Mtr_Param.MTR_PARAM_RF_ANTPOWER, power);
        Inv_Potls_ST protocols = new Inv_Potls_ST();
        protocols.potlcnt = 1;
        protocols.potls = new Inv_Potl[]{new Inv_Potl()};
        protocols.potls[0].weight = 30;
        protocols.potls[0].potl = SL_TagProtocol.SL_TAG_PROTOCOL_GEN2;
        params.put(Mtr_Param.MTR_PARAM_TAG_INVPOTL, protocols);
        HoptableData_ST hops = new HoptableData_ST();
        hops.htb = new int[0];
        params.put(Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, hops);
        params.put(Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, new EmbededData_ST());
        params.put(Mtr_Param.MTR_PARAM_FREQUENCY_REGION, Region_Conf.RG_NONE);
        params.put(Mtr_Param.MTR_PARAM_TAG_FILTER, null);
    }

    /** Opens the module's tty ({@code rtype}: the manager's fixed 1). */
    public READER_ERR InitReader_Notype(String path, int rtype) {
        if (port != null)
            return READER_ERR.MT_CMD_FAILED_ERR;
        try {
            port = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE);
            return READER_ERR.MT_OK_ERR;
        } catch (IOException e) {
            return READER_ERR.MT_IO_ERR;
        }
    }

    /** Closes the module's tty. */
    public void CloseReader() {
        try {
            if (port != null)
                port.close();
        } catch (IOException ignored) {
            // the port is gone either way
        }
        port = null;
    }

    /** One synchronous inventory round; {@code cnt[0]} gets the number of tags found. */
    public READER_ERR TagInventory_Raw(int[] ants, int antcnt, short timeout, int[] cnt) {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        pause(timeout);
        return inventory(cnt);
    }

    /** Hands on the next tag of the last synchronous round. */
    public READER_ERR GetNextTag(TAGINFO info) {
        return nextTag(info);
    }

    /** Starts asynchronous reading on the module. */
    public READER_ERR AsyncStartReading(int[] ants, int antcnt, int option) {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        asyncReading = true;
        return READER_ERR.MT_OK_ERR;
    }

    /** Stops asynchronous reading. */
    public READER_ERR AsyncStopReading() {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        asyncReading = false;
        return READER_ERR.MT_OK_ERR;
    }

    /** The tags read in the last round of asynchronous reading. */
    public READER_ERR AsyncGetTagCount(int[] cnt) {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        if (!asyncReading)
            return READER_ERR.MT_CMD_FAILED_ERR;
        pause(ASYNC_ROUND_MS);
        return inventory(cnt);
    }

    /** Hands on the next tag of the last asynchronous round. */
    public READER_ERR AsyncGetNextTag(TAGINFO info) {
        return nextTag(info);
    }

    /** Reads {@code blkcnt} words of a bank of the first tag that matches the filter. */
    public READER_ERR GetTagData(int ant, char bank, int addr, int blkcnt, byte[] out, byte[] pwd, short timeout) {
        Tag tag = target(pwd);
        if (tag == null || !tag.allows(bank, addr * 2, (addr + blkcnt) * 2, tag.secures(pwd), false))
            return READER_ERR.MT_CMD_FAILED_ERR;
        System.arraycopy(tag.banks[bank], addr * 2, out, 0, blkcnt * 2);
        return READER_ERR.MT_OK_ERR;
    }

    /** Writes {@code len} bytes into a bank of the first tag that matches the filter. */
    public READER_ERR WriteTagData(int ant, char bank, int addr, byte[] data, int len, byte[] pwd, short timeout) {
        Tag tag = target(pwd);
        if (tag == null || len % 2 != 0 || !tag.allows(bank, addr * 2, addr * 2 + len, tag.secures(pwd), true))
            return READER_ERR.MT_CMD_FAILED_ERR;
        System.arraycopy(data, 0, tag.banks[bank], addr * 2, len);
        tag.storeCrc();
        return READER_ERR.MT_OK_ERR;
    }

    /** Writes the EPC and its length into the PC of the first tag that matches the filter. */
    public READER_ERR WriteTagEpcEx(int ant, byte[] epc, int len, byte[] pwd, short timeout) {
        Tag tag = target(pwd);
        if (tag == null || len % 2 != 0 || !tag.allows(1, 2, 4 + len, tag.secures(pwd), true))
            return READER_ERR.MT_CMD_FAILED_ERR;
        tag.setEpc(Arrays.copyOf(epc, len));
        return READER_ERR.MT_OK_ERR;
    }

    /** Sets the lock bits {@code type} of the areas {@code obj}; needs the access password. */
    public READER_ERR LockTag(int ant, byte obj, short type, byte[] pwd, short timeout) {
        Tag tag = target(pwd);
        if (tag == null || !tag.secures(pwd))
            return READER_ERR.MT_CMD_FAILED_ERR;
        int bits = tag.lockBits;
        for (int area = 0; area < Tag.SHIFT.length; area++) {
            if ((obj & (1 << area)) == 0)
                continue;
            int old = (bits >> Tag.SHIFT[area]) & 3;
            int now = (type >> Tag.SHIFT[area]) & 3;
            if ((old & 1) != 0 && old != now)
                return READER_ERR.MT_CMD_FAILED_ERR;
            bits = bits & ~(3 << Tag.SHIFT[area]) | now << Tag.SHIFT[area];
        }
        tag.lockBits = bits;
        return READER_ERR.MT_OK_ERR;
    }

    /** Kills the first tag that matches the filter: it leaves the field. */
    public READER_ERR KillTag(int ant, byte[] pwd, short timeout) {
        Tag tag = target(null);
        if (tag == null || Arrays.equals(pwd, new byte[4]) || !Arrays.equals(pwd, Arrays.copyOf(tag.banks[0], 4)))
            return READER_ERR.MT_CMD_FAILED_ERR;
        FIELD.remove(tag);
        return READER_ERR.MT_OK_ERR;
    }

    /** Sets a parameter; {@code null} clears the tag filter. */
    public READER_ERR ParamSet(Mtr_Param key, Object val) {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        if (key == Mtr_Param.MTR_PARAM_RF_MAXPOWER)
            return READER_ERR.MT_CMD_FAILED_ERR;
        if (val instanceof int[]) {
            int v = ((int[]) val)[0];
            params.put(key, key == Mtr_Param.MTR_PARAM_POTL_GEN2_Q ? v & 0xFF : v);
        } else if (val instanceof AntPowerConf) {
            AntPower p = ((AntPowerConf) val).Powers[0];
            if (p.readPower > MAX_POWER || p.writePower > MAX_POWER)
                return READER_ERR.MT_CMD_FAILED_ERR;
            params.put(key, copy(val, new AntPowerConf()));
        } else if (val == null || val instanceof Region_Conf) {
            params.put(key, val);
        } else {
            params.put(key, copy(val, newInner(val.getClass())));
        }
        return READER_ERR.MT_OK_ERR;
    }

    /** Reads a parameter into {@code val}: an {@code int[1]}, a {@code Region_Conf[1]} or a struct. */
    public READER_ERR ParamGet(Mtr_Param key, Object val) {
        if (port == null)
            return READER_ERR.MT_IO_ERR;
        Object v = params.get(key);
        if (v == null)
            return READER_ERR.MT_CMD_FAILED_ERR;
        if (val instanceof int[])
            ((int[]) val)[0] = (Integer) v;
        else if (val instanceof Region_Conf[])
            ((Region_Conf[]) val)[0] = (Region_Conf) v;
        else
            copy(v, val);
        return READER_ERR.MT_OK_ERR;
    }

    /** Runs an NXP custom command on the first tag that matches the filter. */
    public READER_ERR CustomCmd(int ant, CustomCmdType type, Object para, Object result) {
        if (type == CustomCmdType.NXP_ChangeEAS) {
            NXPChangeEASPara change = (NXPChangeEASPara) para;
            Tag tag = target(change.AccessPwd);
            if (tag == null || !tag.secures(change.AccessPwd))
                return READER_ERR.MT_CMD_FAILED_ERR;
            tag.eas = change.isSet != 0;
            return READER_ERR.MT_OK_ERR;
        }
        if (type == CustomCmdType.NXP_EASAlarm && port != null) {
            for (Tag tag : FIELD) {
                if (tag.eas && tag.matches((TagFilter_ST) params.get(Mtr_Param.MTR_PARAM_TAG_FILTER))) {
                    ((NXPEASAlarmResult) result).EASdata = tag.easAlarmCode.clone();
                    return READER_ERR.MT_OK_ERR;
                }
            }
        }
        return READER_ERR.MT_CMD_FAILED_ERR;
    }

    private synchronized READER_ERR inventory(int[] cnt) {
        found.clear();
        for (Tag tag : FIELD) {
            if (tag.matches((TagFilter_ST) params.get(Mtr_Param.MTR_PARAM_TAG_FILTER)))
                found.add(tag);
        }
        cnt[0] = found.size();
        return READER_ERR.MT_OK_ERR;
    }

    private synchronized READER_ERR nextTag(TAGINFO info) {
        Tag tag = found.poll();
        if (port == null || tag == null)
            return READER_ERR.MT_CMD_FAILED_ERR;
        byte[] epcBank = tag.banks[1];
        int epcLength = tag.epcLength();
        info.AntennaID = 1;
        info.protocol = SL_TagProtocol.SL_TAG_PROTOCOL_GEN2;
        info.ReadCnt = 1;
        info.RSSI = tag.rssi;
        info.CRC = Arrays.copyOfRange(epcBank, 0, 2);
        info.PC = Arrays.copyOfRange(epcBank, 2, 4);
        info.Epclen = (short) epcLength;
        info.EpcId = Arrays.copyOfRange(epcBank, 4, 4 + epcLength);
        HoptableData_ST hops = (HoptableData_ST) params.get(Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE);
        info.Frequency = hops.lenhtb > 0 ? hops.htb[0] : 0;
        EmbededData_ST embed = (EmbededData_ST) params.get(Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA);
        int from = embed.startaddr * 2;
        if (embed.bytecnt > 0 && tag.allows(embed.bank, from, from + embed.bytecnt, tag.secures(embed.accesspwd), false)) {
            info.EmbededData = Arrays.copyOfRange(tag.banks[embed.bank], from, from + embed.bytecnt);
            info.EmbededDatalen = (short) embed.bytecnt;
        }
        return READER_ERR.MT_OK_ERR;
    }

    /** The first tag in the field that matches the filter and does not refuse the password. */
    private Tag target(byte[] pwd) {
        if (port == null)
            return null;
        for (Tag tag : FIELD) {
            boolean refused = pwd != null && !Arrays.equals(pwd, new byte[4]) && !tag.secures(pwd);
            if (tag.matches((TagFilter_ST) params.get(Mtr_Param.MTR_PARAM_TAG_FILTER)))
                return refused ? null : tag;
        }
        return null;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Object newInner(Class<?> type) {
        try {
            return type.getDeclaredConstructor(Reader.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    /** Copies the public fields of one struct into another; arrays are copied too. */
    private static Object copy(Object from, Object to) {
        try {
            for (Field f : from.getClass().getFields()) {
                Object v = f.get(from);
                if (v != null && v.getClass().isArray()) {
                    Object c = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
                    System.arraycopy(v, 0, c, 0, Array.getLength(v));
                    v = c;
                }
                f.set(to, v);
            }
            return to;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Gen2 tag: its four memory banks (reserved: kill and access password; EPC: CRC, PC, EPC;
     * TID; user), its lock bits and its NXP EAS bit.
     */
    public static class Tag {
        /** Where each area's two lock bits sit: kill password, access password, EPC, TID, user. */
        static final int[] SHIFT = {8, 6, 4, 2, 0};

        final byte[][] banks = new byte[4][];
        /** The Gen2 lock bits, two per area at {@link #SHIFT} (x1: permanent; 1x: locked). */
        public int lockBits;
        /** The NXP EAS bit. */
        public boolean eas;
        /** The code the tag answers the EAS alarm with while its EAS bit is set. */
        public byte[] easAlarmCode = new byte[8];
        /** The signal strength the module reads the tag with. */
        public int rssi = -60;

        /** A tag with the given memory and passwords (4 bytes each); its EPC memory holds 31 words. */
        public Tag(byte[] epc, byte[] tid, byte[] user, byte[] accessPwd, byte[] killPwd) {
            banks[0] = new byte[8];
            System.arraycopy(killPwd, 0, banks[0], 0, 4);
            System.arraycopy(accessPwd, 0, banks[0], 4, 4);
            banks[1] = new byte[4 + 62];
            banks[2] = tid.clone();
            banks[3] = user.clone();
            setEpc(epc);
        }

        /** The EPC, as long as the PC says. */
        public byte[] getEpc() {
            return Arrays.copyOfRange(banks[1], 4, 4 + epcLength());
        }

        int epcLength() {
            return ((banks[1][2] & 0xFF) >> 3) * 2;
        }

        void setEpc(byte[] epc) {
            banks[1][2] = (byte) (epc.length / 2 << 3);
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            storeCrc();
        }

        /** The Gen2 CRC-16 of the PC and EPC, stored in the EPC bank's first word. */
        void storeCrc() {
            int crc = 0xFFFF;
            for (int i = 2; i < 4 + epcLength(); i++) {
                crc ^= (banks[1][i] & 0xFF) << 8;
                for (int k = 0; k < 8; k++)
                    crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
            banks[1][0] = (byte) (~crc >> 8);
            banks[1][1] = (byte) ~crc;
        }

        boolean secures(byte[] pwd) {
            return Arrays.equals(pwd == null ? new byte[4] : pwd, Arrays.copyOfRange(banks[0], 4, 8));
        }

        /**
         * Whether bytes [from, to) of a bank may be read or written: the passwords and every
         * written area need lock bits 0x (open) or 10 with the access password given.
         */
        boolean allows(int bank, int from, int to, boolean secured, boolean write) {
            if (bank < 0 || bank > 3 || from < 0 || to > banks[bank].length)
                return false;
            for (int i = from; i < to; i++) {
                int lock = (lockBits >> SHIFT[bank == 0 ? i / 4 : bank + 1]) & 3;
                if ((write || bank == 0) && (lock == 3 || lock == 2 && !secured))
                    return false;
            }
            return true;
        }

        /** Whether the tag answers the filter's bits at its bit address in the filter's bank. */
        boolean matches(TagFilter_ST f) {
            if (f == null)
                return true;
            boolean same = true;
            for (int i = 0; i < f.flen && same; i++) {
                int bit = f.startaddr + i;
                same = bit / 8 < banks[f.bank].length
                        && ((banks[f.bank][bit / 8] >> (7 - bit % 8)) & 1) == ((f.fdata[i / 8] >> (7 - i % 8)) & 1);
            }
            return same != (f.isInvert != 0);
        }
    }

    /** The library's result codes. */
    public enum READER_ERR {
        MT_OK_ERR, MT_IO_ERR, MT_CMD_FAILED_ERR
    }

    /** The parameters of {@link #ParamSet} and {@link #ParamGet}. */
    public enum Mtr_Param {
        MTR_PARAM_TAG_INVPOTL, MTR_PARAM_READER_IS_CHK_ANT, MTR_PARAM_RF_ANTPOWER, MTR_PARAM_RF_MAXPOWER,
        MTR_PARAM_FREQUENCY_REGION, MTR_PARAM_FREQUENCY_HOPTABLE, MTR_PARAM_POTL_GEN2_SESSION,
        MTR_PARAM_POTL_GEN2_Q, MTR_PARAM_POTL_GEN2_WRITEMODE, MTR_PARAM_POTL_GEN2_BLF,
        MTR_PARAM_POTL_GEN2_MAXEPCLEN, MTR_PARAM_POTL_GEN2_TARGET, MTR_PARAM_POTL_GEN2_TAGENCODING,
        MTR_PARAM_POTL_GEN2_TARI, MTR_PARAM_TAG_FILTER, MTR_PARAM_TAG_EMBEDEDDATA,
        MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI
    }

    /** Tag protocols by their codes. */
    public enum SL_TagProtocol {
        SL_TAG_PROTOCOL_NONE(0x00), SL_TAG_PROTOCOL_ISO180006B(0x03), SL_TAG_PROTOCOL_GEN2(0x05),
        SL_TAG_PROTOCOL_ISO180006B_UCODE(0x06), SL_TAG_PROTOCOL_IPX64(0x07), SL_TAG_PROTOCOL_IPX256(0x08);

        private final int value;

        SL_TagProtocol(int value) {
            this.value = value;
        }

        /** The protocol's code. */
        public int value() {
            return value;
        }

        /** The protocol with this code, or null. */
        public static SL_TagProtocol valueOf(int value) {
            for (SL_TagProtocol p : values())
                if (p.value == value)
                    return p;
            return null;
        }
    }

    /** Frequency regions by their codes. */
    public enum Region_Conf {
        RG_NONE(0x00), RG_NA(0x01), RG_EU(0x02), RG_KR(0x03), RG_PRC(0x06), RG_EU2(0x07), RG_EU3(0x08),
        RG_PRC2(0x0A), RG_OPEN(0xFF);

        private final int value;

        Region_Conf(int value) {
            this.value = value;
        }

        /** The region's code. */
        public int value() {
            return value;
        }

        /** The region with this code, or null. */
        public static Region_Conf valueOf(int value) {
            for (Region_Conf r : values())
                if (r.value == value)
                    return r;
            return null;
        }
    }

    /** The custom commands the module runs, by their codes. */
    public enum CustomCmdType {
        NXP_ChangeEAS(2), NXP_EASAlarm(3);

        private final int value;

        CustomCmdType(int value) {
            this.value = value;
        }

        /** The command's code. */
        public int value() {
            return value;
        }

        /** The command with this code, or null. */
        public static CustomCmdType valueOf(int value) {
            for (CustomCmdType c : values())
                if (c.value == value)
                    return c;
            return null;
        }
    }

    /** The protocols inventoried. */
    public class Inv_Potls_ST {
        public int potlcnt;
        public Inv_Potl[] potls;
    }

    /** One protocol inventoried and its weight. */
    public class Inv_Potl {
        public int weight;
        public SL_TagProtocol potl;
    }

    /** The antennas' power. */
    public class AntPowerConf {
        public int antcnt;
        public AntPower[] Powers = new AntPower[1];
    }

    /** One antenna's read and write power, in 0.01 dBm. */
    public class AntPower {
        public int antid;
        public short readPower;
        public short writePower;
    }

    /** The frequency hop table, in kHz; the first {@code lenhtb} entries count. */
    public class HoptableData_ST {
        public int[] htb;
        public int lenhtb;
    }

    /** Selects the tags whose {@code flen} bits at bit {@code startaddr} of the bank are {@code fdata}. */
    public class TagFilter_ST {
        public int bank;
        public byte[] fdata;
        public int flen;
        public int isInvert;
        public int startaddr;
    }

    /** The memory read with every tag inventoried: {@code bytecnt} bytes from word {@code startaddr}. */
    public class EmbededData_ST {
        public byte[] accesspwd;
        public int bank;
        public int bytecnt;
        public int startaddr;
    }

    /** Sets or clears an NXP tag's EAS bit. */
    public class NXPChangeEASPara {
        public byte[] AccessPwd;
        public int isSet;
        public short TimeOut;
    }

    /** The NXP EAS alarm command. */
    public class NXPEASAlarmPara {
        public byte DR;
        public byte MC;
        public byte TrExt;
        public short TimeOut;
    }

    /** The EAS alarm code answered. */
    public class NXPEASAlarmResult {
        public byte[] EASdata;
    }

    /** A tag inventoried. */
    public class TAGINFO {
        public byte AntennaID;
        public byte[] CRC;
        public byte[] EmbededData;
        public byte[] EpcId;
        public byte[] PC;
        public byte[] Res;
        public short EmbededDatalen;
        public short Epclen;
        public int Frequency;
        public int Phase;
        public int ReadCnt;
        public int RSSI;
        public int TimeStamp;
        public SL_TagProtocol protocol;
    }
}
