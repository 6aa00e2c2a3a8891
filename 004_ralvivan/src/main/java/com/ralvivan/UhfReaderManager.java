/*
 * Wraps a Reader from the UHF library behind one lazily created instance, together with the
 * SLR1200 module that supplies power and the serial port path. initReader powers the module on and
 * opens the port, and closeReader reverses both. Nearly every other public method first requires a
 * live reader. It then converts UhfI value types into the library's Reader structures, calls
 * ParamSet, ParamGet or a tag command on antenna 1, and reports success only on MT_OK_ERR,
 * returning false or null otherwise. Single-tag commands set a module-wide tag filter before the
 * command and clear it afterwards. Continuous inventory runs on a background thread that polls
 * either synchronously or through the library's async reading, as chosen by startAsyncReading, and
 * hands each tag to a listener until stopInventory or closeReader clears inventoryRunning.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.openapi.uhf.UhfI;
import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the one Reader plus the inventory and async flags that all callers share. Callers must
 * call initReader before any method guarded by Check.require(reader != null), and closeReader to
 * close the port and drop power.
 */
public class UhfReaderManager {

    /**
     * 超高频(UHF)Reader 相关API
     *      将Reader功能封装到UhfReaderManager类
     *      使用单例模式
     */

    private static UhfReaderManager instance;

    /**
     * Null until initReader succeeds, and null again after closeReader or a failed init. Every
     * "init first" check in this class tests this field, not the connected flag.
     */
    private Reader reader;

    // ================================== 模块功能相关 ==================================
    private final SLR1200 slr1200 = SLR1200.getInstance();

    // ================================== 常量参数 ==================================
    // 盘存时命令超时设置 单位毫秒
    private int inventoryTimeout = 50;
    // 其他操作时命令超时设置 单位毫秒
    private int accessTimeout = 1000;


    // ================================== 配置参数 ==================================
    // 标识模块是否已初始化完成
    private boolean connected;
    // 标识盘存状态
    private volatile boolean inventoryRunning;

    // 异步读取抄读参数
    private int readParams = 0;
    // 标识当前盘存是否是异步盘存
    private boolean asyncMode;

    /**
     * The first call creates the instance and later calls return that same object, so the reader,
     * the flags and readParams are shared by everyone who uses this class.
     */
    public static UhfReaderManager getInstance() {
        if (instance == null)
            instance = new UhfReaderManager();
        return instance;
    }

    // ================================================================================
    // =========================================  init  ===============================
    // ================================================================================

    /**
     * 初始化UHF模块: 打开模块电源并打开串口
     *
     * @return 是否成功
     */
    public boolean initReader() {
        // The port cannot be opened without module power. When powerOn fails, no Reader is created
        // and reader, connected and power state are left as they were.
        boolean isPower = slr1200.powerOn();
        if (!isPower) return false;

        // A new Reader object is created on each call. The previous one is not closed here.
        reader = new Reader();
        // InitReader_Notype opens the path reported by slr1200. Only MT_OK_ERR counts as
        // connected; every other code takes the failure path below.
        Reader.READER_ERR er = reader.InitReader_Notype(slr1200.serialportPath(), 1);
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            // connected is true only between a successful initReader and the next failed init or
            // closeReader.
            connected = true;
            return true;
        }
        // On failure the reader is dropped, so every Check.require(reader != null) afterwards
        // fails until a later init succeeds, and the module is powered off.
        connected = false;
        reader = null;
        slr1200.powerOff();
        return false;
    }

    /**
     * 关闭UHF模块, 关闭串口, 关闭模块电源
     */
    public void closeReader() {
        // The module is powered off after the serial port is closed; the inventory thread ends.
        if (reader != null) reader.CloseReader();
        // The field is dropped even if CloseReader fails, so later guarded calls hit the "init
        // first" check until initReader succeeds again.
        reader = null;
        // The volatile flag is cleared here because a running InventoryThread checks it before
        // each pass. That thread keeps its own copy of the old reader for the pass it is in.
        inventoryRunning = false;
        slr1200.powerOff();
        connected = false;
        // Only asyncMode is cleared and readParams keeps its value. This is harmless because
        // startAsyncReading, the only place that turns async mode back on, overwrites readParams
        // first.
        clearAsyncFlag();
    }

    /**
     * Unlike resetAsyncConfig, this leaves readParams untouched.
     */
    private void clearAsyncFlag() {
        asyncMode = false;
    }


    // ================================================================================
    // =========================================  Parameters  =========================
    // ================================================================================

    /**
     * 判断模块是否已初始化, 是否打开串口
     */
    public boolean isConnected() {
        // Reports the flag set by initReader and closeReader. No other method consults it; they
        // test reader instead.
        return connected;
    }


    // ================================================================================
    // =========================================  Inventory & Access  =================
    // ================================================================================

    /**
     * 开始盘存标签
     *
     * @param listener 监听盘存到的标签的监听器
     * @return 是否成功
     */
    public boolean startInventory(UhfI.OnNewTagInventoried listener) {
        // Requires initReader to have succeeded. The listener is handed to the thread as given and
        // is called once per tag read.
        Check.require(reader != null, "init first");
        Reader.READER_ERR er;

        // In async mode the module must be told to start reading, with the readParams packed by
        // startAsyncReading, before the thread polls counts. If that start fails, no thread is
        // created and inventoryRunning stays as it was.
        if (asyncMode) {
            // The antenna list {1} with count 1 limits reading to antenna 1, the same antenna used
            // by every command in this class.
            er = reader.AsyncStartReading(new int[]{1}, 1, readParams);
            if (er != Reader.READER_ERR.MT_OK_ERR) {
                return false;
            }
        }

        // The flag is set before start() so that the thread's first loop check already sees true
        // and the thread does not exit at once.
        inventoryRunning = true;
        // Each call starts a separate thread. It polls until inventoryRunning becomes false from
        // stopInventory, closeReader or an async error inside the loop.
        new InventoryThread(listener).start();
        return true;
    }

    /**
     * 停止盘存标签
     */
    public void stopInventory() {
        Check.require(reader != null, "init first");
        // In async mode the module stops reading before the flag clears. The thread leaves its
        // loop at the next check, after finishing the tags of its current pass.
        if (asyncMode)
            reader.AsyncStopReading();
        inventoryRunning = false;

    }

    /**
     * 读取标签数据
     *
     * @param bank              读取标签数据bank
     * @param startaddr         起始字地址
     * @param blkcnt            要读取的字数量
     * @param accessPassword    密码(如果为null, 使用全0密码)
     * @param targetTagCallback 目标标签设定
     * @return 读取的字内容(2 * blkcnt 个字节), 失败返回null
     */
    public byte[] readTagData(UhfI.Bank bank, int startaddr, int blkcnt, byte[] accessPassword,
                              UhfI.ST_TagFilter targetTagCallback) {
        // bank must be non-null because its value() is passed as the bank code. blkcnt is used
        // directly to size the buffer.
        Check.require(reader != null, "init first");
        Check.require(bank != null, "bank is null");

        Reader.READER_ERR er;
        // A null password becomes a new 4-byte array, so the library always receives a 4-byte
        // password argument.
        if (accessPassword == null) accessPassword = new byte[4];
        // 指定操作标签
        setTagFilter(targetTagCallback);
        // 读取相关bank标签
        byte[] data = new byte[2 * blkcnt];
        // A word is 16 bits, hence the 2 * blkcnt buffer: blkcnt 4 reads 8 bytes starting at word
        // address startaddr. The read runs whatever setTagFilter returned. A null
        // targetTagCallback means setTagFilter cleared the filter, so no tag selection applies.
        er = reader.GetTagData(1,
                (char) bank.value(), startaddr, blkcnt, data, accessPassword, (short) accessTimeout
        );

        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        // The filter was cleared above on both outcomes. data is returned only on MT_OK_ERR; any
        // other code yields null and the buffer is discarded.
        return er == Reader.READER_ERR.MT_OK_ERR ? data : null;
    }

    /**
     * 读取标签数据，使用指定UII的方式
     * 这个方法会使用{@link #readTagData(UhfI.Bank, int, int, byte[], UhfI.ST_TagFilter)}执行读取操作
     */
    public byte[] readTagDataByUii(UhfI.Bank bank, int startaddr, int blkcnt, byte[] accessPassword,
                                   UhfI.UII uii) {
        // Only uii is checked here. The reader and bank checks, the filter clean-up and the
        // null-password handling all happen in readTagData.
        Check.require(uii != null, "uii is null");

        // The *ByUii methods all build this same filter on the UII bank, matching the UII bytes
        // from bit address 16 onward, and then delegate to their filter-taking method.
        UhfI.ST_TagFilter targetTagCallback = new UhfI.ST_TagFilter();
        targetTagCallback.bank = UhfI.Bank.UII;
        //目标标签的起始地址为10H
        targetTagCallback.startaddr = 16;
        // The filter data is the UII's bytes, and flen below measures them in bits: a UII of
        // length 12 gives flen 96.
        targetTagCallback.fdata = uii.getBytes();
        //目标标签长度为UII长度。
        targetTagCallback.flen = uii.getUiiLength() * 8;//按位计长度,所以要*8
        targetTagCallback.isInvert = 0;

        // The filter exists only for this one read; readTagData clears it again before returning.
        return readTagData(bank, startaddr, blkcnt, accessPassword, targetTagCallback);
    }

    /**
     * 写标签数据, 往目标标签的某个bank里写数据
     *
     * @param bank              指定写的bank
     * @param startaddr         起始字地址
     * @param data              写的字内容
     * @param accessPassword    密码(如果为null, 使用全0密码)
     * @param targetTagCallback 目标标签设定
     * @return 是否成功
     */
    public boolean writeTagData(UhfI.Bank bank, int startaddr, byte[] data, byte[] accessPassword,
                                UhfI.ST_TagFilter targetTagCallback) {
        // data must be non-null because its length is passed to the library. accessPassword may be
        // null.
        Check.require(reader != null, "init first");
        Check.require(bank != null, "bank is null");
        Check.require(data != null, "data is null");

        Reader.READER_ERR er;
        // The same 4-byte substitution as in readTagData applies to a null password.
        if (accessPassword == null) accessPassword = new byte[4];
        // 指定操作标签
        setTagFilter(targetTagCallback);
        // data.length is passed as the length argument. The filter set on the line above decides
        // which tag is written, and a null targetTagCallback clears any selection.
        er = reader.WriteTagData(1, (char) bank.value(), startaddr, data, data.length, accessPassword, (short) accessTimeout);

        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        // The filter is cleared before this point whatever the write returned.
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 写标签数据, 往目标标签的某个bank里写数据，使用指定UII的方式
     * 这个方法使用{@link #writeTagData(UhfI.Bank, int, byte[], byte[], UhfI.ST_TagFilter)}执行操作
     */
    public boolean writeTagDataByUii(UhfI.Bank bank, int startaddr, byte[] data, byte[] accessPassword,
                                     UhfI.UII uii) {
        // Only uii is validated here. writeTagData checks reader, bank and data and handles a null
        // password.
        Check.require(uii != null, "uii is null");

        UhfI.ST_TagFilter targetTagCallback = new UhfI.ST_TagFilter();
        targetTagCallback.bank = UhfI.Bank.UII;
        //目标标签的起始地址为10H
        targetTagCallback.startaddr = 16;
        // The UII bank filter is built as in readTagDataByUii: startaddr 16, the UII bytes, and a
        // length in bits (length × 8).
        targetTagCallback.fdata = uii.getBytes();
        //目标标签长度为UII长度。
        targetTagCallback.flen = uii.getUiiLength() * 8;//按位计长度,所以要*8
        targetTagCallback.isInvert = 0;

        return writeTagData(bank, startaddr, data, accessPassword, targetTagCallback);
    }

    /**
     * 写标签epc
     *
     * @param data           需要写的epc
     * @param accessPassword 密码(如果为null, 使用全0密码)
     * @return 是否成功
     */
    public boolean writeTagEpc(byte[] data, byte[] accessPassword) {
        // Unlike the bank write methods, this method neither sets nor clears a tag filter. Any
        // filter left by a direct setTagFilter call stays set on the module during WriteTagEpcEx.
        Check.require(reader != null, "init first");
        Check.require(data != null, "data is null");

        Reader.READER_ERR er;
        // A null password is replaced by a new 4-byte array, as in the read and write methods.
        if (accessPassword == null) accessPassword = new byte[4];
        // The EPC is written on antenna 1 with data.length as its length, using accessTimeout
        // (1000 ms) cast to short.
        er = reader.WriteTagEpcEx(1, data, data.length, accessPassword, (short) accessTimeout);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }


    /**
     * 锁定标签区域
     *
     * @param LockObject        需要锁定的区域
     * @param LockType          区域锁定类型
     * @param accessPassword    密码
     * @param targetTagCallback 目标标签设定
     * @return 是否成功
     */
    public boolean lockTag(UhfI.ST_LockObject LockObject, UhfI.ST_LockType LockType,
                           byte[] accessPassword, UhfI.ST_TagFilter targetTagCallback) {
        // Unlike read and write, lockTag gives no default password: accessPassword must be
        // non-null or the require check fires before any filter is set.
        Check.require(reader != null, "init first");
        Check.require(LockObject != null, "lockObject is null");
        Check.require(LockType != null, "lockType is null");
        Check.require(accessPassword != null, "accessPassword is null");

        Reader.READER_ERR er;
        // 指定操作标签
        setTagFilter(targetTagCallback);
        // The lock object's value is narrowed to byte and the lock type's to short, the widths
        // LockTag takes. Values outside those ranges would be truncated by the casts.
        er = reader.LockTag(1, (byte) LockObject.value(), (short) LockType.value(), accessPassword, (short) accessTimeout);
        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        // Success depends only on the LockTag result. The filter was cleared on the line above
        // either way.
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 锁定标签区域, 使用指定UII的方式
     * 使用{@link #lockTag(UhfI.ST_LockObject, UhfI.ST_LockType, byte[], UhfI.ST_TagFilter)} 方法来锁定目标区域
     */
    public boolean lockTagByUii(UhfI.ST_LockObject LockObject, UhfI.ST_LockType LockType,
                                byte[] accessPassword, UhfI.UII uii) {
        // Delegates to lockTag with the UII-bank filter, so lockTag's own non-null checks,
        // including the password check, still apply.
        Check.require(uii != null, "uii is null");

        UhfI.ST_TagFilter targetTagCallback = new UhfI.ST_TagFilter();
        targetTagCallback.bank = UhfI.Bank.UII;
        //目标标签的起始地址为10H
        targetTagCallback.startaddr = 16;
        targetTagCallback.fdata = uii.getBytes();
        //目标标签长度为UII长度。
        targetTagCallback.flen = uii.getUiiLength() * 8;//按位计长度,所以要*8
        targetTagCallback.isInvert = 0;
        return lockTag(LockObject, LockType, accessPassword, targetTagCallback);
    }

    /**
     * 永久销毁标签
     *
     * @param killPassword      销毁密码
     * @param targetTagCallback 目标标签设定
     * @return 是否成功
     */
    public boolean killTag(byte[] killPassword, UhfI.ST_TagFilter targetTagCallback) {
        // A kill password is mandatory; there is no substitution as there is for access passwords.
        Check.require(reader != null, "init first");
        Check.require(killPassword != null, "killPassword is null");

        Reader.READER_ERR er;

        // 指定操作标签
        setTagFilter(targetTagCallback);
        // KillTag targets whichever tag the filter just set selects. With a null targetTagCallback
        // the filter is cleared and no selection applies.
        er = reader.KillTag(1, killPassword, (short) accessTimeout);
        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 永久销毁标签, 使用指定UII的方式
     * 使用{@link #killTag(byte[], UhfI.ST_TagFilter)}来销毁目标标签
     */
    public boolean killTagByUii(byte[] killPassword, UhfI.UII uii) {
        // Builds the shared UII-bank filter and delegates to killTag, which checks reader and
        // killPassword.
        Check.require(uii != null, "uii is null");

        UhfI.ST_TagFilter targetTagCallback = new UhfI.ST_TagFilter();
        targetTagCallback.bank = UhfI.Bank.UII;
        //目标标签的起始地址为10H
        targetTagCallback.startaddr = 16;
        targetTagCallback.fdata = uii.getBytes();
        //目标标签长度为UII长度。
        targetTagCallback.flen = uii.getUiiLength() * 8;//按位计长度,所以要*8
        targetTagCallback.isInvert = 0;

        return killTag(killPassword, targetTagCallback);
    }


    // ================================================================================
    // =========================================  Settings  ===========================
    // ================================================================================


    /**
     * 设置当前选择的协议列表, 支持多协议
     *
     * @param protocols 需要设置的协议列表
     * @return 是否成功
     */
    public boolean setProtocols(UhfI.ST_TagProtocol... protocols) {
        Check.require(reader != null, "init first");
        // Rejects both a null array and zero arguments. Calling setProtocols() with no arguments
        // fails the check before any structure is built.
        Check.require(protocols != null && protocols.length > 0, "protocol is empty");

        // Inv_Potls_ST and Inv_Potl are inner classes of Reader, so they are created through the
        // live reader instance.
        Reader.Inv_Potls_ST ipst = reader.new Inv_Potls_ST();
        ipst.potlcnt = protocols.length;
        ipst.potls = new Reader.Inv_Potl[ipst.potlcnt];
        for (int i = 0; i < ipst.potlcnt; i++) {
            Reader.Inv_Potl ipl = reader.new Inv_Potl();
            ipl.weight = 30; // 协议权重固定为30
            // Each UhfI protocol maps to the library protocol through its numeric value, and the
            // caller's order is kept in potls.
            ipl.potl = Reader.SL_TagProtocol.valueOf(protocols[i].value());
            ipst.potls[i] = ipl;
        }

        // Every protocol gets the same weight, so only the set of protocols and their order differ
        // between calls.
        Reader.READER_ERR er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, ipst);
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前设置的协议列表
     *
     * @return 设置的协议列表, 出错返回null, 未设置协议, 返回空数组
     */
    public UhfI.ST_TagProtocol[] getProtocols() {
        Check.require(reader != null, "init first");

        // An empty structure is filled in by ParamGet with the module's current protocol list.
        Reader.Inv_Potls_ST ipst = reader.new Inv_Potls_ST();
        Reader.READER_ERR er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, ipst);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            // A null potls on success is reported as an empty array. null is returned only when
            // ParamGet fails, so callers can tell "none set" from an error.
            Reader.Inv_Potl[] potls = ipst.potls;

            List<UhfI.ST_TagProtocol> tagProtocolList = new ArrayList<>();
            if (potls != null) {
                for (Reader.Inv_Potl potl : potls) {
                    // 只读取协议, 不读取权值
                    tagProtocolList.add(UhfI.ST_TagProtocol.valueOf(potl.potl.value()));
                }
            }
            // toArray with a presized array returns a new ST_TagProtocol[] holding exactly the
            // collected entries.
            return tagProtocolList.toArray(new UhfI.ST_TagProtocol[tagProtocolList.size()]);
        }
        return null;
    }


    /**
     * 设置是否检查天线，打开后，当天线未接入或损坏时，模块将返回错误信息
     *
     * @param isCheck 是否检查
     * @return 是否成功
     */
    public boolean setCheckAntenna(boolean isCheck) {
        Check.require(reader != null, "init first");

        // The flag is sent as a one-element int array holding 1 for check and 0 for no check.
        Reader.READER_ERR er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_READER_IS_CHK_ANT, new int[]{isCheck ? 1 : 0});

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前是否启动天线检测功能, 即是否会在未插入天线的情况下报错
     *
     * @return 当前是否启动天线检测功能, 错误返回null
     */
    public Boolean isCheckAntenna() {
        Check.require(reader != null, "init first");

        // Only a returned 1 counts as true. Any other value, including the -1 preset if the module
        // leaves it untouched, becomes false.
        int[] val = {-1};
        Reader.READER_ERR er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_IS_CHK_ANT, val);
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return val[0] == 1;
        }
        // A boxed Boolean is returned so that null can mean the query failed, separate from false.
        return null;
    }



    /**
     * 设置天线工作时的功率
     *
     * @param antPower 需要设置的天线功率
     * @return 是否成功
     */
    public boolean setAntPower(UhfI.ST_AntPower antPower) {
        Check.require(reader != null, "init first");

        // Only antenna 1 is configured: antcnt is 1 and a single AntPower entry carries both
        // powers.
        Reader.AntPowerConf apcf = reader.new AntPowerConf();
        apcf.antcnt = 1;
        Reader.AntPower p = reader.new AntPower();
        p.antid = 1;
        // The read and write power values are copied without range checks. getMaxPower reports the
        // upper limit the module accepts.
        p.readPower = antPower.readPower;
        p.writePower = antPower.writePower;
        apcf.Powers[0] = p;

        Reader.READER_ERR er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, apcf);
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前天线工作时的功率
     *
     * @return 查询到的天线功率, 失败返回null
     */
    public UhfI.ST_AntPower getAntPower() {
        Check.require(reader != null, "init first");

        Reader.AntPowerConf apcf = reader.new AntPowerConf();
        Reader.READER_ERR er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, apcf);

        // The result is accepted only when the module reports exactly one antenna entry; any other
        // count returns null even though ParamGet succeeded.
        if (er == Reader.READER_ERR.MT_OK_ERR && apcf.antcnt == 1) {
            UhfI.ST_AntPower antPower = new UhfI.ST_AntPower();
            antPower.readPower = apcf.Powers[0].readPower;
            antPower.writePower = apcf.Powers[0].writePower;
            return antPower;
        }
        return null;
    }

    /**
     * 获取最大可以设置的天线功率值
     *
     * @return 最大可以设置的天线功率值, 失败返回null
     */
    public Integer getMaxPower() {
        Check.require(reader != null, "init first");
        // The module writes the maximum power into mp[0]; the array starts at 0 and is only read
        // on MT_OK_ERR.
        int[] mp = new int[1];

        Reader.READER_ERR er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_MAXPOWER, mp);
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return mp[0];
        }
        return null;
    }


    /**
     * 设置模块工作频段
     *
     * @param regionConf 需要设置的频段
     * @return 是否成功
     */
    public boolean setRegion(UhfI.ST_RegionConf regionConf) {
        Check.require(reader != null, "init first");
        Check.require(regionConf != null, "region is null");

        Reader.READER_ERR er;

        // The region is mapped to the library's Region_Conf through its numeric value and sent as
        // that enum.
        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, Reader.Region_Conf.valueOf(regionConf.value()));

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取模块当前工作频段
     *
     * @return 工作频段, 失败返回null
     */
    public UhfI.ST_RegionConf getRegion() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;

        // A one-element array lets ParamGet hand back the Region_Conf object.
        Reader.Region_Conf[] rcf = new Reader.Region_Conf[1];
        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, rcf);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_RegionConf r = UhfI.ST_RegionConf.valueOf(rcf[0].value());
            // A module value with no UhfI counterpart becomes RG_NONE rather than null, so null
            // from this method means only that the read failed.
            if (r == null) r = UhfI.ST_RegionConf.RG_NONE;
            return r;
        }
        return null;
    }


    /**
     * 设置模块跳频频点
     *
     * @param hoptableData 需要设置的跳频频点
     * @return 是否成功
     */
    public boolean setHoptable(UhfI.ST_HoptableData hoptableData) {
        Check.require(reader != null, "init first");
        Check.require(hoptableData != null, "hoptableData is null");

        Reader.READER_ERR er;
        // HoptableData_ST is built from the caller's fields. Both the frequency table htb and its
        // count lenhtb come from the argument as given.
        Reader.HoptableData_ST hdst = reader.new HoptableData_ST();
        hdst.lenhtb = hoptableData.lenhtb;
        hdst.htb = hoptableData.htb;

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, hdst);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取模块当前跳频频点
     *
     * @return 当前工作频段的频点, 失败返回null
     */
    public UhfI.ST_HoptableData getHoptable() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        Reader.HoptableData_ST hdst = reader.new HoptableData_ST();

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, hdst);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_HoptableData hto = new UhfI.ST_HoptableData();
            // The frequency table and its length are copied into a new UhfI object. null means
            // ParamGet failed.
            hto.htb = hdst.htb;
            hto.lenhtb = hdst.lenhtb;
            return hto;
        }
        return null;
    }


    /**
     * 配置盘存会话状态, 用来配置反标签碰撞时采用的标识
     *
     * @param session 会话标识
     * @return 是否成功
     */
    public boolean setSession(UhfI.ST_Session session) {
        Check.require(reader != null, "init first");
        Check.require(session != null, "session is null");

        Reader.READER_ERR er;
        // Simple settings such as session, write mode, BLF, EPC length, target, encoding and tari
        // all pass their enum's getValue() as a one-element int array to ParamSet.
        int[] val = {session.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前盘存会话状态
     *
     * @return 会话状态, 出错返回null
     */
    public UhfI.ST_Session getSession() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        // The -1 preset is overwritten by ParamGet on success. The number is mapped back with
        // ST_Session.valueOf, and on failure null is returned.
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_Session.valueOf(val[0]);
        }
        return null;
    }

    /**
     * 设置盘存Q值, [0,15]或-1(动态)
     *
     * @param q 需要设置的Q值
     * @return 是否成功
     */
    public boolean setQ(int q) {
        Check.require(reader != null, "init first");
        // The accepted range is -1 (dynamic) through 15. Values such as -2 or 16 fail this check
        // before anything is sent to the module.
        Check.require(q >= -1 && q <= 15, "q is [-1,15]");

        Reader.READER_ERR er;
        int[] val = {q};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前的盘存Q值
     *
     * @return 当前的盘存Q值, 模块返回255时视为-1
     */
    public Integer getQ() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            // The module reports dynamic Q as 255, which is turned back into -1. After setQ(-1)
            // and a successful read, getQ therefore returns -1 rather than 255.
            if (val[0] == 255) val[0] = -1;
            return val[0];
        }
        return null;
    }


    /**
     * 配置标签写模式
     *
     * @param writeMode 写模式
     * @return 是否成功
     */
    public boolean setWriteMode(UhfI.ST_WriteMode writeMode) {
        Check.require(reader != null, "init first");
        Check.require(writeMode != null, "mode is null");

        Reader.READER_ERR er;
        // The write mode travels as its integer value. getWriteMode maps the stored number back
        // with ST_WriteMode.valueOf.
        int[] val = {writeMode.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_WRITEMODE, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 查询当前标签写模式
     *
     * @return 当前的写模式
     */
    public UhfI.ST_WriteMode getWriteMode() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_WRITEMODE, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_WriteMode.valueOf(val[0]);
        }
        return null;
    }


    /**
     * 设置盘存的BLF
     *
     * @param blf 标识符
     * @return 是否成功
     */
    public boolean setBlf(UhfI.ST_BLF blf) {
        Check.require(reader != null, "init first");
        Check.require(blf != null, "blf is null");

        Reader.READER_ERR er;
        // Same int-array pattern as setSession, keyed by MTR_PARAM_POTL_GEN2_BLF.
        int[] val = {blf.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_BLF, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 查询当前盘存BLF
     *
     * @return 当前盘存BLF
     */
    public UhfI.ST_BLF getBlf() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_BLF, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_BLF.valueOf(val[0]);
        }

        return null;
    }


    /**
     * 设置标签的最大EPC长度
     *
     * @param maxLength 最大EPC长度
     * @return 是否成功
     */
    public boolean setMaxLength(UhfI.ST_MaxLength maxLength) {
        Check.require(reader != null, "init first");
        Check.require(maxLength != null, "maxLength is null");

        Reader.READER_ERR er;
        // Same int-array pattern as setSession, keyed by the maximum EPC length parameter.
        int[] val = {maxLength.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_MAXEPCLEN, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 读取当前设置的EPC长度
     *
     * @return 当前设置的EPC长度
     */
    public UhfI.ST_MaxLength getMaxLength() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_MAXEPCLEN, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_MaxLength.valueOf(val[0]);
        }

        return null;
    }


    /**
     * 设置盘存标签目标
     *
     * @param target 盘存标签目标
     * @return 是否成功
     */
    public boolean setTarget(UhfI.ST_Target target) {
        Check.require(reader != null, "init first");
        Check.require(target != null, "target is null");

        Reader.READER_ERR er;
        // The target setting travels as its integer value. getTarget maps it back through
        // ST_Target.valueOf.
        int[] val = {target.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARGET, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 查询当前盘存目标设置
     *
     * @return 当前盘存目标设置
     */
    public UhfI.ST_Target getTarget() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARGET, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_Target.valueOf(val[0]);
        }

        return null;
    }


    /**
     * 设置标签盘存编码
     *
     * @param code 标签盘存编码
     * @return 是否成功
     */
    public boolean setCode(UhfI.ST_Code code) {
        Check.require(reader != null, "init first");
        Check.require(code != null, "code is null");

        Reader.READER_ERR er;
        // The encoding travels as its integer value and is mapped back by ST_Code.valueOf in
        // getCode.
        int[] val = {code.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TAGENCODING, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 查询当前盘存编码
     *
     * @return 当前的盘存编码
     */
    public UhfI.ST_Code getCode() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TAGENCODING, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_Code.valueOf(val[0]);
        }

        return null;
    }


    /**
     * 设置信号发送方基准时间间隔
     *
     * @param tari 基准时间间隔
     * @return 是否成功
     */
    public boolean setTari(UhfI.ST_Tari tari) {
        Check.require(reader != null, "init first");
        Check.require(tari != null, "tari is null");

        Reader.READER_ERR er;
        // The tari setting travels as its integer value and is mapped back by ST_Tari.valueOf in
        // getTari.
        int[] val = {tari.getValue()};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARI, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 查询当前的信号发送方基准时间间隔
     *
     * @return 当前基准时间间隔
     */
    public UhfI.ST_Tari getTari() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARI, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return UhfI.ST_Tari.valueOf(val[0]);
        }

        return null;
    }


    /**
     * 设置标签过滤条件, 该过滤条件为其他标签操作的通用过滤条件
     *
     * @param tagFilter 过滤条件
     * @return 是否成功
     */
    public boolean setTagFilter(UhfI.ST_TagFilter tagFilter) {
        // Called by every filter-taking tag command: once with the caller's filter before the
        // command and once with null afterwards.
        Check.require(reader != null, "init first");
        // tagFilter可为null, 表示清除过滤条件

        Reader.READER_ERR er;
        // tfst stays null when tagFilter is null, and that null is what ParamSet receives to clear
        // the module's filter.
        Reader.TagFilter_ST tfst = null;
        if (tagFilter != null) {
            tfst = reader.new TagFilter_ST();
            // When a filter is given, its bank must be non-null because value() is read from it.
            tfst.bank = tagFilter.bank.value();
            // fdata is assigned by reference. flen counts bits, as in the *ByUii methods (UII
            // length × 8).
            tfst.fdata = tagFilter.fdata;
            tfst.flen = tagFilter.flen;
            tfst.isInvert = tagFilter.isInvert;
            tfst.startaddr = tagFilter.startaddr;
        }

        // The result covers both setting and clearing. The tag commands ignore it and go ahead
        // with their command either way.
        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, tfst);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前设置的标签过滤条件
     *
     * @return 标签过滤条件
     */
    public UhfI.ST_TagFilter getTagFilter() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        // A fresh structure is filled by ParamGet with the module's current filter settings.
        Reader.TagFilter_ST tfst = reader.new TagFilter_ST();

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, tfst);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_TagFilter tagFilter = new UhfI.ST_TagFilter();
            // The numeric bank is mapped back with UhfI.Bank.valueOf, and the remaining fields are
            // copied one by one.
            tagFilter.bank = UhfI.Bank.valueOf(tfst.bank);
            tagFilter.fdata = tfst.fdata;
            tagFilter.flen = tfst.flen;
            tagFilter.isInvert = tfst.isInvert;
            tagFilter.startaddr = tfst.startaddr;
            return tagFilter;
        }

        return null;
    }


    /**
     * 设置标签返回自定义数据
     *
     * @param embededData 自定义数据设置
     * @return 是否成功
     */
    public boolean setEmbededData(UhfI.ST_EmbededData embededData) {
        Check.require(reader != null, "init first");
        Check.require(embededData != null, "embededData is null");

        Reader.READER_ERR er;
        // The caller's embedded-data settings are copied into the library structure field by
        // field.
        Reader.EmbededData_ST edst = reader.new EmbededData_ST();
        // 访问密码
        edst.accesspwd = embededData.accesspwd;
        // 读取内存bank
        if (embededData.bank != null)
            edst.bank = embededData.bank.value();
        // 读取字节数
        edst.bytecnt = embededData.bytecnt;
        // 起始地址
        edst.startaddr = embededData.startaddr;


        // The settings are applied on the module through MTR_PARAM_TAG_EMBEDEDDATA.
        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, edst);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取当前设置的标签返回自定义数据设置
     *
     * @return 当前的标签返回自定义数据设置
     */
    public UhfI.ST_EmbededData getEmbededData() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        Reader.EmbededData_ST edst = reader.new EmbededData_ST();

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, edst);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_EmbededData embededData = new UhfI.ST_EmbededData();
            embededData.accesspwd = edst.accesspwd;
            // The bank number is mapped back through UhfI.Bank.valueOf, and the other fields are
            // copied as read.
            embededData.bank = UhfI.Bank.valueOf(edst.bank);
            embededData.bytecnt = edst.bytecnt;
            embededData.startaddr = edst.startaddr;
            return embededData;
        }

        return null;
    }

    /**
     * 设置标签返回自定义数据过滤
     *
     * @param isUnique 是否过滤掉重复值
     * @return 是否成功
     */
    public boolean setUniqueByEmbededData(boolean isUnique) {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        // The boolean goes to the module as 1 or 0.
        int[] val = {isUnique ? 1 : 0};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取标签返回自定义数据过滤是否启用
     *
     * @return 是否启用
     */
    public Boolean isUniqueByEmbededData() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            // Only 1 maps to true, and null signals a failed query.
            return val[0] == 1;
        }

        return null;
    }


    /**
     * 设置是否记录最大信号
     *
     * @param isUnique 是否记录最大信号
     * @return 是否成功
     */
    public boolean setRecordHighestRssi(boolean isUnique) {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        // The boolean argument isUnique goes to the module as 1 or 0 under the highest-RSSI
        // parameter.
        int[] val = {isUnique ? 1 : 0};

        er = reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI, val);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 获取记录最大信号是否启用
     *
     * @return 是否启用
     */
    public Boolean isRecordHighestRssi() {
        Check.require(reader != null, "init first");

        Reader.READER_ERR er;
        int[] val = {-1};

        er = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI, val);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            // Only 1 maps to true, and null means ParamGet failed.
            return val[0] == 1;
        }

        return null;
    }


    /**
     * 配置异步读取时, 返回哪些数据, 并启用异步盘存模式
     *
     * @param returnDataFilter 返回的结果附带的数据
     * @param pauseTimePer     盘存标签时, 多长时间暂停一次
     */
    public void startAsyncReading(UhfI.ST_ReturnDataFilter returnDataFilter,
                                  UhfI.ST_PauseTimePer pauseTimePer) {

        // Nothing is sent to the module here. The packed value is used later by startInventory's
        // AsyncStartReading call.
        int metaflag = 0;
        // A null filter leaves every flag bit clear. A null pauseTimePer likewise leaves pause at
        // 0.
        if (returnDataFilter != null) {
            if (returnDataFilter.isReadCount) metaflag |= 0x01;
            if (returnDataFilter.isRssi) metaflag |= 0x02;
            if (returnDataFilter.isAntenna) metaflag |= 0x04;
            if (returnDataFilter.isFrequency) metaflag |= 0x08;
            if (returnDataFilter.isTime) metaflag |= 0x10;
            if (returnDataFilter.isRfu) metaflag |= 0x20;
            if (returnDataFilter.isProtocol) metaflag |= 0x40;
            // 返回数据
            if (returnDataFilter.isData) metaflag |= 0x80;
        }
        int pause = 0;
        // 多长时间暂停一次
        if (pauseTimePer != null)
            pause = pauseTimePer.getValue();

        // Flags occupy bits 8–15 and pause the low bits. For example, isReadCount, isRssi and
        // isData give metaflag 0x83, and with a pause value of 20 readParams is 0x8300 | 20 =
        // 33556.
        readParams = (metaflag << 8) | (pause);
        // The flag also switches stopInventory and the thread's fetch calls to their async
        // versions. A running thread picks up the change on its next pass.
        asyncMode = true;
    }

    /**
     * Clears both the packed parameters and the mode. The next startInventory then uses
     * synchronous TagInventory_Raw polling.
     */
    public void resetAsyncConfig() {
        readParams = 0;
        asyncMode = false;
    }

    /**
     * Reports only the configured mode, not whether an inventory thread is currently running.
     */
    public boolean isAsyncReading() {
        return asyncMode;
    }

    // ================================================================================
    // =========================================  Custom Command  =====================
    // ================================================================================

    /**
     * 更改NXP标签的EAS状态
     *
     * @param nxpChangeEASPara   执行参数
     * @param targetTagCallback  目标标签设定
     * @return 是否成功
     */
    public boolean changeNxpEas(UhfI.ST_NXPChangeEASPara nxpChangeEASPara, UhfI.ST_TagFilter targetTagCallback) {
        Check.require(reader != null, "init first");
        Check.require(nxpChangeEASPara != null, "para is null");

        Reader.READER_ERR er;
        // The NXPChangeEASPara fields are copied from the UhfI parameter: password, set flag and
        // timeout.
        Reader.NXPChangeEASPara para = reader.new NXPChangeEASPara();
        para.AccessPwd = nxpChangeEASPara.AccessPwd;
        para.isSet = nxpChangeEASPara.isSet;
        para.TimeOut = nxpChangeEASPara.TimeOut;

        // 指定操作标签
        setTagFilter(targetTagCallback);

        // The command type is mapped through the UhfI enum's numeric value. No output is read, so
        // null is passed for the result.
        er = reader.CustomCmd(1, Reader.CustomCmdType.valueOf(UhfI.ST_CustomCmdType.NXP_ChangeEAS.value()), para, null);
        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        // The filter was cleared on the line above whether or not the command succeeded.
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * 对NXP标签执行EAS报警命令
     *
     * @param nxpeasAlarmPara    执行参数
     * @param targetTagCallback  目标标签设定
     * @return 执行结果, 失败返回null
     */
    public UhfI.ST_NXPEASAlarmResult nxpEasAlarm(UhfI.ST_NXPEASAlarmPara nxpeasAlarmPara, UhfI.ST_TagFilter targetTagCallback) {
        Check.require(reader != null, "init first");
        Check.require(nxpeasAlarmPara != null, "para is null");

        Reader.READER_ERR er;
        // DR, MC, TimeOut and TrExt are copied into the library's alarm parameter structure
        // unchanged.
        Reader.NXPEASAlarmPara para = reader.new NXPEASAlarmPara();
        para.DR = nxpeasAlarmPara.DR;
        para.MC = nxpeasAlarmPara.MC;
        // 超时设置
        para.TimeOut = nxpeasAlarmPara.TimeOut;
        para.TrExt = nxpeasAlarmPara.TrExt;

        // 指定操作标签
        setTagFilter(targetTagCallback);

        // The result object must exist before CustomCmd so that the library can fill EASdata into
        // it.
        Reader.NXPEASAlarmResult r = reader.new NXPEASAlarmResult();

        er = reader.CustomCmd(1, Reader.CustomCmdType.valueOf(UhfI.ST_CustomCmdType.NXP_EASAlarm.value()), para, r);
        // 取消操作标签设定
        setTagFilter((UhfI.ST_TagFilter) null);

        if (er == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_NXPEASAlarmResult result = new UhfI.ST_NXPEASAlarmResult();
            // Only EASdata is carried over. null is returned on any non-OK code.
            result.EASdata = r.EASdata;
            return result;
        }
        return null;
    }


    // ================================================================================
    // =========================================  extension  ==========================
    // ================================================================================

    /**
     * 持续盘存标签的线程
     */
    private class InventoryThread extends Thread {
        /**
         * Set once per thread. onNewUiiReceived is called on this background thread, not on the
         * caller's.
         */
        private UhfI.OnNewTagInventoried listener;

        public InventoryThread(UhfI.OnNewTagInventoried listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // The thread keeps the reader it started with; closeReader drops the field.
            final Reader reader = UhfReaderManager.this.reader;
            // The loop re-reads inventoryRunning on every pass, so stopInventory ends it after the
            // current pass. The field is volatile, so that change becomes visible to this thread.
            while (inventoryRunning) {
                Reader.READER_ERR er;
                // Reset to 0 each pass, so a failed call cannot leave a stale count.
                int[] tagcnt = new int[1];
                tagcnt[0] = 0;

                // 读取数据
                if (asyncMode)
                    er = reader.AsyncGetTagCount(tagcnt);
                else
                    er = reader.TagInventory_Raw(new int[]{1}, 1, (short) UhfReaderManager.this.inventoryTimeout, tagcnt);

                // A zero count on success simply moves on to the next pass. The synchronous branch
                // passes inventoryTimeout (50 ms) to TagInventory_Raw and then loops with no
                // sleep.
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    if (tagcnt[0] > 0) {
                        // Fetches at most tagcnt[0] tags. The first failed fetch ends this pass's
                        // fetching, and the remaining tags are not delivered.
                        for (int i = 0; i < tagcnt[0]; i++) {
                            // A new TAGINFO is created for each fetch, so each ST_TagInfo handed
                            // to the listener comes from its own source object.
                            Reader.TAGINFO tfs = reader.new TAGINFO();
                            if (asyncMode)
                                er = reader.AsyncGetNextTag(tfs);
                            else
                                er = reader.GetNextTag(tfs);
                            if (er == Reader.READER_ERR.MT_OK_ERR) {
                                // 监听数据
                                UhfI.ST_TagInfo tagInfo = new UhfI.ST_TagInfo();
                                tagInfo.AntennaID = tfs.AntennaID;
                                tagInfo.CRC = tfs.CRC;
                                tagInfo.EmbededData = tfs.EmbededData;
                                tagInfo.EpcId = tfs.EpcId;
                                tagInfo.EmbededDatalen = tfs.EmbededDatalen;
                                tagInfo.Epclen = tfs.Epclen;
                                tagInfo.Frequency = tfs.Frequency;
                                tagInfo.PC = tfs.PC;
                                tagInfo.Phase = tfs.Phase;
                                // The protocol is converted only when present; otherwise
                                // tagInfo.protocol keeps its default.
                                if (tfs.protocol != null)
                                    tagInfo.protocol = UhfI.ST_TagProtocol.valueOf(tfs.protocol.value());
                                tagInfo.ReadCnt = tfs.ReadCnt;
                                tagInfo.Res = tfs.Res;
                                tagInfo.RSSI = tfs.RSSI;
                                tagInfo.TimeStamp = tfs.TimeStamp;
                                // The listener is called inside the loop. A slow listener delays
                                // both the next fetch and the next check of inventoryRunning.
                                listener.onNewUiiReceived(tagInfo);
                            } else {
                                // 读取失败时(读到末尾或出错)
                                break;
                            }
                        }
                    }
                    // In async mode each successful count poll is followed by a 50 ms sleep.
                    // Synchronous mode starts the next inventory round at once.
                    if (asyncMode)
                        SystemClock.sleep(50);
                } else {
                    // 异步盘存出错时关闭循环
                    if (asyncMode && er != Reader.READER_ERR.MT_OK_ERR && er != Reader.READER_ERR.MT_CMD_FAILED_ERR) {
                        // Only in async mode, and only for codes other than MT_CMD_FAILED_ERR,
                        // does an error end the loop; MT_CMD_FAILED_ERR keeps polling. In
                        // synchronous mode failed rounds never stop the thread.
                        inventoryRunning = false;
                    }
                }

            }
        }
    }


    /**
     * 实现可变长度的byte数组拼接功能
     */
    public static byte[] concatArrays(byte[] first, byte[]... rest) {
        // first and every array in rest must be non-null because their lengths are read. With no
        // rest arguments, the result is a copy of first.
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // copyOf pads the copy of first with zeros up to the total length, and the loop below
        // fills that padding. For example, {1,2} plus {3} and {4,5} gives a total of 5, then
        // {1,2,0,0,0}, then {1,2,3,4,5}.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            // offset advances by each array's length so that the next array starts right after the
            // previous one.
            offset += array.length;
        }
        return result;
    }
}
