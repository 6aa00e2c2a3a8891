/*
 * Gives the program a single shared handle on a fingerprint sensor module and two separate command
 * sets for driving it. getInstance lazily creates the one FingerprintB in ModuleMode1, and
 * getModuleAs then builds either ModuleMode1 or ModuleMode1Api2 on first request and returns that
 * same object from then on. ModuleMode1 calls the native android060 proxy directly and keeps each
 * native return code in one errorCode field that callers read afterwards. ModuleMode1Api2
 * delegates to the FingerPrintModelB singleton and returns an ErrorCode enum or a Result object
 * per call, turning IOException and TimeoutException into CommErr. In both, a session starts with
 * init; capture, feature generation into buffer A or B, matching, searching and library storage
 * follow.
 */
package com.ralvivan.function.openapi.unstable;

import android.os.SystemClock;

import com.ralvivan.iot.support.fingerprint.FingerPrintModelB;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logger;
import com.za.android060;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 指纹识别模块
 */
public final class FingerprintB {
    /*
     * TAG
     */
    private final static String TAG = "FingerprintB";
    /**
     * 指纹模块的当前模式
     */
    private final ModuleMode moduleMode;
    /**
     * 提供该模式实现的对象
     */
    private Object mode1Object;

    /**
     * 识别头的模式
     */
    public static enum ModuleMode {
        /**
         * The only constant, so getModuleAs's switch always takes its ModuleMode1 branch and
         * getModuleMode can only ever report this value.
         */
        ModuleMode1,
    }

    /**
     * 获取当前模块的模式
     */
    public final synchronized ModuleMode getModuleMode() {
        // mode1Object is set only inside getModuleAs, so this method throws IllegalStateException
        // until some caller has successfully requested an implementation; getModuleAs must be
        // called first.
        if (mode1Object == null)
            throw new IllegalStateException();
        return ModuleMode.ModuleMode1;
    }

    /**
     * 为当前的硬件提供正确的接口实现
     *
     * @param model 你需要的接口实现
     * @return 返回实现了你需要接口的实现类，你可以转型后使用
     * @throws IllegalArgumentException model为null , model与你之前使用的不一样
     */
    public final <ModuleModeX> ModuleModeX getModuleAs(Class<ModuleModeX> model) {
        // Rejecting null here gives a clear message; otherwise the class comparisons below would
        // fail for a null class.
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
        // After the first successful request the stored object is reused, and the requested class
        // must equal its exact runtime class. For example, asking for ModuleMode1Api2.class after
        // ModuleMode1 was created throws instead of building a second object, so one process
        // drives the module through only one command set.
        if (mode1Object != null) {
            if ((mode1Object.getClass() == model)) {
                return (ModuleModeX) mode1Object;
            } else {
                throw new IllegalArgumentException(
                        "argument model must be as same as before");
            }
        }
        // This point is reached only on the first successful request, when nothing is stored yet;
        // moduleMode is fixed by the constructor and is always ModuleMode1 when created through
        // getInstance.
        switch (moduleMode) {
            case ModuleMode1: {
                // Each accepted class is constructed here and kept in mode1Object, which is what
                // makes later calls return the identical instance.
                if (model == ModuleMode1.class) {
                    mode1Object = new ModuleMode1();
                } else if (model == ModuleMode1Api2.class) {
                    mode1Object = new ModuleMode1Api2();
                } else {
                    // An unsupported class such as String.class throws before anything is stored,
                    // so a later request for a supported class can still succeed.
                    throw new IllegalArgumentException(
                            "Current devcie does not support the specified interface");
                }
                // The unchecked cast holds because the object just built is exactly the class that
                // was requested.
                return (ModuleModeX) mode1Object;
            }
            // Taken only for a mode constant that the switch does not list; the message includes
            // the mode for diagnosis.
            default: {
                throw new IllegalArgumentException("Unknown module mode:"
                        + moduleMode);
            }
        }
    }

    /**
     * 获取指纹識別模塊的實例
     */
    public final static synchronized FingerprintB getInstance() {
        // static synchronized locks on the class object, so two threads calling this for the first
        // time at once still end up sharing one instance.
        if (singlton != null) {
            return singlton;
        }
        // The mode is hard-wired, so every FingerprintB in the process reports ModuleMode1.
        singlton = new FingerprintB(ModuleMode.ModuleMode1);
        return singlton;
    }

    /**
     * 单例
     */
    private static FingerprintB singlton;

    /**
     * Private so that getInstance is the only way in; a null mode is logged when logging is on and
     * then rejected with IllegalArgumentException.
     */
    private FingerprintB(ModuleMode moduleMode) {
        if (moduleMode == null) {
            if (Logger.isEnabled()) {
                Logger.error(TAG, new Object[]{"当前传入的参数为null："});
            }
            throw new IllegalArgumentException();
        }
        this.moduleMode = moduleMode;
    }

    /**
     * 第一模式的实现<br>
     * 新的实现请看{@link ModuleMode1Api2}
     *
     * @deprecated
     */
    @Deprecated
    public final static class ModuleMode1 {
        /**
         * 当前通信地址
         */
        private final static int DEV_ADDR = -1;

        /**
         * 原生接口
         */
        private final android060 proxy = new android060();

        /**
         * Private, so instances come only from FingerprintB.getModuleAs, which keeps the
         * one-implementation-per-process rule in force.
         */
        private ModuleMode1() {
        }

        /**
         * 调用方法后的返回码
         *
         */
        public final class ErrorCode {
            /**
             * Native calls return plain ints that are stored as-is in errorCode and compared
             * against these constants; Ok being 0 is what errorOk relies on.
             */
            public static final int Ok = 0;
            public static final int CommErr = 1;
            public static final int NoFinger = 2;
            public static final int GetImgErr = 3;
            public static final int FpTooDry = 4;
            public static final int FpTooWet = 5;
            public static final int FpDisorder = 6;
            public static final int LittleFeature = 7;
            public static final int NotMatch = 8;
            public static final int NotSearched = 9;
            public static final int MergeErr = 10;
            public static final int AddressOver = 11;
            public static final int ReadErr = 12;
            public static final int UpTempErr = 13;
            public static final int RecvErr = 14;
            public static final int UpImgErr = 15;
            public static final int DelTempErr = 16;
            public static final int ClearTempErr = 17;
            public static final int SleepErr = 18;
            public static final int InvalidPassword = 19;
            public static final int ResetErr = 20;
            public static final int InvalidImage = 21;
            public static final int HangoverUnremove = 23;
        }

        /**
         * 该类是非可继承类,你只能用现成的{@link FingerprintCharacterBuffer#CharacterBufferA}
         * {@link FingerprintCharacterBuffer#CharacterBufferB} {@link FingerprintCharacterBuffer#ModelBuffer}
         *
         */
        public final static class FingerprintCharacterBuffer {
            /**
             * These numbers are handed unchanged to the native calls as the buffer argument;
             * ModelBuffer is the target of mergeCharacterBufferAAndBToModelBuffer.
             */
            public static final int CharacterBufferA = 1;
            public static final int CharacterBufferB = 2;
            public static final int ModelBuffer = 3;

            /**
             * 不做任何检查
             *
             * @param destinationCharacterBuffer
             */
            static void checkFingerprintCharacterBuffer(
                    int destinationCharacterBuffer) {
            }
        }

        /**
         * 建立连接
         *
         * @return 结果码 {@link ErrorCode#Ok}
         */
        private synchronized int init() {
            // Opens the expander driver before the native device, then blocks the calling thread
            // for 2000 ms while holding this object's lock, so every other synchronized method of
            // this object waits at least that long during init.
            ProductManager.getInstance().getDriverSet().getExpanderDriver().open();
            SystemClock.sleep(2000);
            // The native open takes fixed arguments here; its return value follows a different
            // success convention from the other native calls, handled just below.
            int err =
                    proxy.ZAZOpenDeviceEx(
                            0,
                            1,
                            21,
                            12,
                            0,
                            0);

            if (Logger.isEnabled()) {
                Logger.info(
                        TAG,
                        new Object[]{"openDevice:ZAZOpenDeviceEx:err:"
                                + err});
            }
            // The native open signals success with 1, unlike the other calls where 0 is Ok, so it
            // is remapped: err 1 becomes Ok (0), and any other value, for example 0, becomes
            // CommErr (1). After this, errorCode follows the usual convention.
            errorCode = (1 == err) ? ErrorCode.Ok : ErrorCode.CommErr;
            // On a failed open the expander driver is closed again, so a failed init does not
            // leave the driver opened by the line above.
            if (!errorOk()) {
                ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
            }
            return errorCode;
        }

        /**
         * 建立连接并验证密码，验证失败时断开连接
         *
         * @param password 当前模块中的密码
         * @return 成功返回true
         */
        @Deprecated
        public synchronized boolean init(Password password) {
            // Password verification runs only after the connection opens; if init fails, false is
            // returned and errorCode keeps CommErr.
            if (init() == ErrorCode.Ok) {
                int verifyPasswordResult = verifyPassword(password);
                if (verifyPasswordResult == ErrorCode.Ok) {
                    return true;
                } else {
                    // uninit resets errorCode to Ok, so after a rejected password errorCode() no
                    // longer holds the verify result and only the false return signals the
                    // failure.
                    uninit();
                    return false;
                }
            }
            return false;
        }

        /**
         * 设置图像尺寸
         *
         * @param imagesize {@link FingerprintImageSize}
         */
        @Deprecated
        public synchronized int setImageSize(int imagesize) {
            // The chained assignment both records the native code for errorCode() and returns it;
            // the size values are those in FingerprintImageSize.
            return errorCode = proxy.ZAZSetImageSize(imagesize);
        }

        /**
         * 断开连接
         */
        @Deprecated
        public synchronized int uninit() {
            // Closes the expander driver and then the native device, and reports Ok and clears
            // errorCode without checking how either close went.
            ProductManager.getInstance().getDriverSet().getExpanderDriver().close();
            proxy.ZAZCloseDeviceEx();
            errorCode = ErrorCode.Ok;
            return ErrorCode.Ok;
        }

        /**
         * 探测指纹检测头上是否有指纹，如果有，将指纹转换为原始数字信号保存在模块里
         *
         * @return <p>
         * <li>未检测到手指： {@link ErrorCode#NoFinger}
         * <li>成功生成数字指纹：{@link ErrorCode#Ok}
         */
        @Deprecated
        public synchronized int tryCaptureFingerprintOnSensor() {
            // DEV_ADDR is passed as the device address on every native call in this class; a
            // finger-absent result comes back as the native code and is stored unchanged.
            errorCode = proxy.ZAZGetImage(DEV_ADDR);
            return errorCode;
        }

        /**
         * 根据模块里的原始数字指纹信号生成指纹特征保存到指定的缓冲区
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         */
        @Deprecated
        public synchronized int generateCharacterByImageOnChip(
                int destinationCharacterBuffer) {
            // The buffer check runs before the native call so that any rejection happens before
            // the device is touched.
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            return errorCode = proxy.ZAZGenChar(DEV_ADDR,
                    destinationCharacterBuffer);
        }

        /**
         * 结果类
         */
        public final static class Result {
            /**
             * Private constructor: Result only groups the result types and is never instantiated.
             */
            private Result() {
            }

            /**
             * {@link #matchCharacterBufferAAndB()} 的结果
             */
            public final static class ResultOfMatchCharacterBufferAAndB {
                /**
                 * Private, so only the enclosing ModuleMode1 code, matchCharacterBufferAAndB,
                 * creates these immutable pairs.
                 */
                private ResultOfMatchCharacterBufferAAndB(int errorCode,
                                                          int score) {
                    this.errorCode = errorCode;
                    this.score = score;
                }

                private final int errorCode;
                private final int score;

                public int errorCode() {
                    return errorCode;
                }

                public int score() {
                    return score;
                }
            }
        }

        /**
         * 比对 {@link FingerprintCharacterBuffer#CharacterBufferA} 和
         * {@link FingerprintCharacterBuffer#CharacterBufferB} 中的特征文件
         */
        @Deprecated
        public synchronized Result.ResultOfMatchCharacterBufferAAndB matchCharacterBufferAAndB() {
            // Two-slot out-parameter filled by the native match; slot 0 becomes the reported score
            // and slot 1 is only logged. If the native call leaves the array untouched, the score
            // stays 0.
            int[] iScore = {0, 0};
            errorCode = proxy.ZAZMatch(DEV_ADDR, iScore);
            if (Logger.isEnabled()) {
                Logger.debug("060", new Object[]{
                        "match:" + iScore[0] + " : " + iScore[1]});
            }
            // The result is built on failure too, so callers must check errorCode() before
            // trusting score().
            return new Result.ResultOfMatchCharacterBufferAAndB(errorCode, iScore[0]);
        }

        /**
         * 以 {@link FingerprintCharacterBuffer#CharacterBufferA}or
         * {@link FingerprintCharacterBuffer#CharacterBufferB}的中特征搜索整个或者部分指纹库
         *
         * @param characterBufferOfSample    <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param templateIndexOfLibrary
         * @param templateCount              库模板个数
         * @return 找到的模板索引，失败返回null
         */
        @Deprecated
        public synchronized Integer search(int characterBufferOfSample,
                                           int templateIndexOfLibrary, int templateCount) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(characterBufferOfSample);
            // The searched range must stay within the 1000-template library. Example: start 990
            // with count 10 ends at 1000 and passes, while count 11 ends at 1001 and throws;
            // negative start or count also throws.
            if (templateCount < 0
                    || templateIndexOfLibrary < 0
                    || MaxTemplateCount < templateIndexOfLibrary
                    + templateCount) {
                throw new IllegalArgumentException();
            }
            // Out-parameter for the native search; slot 0 is read as the matched template index
            // and slot 1 is only logged.
            int[] iMbAddress = new int[2];
            errorCode = proxy.ZAZSearch(DEV_ADDR, characterBufferOfSample,
                    templateIndexOfLibrary, templateCount, iMbAddress);
            if (Logger.isEnabled()) {
                Logger.debug("060", new Object[]{
                        "search:" + iMbAddress[0] + " : " + iMbAddress[1]});
            }
            // Only an Ok search yields an index; on any failure null is returned and the reason is
            // left in errorCode for errorCode() to read.
            if (errorCode == ErrorCode.Ok) {
                return iMbAddress[0];
            } else {
                return null;
            }
        }

        /**
         * 合并两个缓冲区中的指纹特征，并将模板存于{@link
         * FingerprintCharacterBuffer#ModelBuffer}
         */
        @Deprecated
        public synchronized int mergeCharacterBufferAAndBToModelBuffer() {
            // Combines the features in buffers A and B into the model buffer; the return code is
            // stored so errorOk() reflects it.
            return errorCode = proxy.ZAZRegModule(DEV_ADDR);
        }

        /**
         * @param sourceCharacterBuffer           <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                        <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param destinationTemplateIndexInLibrary 0-999
         */
        @Deprecated
        public synchronized int saveCharacter(int sourceCharacterBuffer,
                                              int destinationTemplateIndexInLibrary) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            // Library indexes run from 0 to MaxTemplateIndex (999); 1000 or a negative index
            // throws before the device is called.
            if ((destinationTemplateIndexInLibrary < 0)
                    || (MaxTemplateIndex < destinationTemplateIndexInLibrary)) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZStoreChar(DEV_ADDR,
                    sourceCharacterBuffer, destinationTemplateIndexInLibrary);
        }

        /**
         * Copies a stored library template back into buffer A or B; the index must lie in 0..999
         * like saveCharacter's.
         */
        @Deprecated
        public synchronized int loadCharacter(int destinationCharacterBuffer,
                                              int sourceTemplateIndexInLibrary) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            if ((sourceTemplateIndexInLibrary < 0)
                    || (MaxTemplateIndex < sourceTemplateIndexInLibrary)) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZLoadChar(DEV_ADDR,
                    destinationCharacterBuffer, sourceTemplateIndexInLibrary);
        }

        /**
         * Holds exactly 512 bytes of feature data, the same size getCharacter reads and
         * loadCharacter sends.
         */
        public final static class FingerprintCharacter {
            private final byte[] bytes = new byte[512];

            private FingerprintCharacter(byte[] bytes) {
                // Input must be exactly 512 bytes: 511 or 513 throws IllegalArgumentException
                // naming the length, and a null array fails with NullPointerException when its
                // length is read.
                if (bytes.length != this.bytes.length) {
                    throw new IllegalArgumentException("parameter length:"
                            + bytes.length);
                }
                // Copying into the field's own array means later changes to the caller's array do
                // not alter this character.
                System.arraycopy(bytes, 0, this.bytes, 0, this.bytes.length);
            }

            public static FingerprintCharacter newIntance(byte[] bytes) {
                return new FingerprintCharacter(bytes);
            }

            /**
             * Returns a copy so callers cannot change the stored feature bytes.
             */
            public byte[] toByteArray() {
                return bytes.clone();
            }
        }

        /**
         * Wraps image data of any length as a char array; the ModuleMode1 image methods build it
         * from a fixed-size buffer.
         */
        public final static class FingerprintImage {
            private final char[] chars;

            /**
             * The constructor clones its input, so a null array fails with NullPointerException
             * and later changes by the caller do not leak in.
             */
            private FingerprintImage(char[] bytes) {
                this.chars = bytes.clone();
            }

            public char[] toCharArray() {
                return chars.clone();
            }

            public static FingerprintImage newIntance(char[] chars) {
                return new FingerprintImage(chars);
            }
        }

        /**
         * 获取缓冲区中的特征
         *
         * @param sourceCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                              <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @return null if error
         */
        @Deprecated
        public synchronized FingerprintCharacter getCharacter(
                int sourceCharacterBuffer) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            // The length out-parameter is not consulted; the whole 512-byte buffer becomes the
            // character, which satisfies FingerprintCharacter's exact-length check.
            int[] iTempletLength = new int[]{0, 0};
            byte[] pTemplet = new byte[512];
            errorCode = proxy.ZAZUpChar(DEV_ADDR, sourceCharacterBuffer,
                    pTemplet, iTempletLength);
            // On any failure null is returned and the native code stays in errorCode for
            // errorCode() to read.
            if (errorCode == ErrorCode.Ok) {
                return FingerprintCharacter.newIntance(pTemplet);
            } else {
                return null;
            }
        }

        /**
         * 从上位机下发一个指纹特征文件到模块特征
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param sourceTemplate             来源特征文件
         */
        @Deprecated
        public synchronized int loadCharacter(int destinationCharacterBuffer,
                                              FingerprintCharacter sourceTemplate) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            // Only the template is checked for null; its internal 512-byte array and that array's
            // length are handed straight to the native download.
            if (sourceTemplate == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZDownChar(DEV_ADDR,
                    destinationCharacterBuffer, sourceTemplate.bytes,
                    sourceTemplate.bytes.length);
        }

        /**
         * 从模块的图像缓冲区读取当前图像数据
         *
         * @return null if error
         */
        @Deprecated
        public synchronized FingerprintImage getImage() {
            // The native call fills a fixed 92160-char buffer; on Ok the whole buffer is wrapped
            // and copied into a FingerprintImage, on failure null is returned.
            int[] iTempletLength = new int[]{0, 0};
            char[] pImageData = new char[92160];
            errorCode = proxy.ZAZUpImage(DEV_ADDR, pImageData, iTempletLength);
            if (errorCode == ErrorCode.Ok) {
                return FingerprintImage.newIntance(pImageData);
            } else {
                return null;
            }
        }

        /**
         * 由上位机把图像数据下载到模块的模块图像缓冲区
         *
         * @param sourceImage
         * @return
         */
        @Deprecated
        public synchronized int loadImage(FingerprintImage sourceImage) {
            // The image's internal char array and its full length are passed to the native
            // download.
            if (sourceImage == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZDownImage(DEV_ADDR, sourceImage.chars,
                    sourceImage.chars.length);
        }

        /**
         * 由上位机把图像数据存储成bmp图像文件
         *
         * @param sourceImage
         * @return
         */
        @Deprecated
        public synchronized int saveImage(FingerprintImage sourceImage,
                                          File destinationBmpFile) {
            // Only sourceImage is checked; a null destination file fails with NullPointerException
            // at getAbsolutePath before the native conversion runs.
            if (sourceImage == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZImgData2BMP(sourceImage.chars,
                    destinationBmpFile.getAbsolutePath());
        }

        /**
         * 读取BMP格式的图像文件
         *
         * @return null if device error
         * @throws IllegalArgumentException <li>null,没有文件或者为目录
         */
        @Deprecated
        public synchronized FingerprintImage getImage(File sourceBmpFile) {
            // Null, missing file and directory are rejected in that order, each with an
            // IllegalArgumentException carrying no message.
            if (sourceBmpFile == null) {
                throw new IllegalArgumentException();
            }
            if (!sourceBmpFile.exists()) {
                throw new IllegalArgumentException();
            }
            if (sourceBmpFile.isDirectory()) {
                throw new IllegalArgumentException();
            }
            // Uses the same 92160-char buffer size as getImage(), so images read from a file and
            // from the device have the same length.
            int[] iTempletLength = new int[]{0, 0};
            char[] pImageData = new char[92160];
            errorCode = proxy.ZAZGetImgDataFromBMP(
                    sourceBmpFile.getAbsolutePath(), pImageData, iTempletLength);
            if (errorCode == ErrorCode.Ok) {
                return FingerprintImage.newIntance(pImageData);
            } else {
                return null;
            }
        }

        @Deprecated
        public synchronized int deleteTemplatesOnChip(int templateStartIndex,
                                                      int count) {
            // Three checks keep the deletion inside the library: start in 0..999, count in 0..1000
            // and start plus count at most 1000. Example: start 999 with count 1 passes, while
            // count 2 reaches 1001 and throws.
            if ((templateStartIndex < 0)
                    || (MaxTemplateIndex < templateStartIndex)) {
                throw new IllegalArgumentException();
            }
            if ((count < 0) || (MaxTemplateCount < count)) {
                throw new IllegalArgumentException();
            }
            if (templateStartIndex + count > MaxTemplateCount) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZDelChar(DEV_ADDR, templateStartIndex,
                    count);
        }

        @Deprecated
        public synchronized int deleteAllTemplatesOnChip() {
            // Clears the whole library in one native call; the result is kept in errorCode like
            // every other operation here.
            return errorCode = proxy.ZAZEmpty(DEV_ADDR);
        }

        /**
         * 读取模块系统参数
         *
         * @return
         */
        @Deprecated
        protected synchronized int readParTable(char[] pParTable) {
            // Protected and unchecked: the caller supplies the array that the native call fills
            // with the parameter table.
            return errorCode = proxy.ZAZReadParTable(DEV_ADDR, pParTable);
        }

        /**
         * 快速搜索指纹
         *
         * @param characterBufferOfSample    {@link FingerprintCharacterBuffer#CharacterBufferA}or
         *                                   {@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param templateIndexOfLibrary
         * @param templateCount              库模板个数
         * @return 找到的模板索引，失败返回null
         */
        @Deprecated
        public synchronized Integer searchFast(int characterBufferOfSample,
                                               int templateIndexOfLibrary, int templateCount) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(characterBufferOfSample);
            // Same range rule as search: templateIndexOfLibrary plus templateCount may not exceed
            // 1000, and neither may be negative.
            if (templateCount < 0
                    || templateIndexOfLibrary < 0
                    || MaxTemplateCount < templateIndexOfLibrary
                    + templateCount) {
                throw new IllegalArgumentException();
            }
            // Slot 0 is returned as the matched template index; slot 1 is written to the debug log
            // only.
            int[] id_iscore = new int[2];
            errorCode = proxy.ZAZHighSpeedSearch(DEV_ADDR,
                    characterBufferOfSample, templateIndexOfLibrary,
                    templateCount, id_iscore);
            if (Logger.isEnabled()) {
                Logger.debug("060", new Object[]{
                        "search:" + id_iscore[0] + " : " + id_iscore[1]});
            }
            if (errorCode == ErrorCode.Ok) {
                return id_iscore[0];
            } else {
                return null;
            }
        }

        /**
         * 读取有效模板个数
         *
         * @return null if error
         */
        @Deprecated
        public synchronized Integer getCountOfTemplatesInLibrary() {
            // Four-slot out-parameter; only slot 0 is returned as the count, while all four slots
            // are written to the debug log.
            int[] iMbNum = new int[4];
            errorCode = proxy.ZAZTemplateNum(DEV_ADDR, iMbNum);
            // errorOk reads the errorCode just assigned above, so it reflects this call.
            if (errorOk()) {
                if (Logger.isEnabled()) {
                    Logger.debug(TAG,
                            new Object[]{"templateNum:" + iMbNum[0] + ":"
                                    + iMbNum[1] + ":" + iMbNum[2] + ":" + iMbNum[3]});
                }
                return iMbNum[0];
            } else {
                return null;
            }
        }

        /**
         * 设置设备密码
         *
         * @param password
         * @return
         */
        @Deprecated
        public synchronized int setPassword(Password password) {
            // A null password throws; the native call receives a copy of its four chars from
            // toCharArray.
            if (password == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZSetPwd(DEV_ADDR, password.toCharArray());
        }

        /**
         * 验证模块密码
         *
         * @param password
         * @return
         */
        @Deprecated
        public synchronized int verifyPassword(Password password) {
            // Same contract as setPassword; init(Password) relies on this result to decide whether
            // to keep the connection.
            if (password == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZVfyPwd(DEV_ADDR, password.toCharArray());
        }

        /**
         * 记事本页
         */
        public final static class NotePage {
            /**
             * Fixed 16-char page; shorter input leaves the remaining slots at the char default
             * '\0'. Example: 5 chars are copied to positions 0 to 4 and positions 5 to 15 stay
             * '\0'.
             */
            private final char[] chars = new char[16];

            private NotePage(char[] chars) {
                // Anything longer than 16 chars throws; a null array fails with
                // NullPointerException when its length is read.
                if (chars.length > this.chars.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(chars, 0, this.chars, 0, chars.length);
            }

            public static NotePage newIntance(char[] chars) {
                return new NotePage(chars);
            }

            public char[] toCharArray() {
                return chars.clone();
            }

        }

        /**
         * 模块密码
         */
        public final static class Password {
            /**
             * Fixed four-char password; both factories supply exactly four chars.
             */
            private final char[] chars = new char[4];

            private Password(char[] chars) {
                if (chars.length > this.chars.length) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(chars, 0, this.chars, 0, chars.length);
            }

            public char[] toCharArray() {
                return chars.clone();
            }

            /**
             * Always builds a four-element array, so the constructor's length check passes.
             */
            public static Password newIntance(char pw1, char pw2, char pw3,
                                              char pw4) {
                return new Password(new char[]{pw1, pw2, pw3, pw4});
            }

            /**
             * This factory demands exactly 4 chars even though the constructor would accept fewer,
             * so shorter passwords cannot be built this way.
             */
            public static Password newIntance(char[] password) {
                if (password == null) {
                    throw new IllegalArgumentException();
                }
                if (password.length != 4) {
                    throw new IllegalArgumentException();
                }
                return new Password(password);
            }
        }

        /**
         * 读取记事本页
         *
         * @param sourceUserInfoIndex <li> 0-511
         * @return <li> null if error
         */
        @Deprecated
        public synchronized NotePage readNotePage(int sourceUserInfoIndex) {
            // Page index must be in 0..511; 512 or any negative value throws before the device is
            // called.
            if ((sourceUserInfoIndex < 0)
                    || (512 <= sourceUserInfoIndex)) {
                throw new IllegalArgumentException();
            }
            // Sixteen chars match NotePage's fixed size, so newIntance below never hits its length
            // check.
            char[] chars = new char[16];
            errorCode = proxy.ZAZReadInfo(DEV_ADDR, sourceUserInfoIndex,
                    chars);
            if (errorOk()) {
                return NotePage.newIntance(chars);
            } else {
                return null;
            }
        }

        /**
         * 写入记事本页
         *
         * @param destinationNotePageIndex <li> 0-511
         * @throws IllegalArgumentException <li> destinationNotePageIndex out of [0,512)<br>
         *                                  <li> userInfo == null
         */
        @Deprecated
        public synchronized int writeNotePage(int destinationNotePageIndex,
                                              NotePage userInfo) {
            // Index and page are both validated before the native write; the page is sent as a
            // copy from toCharArray.
            if ((destinationNotePageIndex < 0)
                    || (512 <= destinationNotePageIndex)) {
                throw new IllegalArgumentException();
            }
            if (userInfo == null) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZWriteInfo(DEV_ADDR,
                    destinationNotePageIndex, userInfo.toCharArray());
        }

        /**
         * 设置串口波特率
         *
         * @param nBaudNum
         * @return
         */
        protected synchronized int setBaudrate(int nBaudNum) {
            // Protected and unvalidated: the value goes straight to the native call and the result
            // is kept in errorCode.
            return errorCode = proxy.ZAZSetBaud(DEV_ADDR, nBaudNum);
        }

        /**
         * 设置安全等级
         *
         * @param securityLevel range[1,5]
         */
        @Deprecated
        public synchronized int setSecurityLevel(int securityLevel) {
            // Levels outside 1..5, such as 0 or 6, throw before the device is called.
            if ((securityLevel < 1) || (5 < securityLevel)) {
                throw new IllegalArgumentException();
            }
            return errorCode = proxy.ZAZSetSecurLevel(DEV_ADDR, securityLevel);
        }

        /**
         * 设置包长度
         *
         * @param nSize
         * @return int
         */
        protected synchronized int setPacketSize(int nSize) {
            // Protected and unvalidated; the size is passed straight to the native call.
            return errorCode = proxy.ZAZSetPacketSize(DEV_ADDR, nSize);
        }

        /**
         * 上传指纹特征值并保存成文件
         *
         * @param sourceCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                              <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @return
         */
        @Deprecated
        public synchronized int saveCharacter(int sourceCharacterBuffer,
                                              File destinationCharacterFile) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            // The native call takes the path as a NUL-terminated char array, built by charsOf from
            // the absolute path.
            String path = destinationCharacterFile.getAbsolutePath();
            char[] fn = charsOf(path);
            return errorCode = proxy.ZAZUpChar2File(DEV_ADDR,
                    sourceCharacterBuffer, fn);
        }

        /**
         * 转为以0结尾的字符数组
         */
        private char[] charsOf(String s) {
            // The extra slot is never written, so it keeps the char default '\0' as terminator.
            // Example: "ab" becomes {'a', 'b', '\0'}.
            char[] ret = new char[s.length() + 1];

            for (int i = 0; i < s.length(); i++) {
                ret[i] = s.charAt(i);
            }
            return ret;
        }

        /**
         * 下载指纹特征值到模块
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param sourceCharacterFile        指纹特征文件
         * @return
         */
        @Deprecated
        public synchronized int loadCharacter(int destinationCharacterBuffer,
                                              File sourceCharacterFile) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            // The null check must come before getAbsolutePath, which would otherwise throw
            // NullPointerException.
            if (sourceCharacterFile == null) {
                throw new IllegalArgumentException();
            }
            char[] fn = charsOf(sourceCharacterFile.getAbsolutePath());
            return errorCode = proxy.ZAZDownCharFromFile(DEV_ADDR,
                    destinationCharacterBuffer, fn);
        }

        /**
         * 产生随机数
         *
         * @return <li> null if error
         */
        @Deprecated
        public synchronized Integer generateARandomNumber() {
            // Only the first two of the four chars are used: pRandom[0] forms the high 16 bits and
            // pRandom[1] the low 16. Example: 0x1234 and 0xABCD give 0x1234ABCD. A high char of
            // 0x8000 or more makes the int negative, for example 0x8000 and 0 give -2147483648.
            char[] pRandom = new char[4];
            errorCode = proxy.ZAZGetRandomData(DEV_ADDR, pRandom);
            if (errorOk()) {
                return (((0xFFFF & pRandom[0]) << 16) | (0xFFFF & pRandom[1]));
            } else {
                return null;
            }
        }

        /**
         * 调用方法后的返回码
         *
         * @return
         */
        @Deprecated
        public synchronized int errorCode() {
            // Reports the code stored by the most recent operation on this object, which may not
            // be the caller's own if other threads share it.
            return errorCode;
        }

        /**
         * 调用方法后返回码的快速判断
         *
         * @return
         */
        @Deprecated
        public synchronized boolean errorOk() {
            // Compares against 0, the value of ErrorCode.Ok, so any nonzero native code counts as
            // failure.
            return errorCode == 0;
        }

        /**
         * Holds the result of the last native call that assigned it. errorCode() and errorOk()
         * report this value, not a per-call result.
         */
        private int errorCode = ErrorCode.Ok;

        /**
         * 指纹图像尺寸
         */
        public final static class FingerprintImageSize {
            /**
             * Values for setImageSize, passed through unchanged to the native call.
             */
            public static final int ImageSize256x288 = 0;
            public static final int ImageSize256x360 = 1;
        }

        /**
         * 我得特征模板在库中最大编号为 {@value ModuleMode1#MaxTemplateIndex}
         */
        private static final int MaxTemplateIndex = 1000 - 1;
        /**
         * 我最多有 {@value ModuleMode1#MaxTemplateCount} 个特征模板
         */
        private final static int MaxTemplateCount = 1000;
    }

    /**
     * Each operation is synchronized on this object and delegates to FingerPrintModelB;
     * IOException and TimeoutException are printed and turned into CommErr, except in init(),
     * saveImage and getImage(File), and results come back per call instead of through a shared
     * field.
     */
    public final static class ModuleMode1Api2 {

        /**
         * Log tag used by init(Password) and uninit for their debug entries.
         */
        private final static String TAG = "FingerprintB.ModuleMode1";

        /**
         * 出错码
         */
        public static enum ErrorCode {
            /**
             * 成功
             */
            Ok,
            /**
             * 数据包错误
             */
            PackageError,
            /**
             * 未检测到手指
             */
            NoFinger,
            /**
             * 指纹录入失败
             */
            GetImgErr,
            /**
             * 指纹过于干燥
             */
            FpTooDry,
            /**
             * 指纹过于潮湿
             */
            FpTooWet,
            /**
             * 指纹混乱
             */
            FpDisorder,
            /**
             * 指纹特征太少
             */
            LittleFeature,
            /**
             * 指纹特征比对不匹配
             */
            NotMatch,
            /**
             * 指纹未找到
             */
            NotSearched,
            /**
             * 指纹合并失败
             */
            MergeErr,
            /**
             * 请求地址超出指纹存储模块的容量
             */
            AddressOver,
            /**
             * 读取指纹存储模块失败
             */
            ReadErr,
            /**
             * 上传特征失败
             */
            UpTempErr,
            /**
             * 接收数据失败
             */
            RecvErr,
            UpImgErr,
            /**
             * 删除模板失败
             */
            DelTempErr,
            /**
             * 指纹库清空失败
             */
            ClearTempErr,
            SleepErr,
            /**
             * 无效的密码
             */
            InvalidPassword,
            ResetErr,
            InvalidImage,
            /**
             * 残留的手指未移
             */
            HangoverUnremove,
            /**
             * flash读写错误
             */
            FlashRwErr,
            /**
             * 未定义的错误
             */
            UnDefined,
            /**
             * 无效的寄存器号
             */
            InvalidRegister,
            /**
             * 无效的寄存器内容
             */
            InvalidRegisterContent,
            /**
             * 无效的索引
             */
            InvalidNoteIndex,
            /**
             * 串口访问失败
             */
            PortAccessFailed,
            /**
             * 请先验证密码
             */
            VerifyPasswordPlease,
            /**
             * 通信失败
             */
            CommErr,
            /**
             * 未知错误
             */
            Unknown,;
            /**
             * 从原生的错误代码转为该库错误代码
             *
             * @param nativeErrorCode
             * @return
             */
            public static ErrorCode ValueOf(Integer nativeErrorCode) {
                // Unboxes the argument, so a null Integer throws NullPointerException; the number
                // is mapped through FingerPrintModelB.FpErrorCode.fromNumber, whose
                // getLibraryError supplies the constant returned.
                return FingerPrintModelB.FpErrorCode.fromNumber(nativeErrorCode.intValue()).getLibraryError();
            }

            public boolean isOk() {
                // True for Ok alone; every other constant, including Unknown and UnDefined, counts
                // as failure.
                return this == Ok ? true : false;
            }

        }

        /**
         * Private, so only FingerprintB.getModuleAs creates this class.
         */
        private ModuleMode1Api2() {
        }

        /**
         * 指纹模块的实现
         */
        private final FingerPrintModelB proxyBImpl = FingerPrintModelB.getInstance();
        private final android060 proxy = null;

        /**
         * 该类是非可继承类,你只能用现成的{@link FingerprintCharacterBuffer#CharacterBufferA}
         * {@link FingerprintCharacterBuffer#CharacterBufferB}
         */
        public final static class FingerprintCharacterBuffer {
            /**
             * Buffer numbers handed unchanged to FingerPrintModelB calls; there is no model buffer
             * constant in this API.
             */
            public static final int CharacterBufferA = 1;
            public static final int CharacterBufferB = 2;

            /**
             * 缓冲区编号不能小于1
             *
             * @param destinationCharacterBuffer
             */
            static void checkFingerprintCharacterBuffer(
                    int destinationCharacterBuffer) {
                // Only values below 1 are rejected here; for example 0 or -1 throws
                // IllegalArgumentException with the value in the message, while 1 and 2 pass.
                if (destinationCharacterBuffer < 1) {
                    throw new IllegalArgumentException("destinationCharacterBuffer[1,3]:"
                            + destinationCharacterBuffer);
                }

            }
        }

        /**
         * 建立连接,请使用{@link #init(Password)}带密码验证的方法
         *
         * @return 初始化成功与否结果
         */
        @Deprecated
        public synchronized ErrorCode init() {
            // FingerPrintModelB.initialize reports a boolean: true becomes Ok and false becomes
            // CommErr. No exception handling is done here.
            boolean i = proxyBImpl.initialize();
            if (i) {
                return ErrorCode.Ok;
            } else {
                return ErrorCode.CommErr;
            }
        }

        /**
         * 建立连接并验证密码，任一步失败时断开连接
         *
         * @param password 密码不可以为null，可使用{@link Password#newInstanceOfDefaultPassword1()}
         * @return 认证失败{@link ErrorCode#InvalidPassword}
         * <li>通信失败{@link ErrorCode#CommErr}
         * <li>认证成功{@link ErrorCode#Ok}
         */
        public synchronized ErrorCode init(Password password) {
            // Checks.checkArgument guards the null password before any hardware work or logging
            // happens.
            Checks.checkArgument(password != null);
            if (Logger.isEnabled()) {
                Logger.debug(TAG, new Object[]{"init"});
            }
            ErrorCode ec;
            // On success the connection stays open. If opening or verifying fails, uninit releases
            // the module and that step's code is returned unchanged, for example CommErr after an
            // IOException in verifyPassword, so callers see which step failed.
            ec = init();
            if (ec != ErrorCode.Ok) {
                uninit();
                return ec;
            }
            ec = verifyPassword(password);
            if (ec != ErrorCode.Ok) {
                uninit();
                return ec;
            }
            return ec;
        }

        /**
         * 断开连接
         */
        public synchronized void uninit() {
            if (Logger.isEnabled()) {
                Logger.debug(TAG, new Object[]{"uninit"});
            }
            // Releases the FingerPrintModelB connection; this is also the cleanup path
            // init(Password) uses on failure.
            proxyBImpl.release();
        }

        /**
         * 探测指纹检测头上是否有指纹，如果有，将指纹转换为原始数字信号保存在模块里
         *
         * @return <p>
         * <li>未检测到手指： {@link ErrorCode#NoFinger}
         * <li>成功生成数字指纹：{@link ErrorCode#Ok}
         * <li>通信失败：{@link ErrorCode#CommErr}
         */
        public synchronized ErrorCode tryCaptureFingerprintOnSensor() {
            // The module's GetImageResult carries a device error that getLibraryError translates
            // into this class's ErrorCode; transport failures become CommErr.
            try {
                FingerPrintModelB.GetImageResult r = proxyBImpl.tryCaptureFingerprintOnSensor();
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 根据模块里的原始数字指纹信号生成指纹特征保存到指定的缓冲区
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         */
        public synchronized ErrorCode generateCharacterByImageOnChip(
                int destinationCharacterBuffer) {
            // The buffer check throws IllegalArgumentException before the try block, so invalid
            // buffers are never reported as CommErr.
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            try {
                FingerPrintModelB.GenerateCharacterResult r = proxyBImpl.generateCharacterByImageOnChip(destinationCharacterBuffer);
                return r.getError().getLibraryError();
            } catch (IOException e1) {
                e1.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e1) {
                e1.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 各方法的结果
         */
        public final static class Result {
            /**
             * Private constructor: Result only groups the result types returned by the methods
             * below.
             */
            private Result() {
            }

            /**
             * {@link #matchCharacterBufferAAndB()} 的结果
             */
            public final static class ResultOfMatchCharacterBufferAAndB {
                /**
                 * Translates the module's MatchInner, converting its device error code and copying
                 * its score.
                 */
                ResultOfMatchCharacterBufferAAndB(FingerPrintModelB.MatchInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.score = result.score;
                }

                /**
                 * Used directly by matchCharacterBufferAAndB, including the CommErr case where
                 * score is null.
                 */
                ResultOfMatchCharacterBufferAAndB(ErrorCode errorCode,
                                                  Integer score) {
                    this.errorCode = errorCode;
                    this.score = score;
                }

                private final ErrorCode errorCode;
                /**
                 * Integer rather than int so a communication failure can leave the score null.
                 */
                private final Integer score;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public Integer score() {
                    return score;
                }

                @Override
                public String toString() {
                    // Detailed text only when logging is enabled; otherwise Object's default
                    // toString is returned.
                    if (Logger.isEnabled()) {
                        return "ResultOfMatchCharacterBufferAAndB[errorCode:" + errorCode
                                + " score:" + score;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #search(int, int, int)} 的结果
             */
            public final static class ResultOfSearch {
                /**
                 * Copies the index and score reported by the module's SearchInner after converting
                 * its error code.
                 */
                ResultOfSearch(FingerPrintModelB.SearchInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.indexOfTemplateInLibrary = result.index;
                    this.score = result.score;
                }

                ResultOfSearch(ErrorCode errorCode,
                               Integer indexOfTemplatesInLibrary, Integer score) {
                    this.errorCode = errorCode;
                    this.indexOfTemplateInLibrary = indexOfTemplatesInLibrary;
                    this.score = score;
                }

                /**
                 * Used for failures with no data: both index and score are null.
                 */
                ResultOfSearch(ErrorCode errorCode) {
                    this.errorCode = errorCode;
                    this.indexOfTemplateInLibrary = null;
                    this.score = null;
                }

                /**
                 * Callers should check errorCode() first; index and score may be null on CommErr.
                 */
                private final ErrorCode errorCode;
                private final Integer indexOfTemplateInLibrary;
                private final Integer score;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public Integer indexOfTemplateInLibrary() {
                    return indexOfTemplateInLibrary;
                }

                public Integer score() {
                    return score;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfSearch[errorCode:" + errorCode
                                + " indexOfTemplatesInLibrary:"
                                + indexOfTemplateInLibrary + " score:" + score;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #searchFast(int, int, int)} 的结果
             */
            public final static class ResultOfSearchFast {
                /**
                 * Same construction as ResultOfSearch, fed by the fast search instead.
                 */
                ResultOfSearchFast(FingerPrintModelB.SearchInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.indexOfTemplateInLibrary = result.index;
                    this.score = result.score;
                }

                ResultOfSearchFast(ErrorCode errorCode,
                                   Integer indexOfTemplatesInLibrary, Integer score) {
                    this.errorCode = errorCode;
                    this.indexOfTemplateInLibrary = indexOfTemplatesInLibrary;
                    this.score = score;
                }

                /**
                 * Failure-only constructor leaving index and score null; searchFast uses it for
                 * CommErr.
                 */
                ResultOfSearchFast(ErrorCode errorCode) {
                    this.errorCode = errorCode;
                    this.indexOfTemplateInLibrary = null;
                    this.score = null;
                }

                private final ErrorCode errorCode;
                private final Integer indexOfTemplateInLibrary;
                private final Integer score;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public Integer indexOfTemplateInLibrary() {
                    return indexOfTemplateInLibrary;
                }

                public Integer score() {
                    return score;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfSearchFast[errorCode:" + errorCode
                                + " indexOfTemplatesInLibrary:"
                                + indexOfTemplateInLibrary + " score:" + score;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #generateARandomNumber()} 的结果
             */
            public final static class ResultOfGenerateARandomNumber {
                /**
                 * Chains to the two-argument constructor with a null number, used on communication
                 * failure.
                 */
                ResultOfGenerateARandomNumber(ErrorCode errorCode) {
                    this(errorCode, null);
                }

                /**
                 * Marks the result Ok and stores the given number as randomNumber.
                 */
                ResultOfGenerateARandomNumber(
                        Integer countOfTemplatesInLibrary) {
                    this(ErrorCode.Ok, countOfTemplatesInLibrary);
                }

                ResultOfGenerateARandomNumber(ErrorCode errorCode,
                                              Integer countOfTemplatesInLibrary) {
                    this.errorCode = errorCode;
                    this.randomNumber = countOfTemplatesInLibrary;
                }

                /**
                 * Copies the module's random number after converting its error code.
                 */
                ResultOfGenerateARandomNumber(FingerPrintModelB.RandomNumberInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.randomNumber = result.randomNumber;
                }

                private final ErrorCode errorCode;
                private final Integer randomNumber;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public Integer randomNumber() {
                    return randomNumber;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfGenerateARandomNumber[errorCode:" + errorCode
                                + " randomNumber:" + randomNumber;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #getCharacter(int)} 的结果
             */
            public final static class ResultOfGetCharacter {
                /**
                 * Failure constructor: no character is attached, so fingerprintCharacter() returns
                 * null.
                 */
                ResultOfGetCharacter(ErrorCode errorCode) {
                    this.errorCode = errorCode;
                    this.fingerprintCharacter = null;
                }

                /**
                 * Success constructor: errorCode is fixed to Ok.
                 */
                ResultOfGetCharacter(FingerprintCharacter fingerprintCharacter) {
                    this.errorCode = ErrorCode.Ok;
                    this.fingerprintCharacter = fingerprintCharacter;
                }

                /**
                 * Takes both the error code and the character from the module's CharacterInner.
                 */
                ResultOfGetCharacter(FingerPrintModelB.CharacterInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.fingerprintCharacter = result.character;
                }

                private final ErrorCode errorCode;
                private final FingerprintCharacter fingerprintCharacter;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public FingerprintCharacter fingerprintCharacter() {
                    return fingerprintCharacter;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfGetCharacter[errorCode:" + errorCode
                                + " fingerprintCharacter:" + fingerprintCharacter;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #getImage()} 的结果
             */
            public final static class ResultOfGetImage {
                /**
                 * Failure constructor: fingerprintImage() returns null.
                 */
                ResultOfGetImage(ErrorCode errorCode) {
                    this.errorCode = errorCode;
                    this.fingerprintImage = null;
                }

                ResultOfGetImage(FingerprintImage fingerprintCharacter) {
                    this.errorCode = ErrorCode.Ok;
                    this.fingerprintImage = fingerprintCharacter;
                }

                /**
                 * Takes both the error code and the image from the module's ImageInner.
                 */
                ResultOfGetImage(FingerPrintModelB.ImageInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.fingerprintImage = result.image;
                }

                private final ErrorCode errorCode;
                private final FingerprintImage fingerprintImage;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public FingerprintImage fingerprintImage() {
                    return fingerprintImage;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfGetCharacter[errorCode:" + errorCode
                                + " fingerprintImage:" + fingerprintImage;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #getLibraryStorageInfo()} 的结果
             */
            public final static class ResultOfGetLibraryStorageInfo {
                /**
                 * Failure constructor chaining to the two-argument form with null info.
                 */
                ResultOfGetLibraryStorageInfo(ErrorCode errorCode) {
                    this(errorCode, null);
                }

                ResultOfGetLibraryStorageInfo(LibraryStorageInfo info) {
                    this(ErrorCode.Ok, info);
                }

                ResultOfGetLibraryStorageInfo(ErrorCode errorCode,
                                              LibraryStorageInfo info) {
                    this.errorCode = errorCode;
                    this.info = info;
                }

                /**
                 * Translates the module's StorageInfoInner error code and keeps its info object
                 * as-is.
                 */
                ResultOfGetLibraryStorageInfo(FingerPrintModelB.StorageInfoInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.info = result.info;
                }

                private final ErrorCode errorCode;

                private final LibraryStorageInfo info;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public LibraryStorageInfo libraryStorageInfo() {
                    return info;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfSearch[errorCode:" + errorCode + " info:"
                                + info;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #getCountOfTemplatesInLibrary()} 的结果
             */
            public final static class ResultOfGetCountOfTemplatesInLibrary {
                /**
                 * Failure constructor: the count is null, matching getCountOfTemplatesInLibrary's
                 * documented CommErr case.
                 */
                ResultOfGetCountOfTemplatesInLibrary(ErrorCode errorCode) {
                    this(errorCode, null);
                }

                ResultOfGetCountOfTemplatesInLibrary(
                        Integer countOfTemplatesInLibrary) {
                    this(ErrorCode.Ok, countOfTemplatesInLibrary);
                }

                ResultOfGetCountOfTemplatesInLibrary(ErrorCode errorCode,
                                                     Integer countOfTemplatesInLibrary) {
                    this.errorCode = errorCode;
                    this.countOfTemplatesInLibrary = countOfTemplatesInLibrary;
                }

                /**
                 * Converts the module's error and copies countOfTemplates into this result.
                 */
                ResultOfGetCountOfTemplatesInLibrary(FingerPrintModelB.CountOfTemplatesInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.countOfTemplatesInLibrary = result.countOfTemplates;
                }

                private final ErrorCode errorCode;
                private final Integer countOfTemplatesInLibrary;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public Integer countOfTemplatesInLibrary() {
                    return countOfTemplatesInLibrary;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfGetCountOfTemplatesInLibrary[errorCode:"
                                + errorCode + " countOfTemplatesInLibrary:"
                                + countOfTemplatesInLibrary;
                    }
                    return super.toString();
                }
            }

            /**
             * {@link #readNotePage(int)} 的结果
             */
            public final static class ResultOfReadNotePage {
                /**
                 * Failure constructor: notePage() returns null.
                 */
                ResultOfReadNotePage(ErrorCode errorCode) {
                    this(errorCode, null);
                }

                ResultOfReadNotePage(NotePage notePage) {
                    this(ErrorCode.Ok, notePage);
                }

                ResultOfReadNotePage(ErrorCode errorCode, NotePage notePage) {
                    this.errorCode = errorCode;
                    this.notePage = notePage;
                }

                /**
                 * Converts the module's error and keeps its notePage.
                 */
                ResultOfReadNotePage(FingerPrintModelB.NotePageInner result) {
                    this.errorCode = result.errorCode.getError().getLibraryError();
                    this.notePage = result.notePage;
                }

                private final ErrorCode errorCode;
                private final NotePage notePage;

                public ErrorCode errorCode() {
                    return errorCode;
                }

                public NotePage notePage() {
                    return notePage;
                }

                @Override
                public String toString() {
                    if (Logger.isEnabled()) {
                        return "ResultOfReadNotePage[errorCode:" + errorCode
                                + " notePageImpl:" + notePage;
                    }
                    return super.toString();
                }
            }
        }

        /**
         * 指纹库的存储区信息
         */
        public abstract static class LibraryStorageInfo {
            /**
             * 只允许内部实现该类
             */
            protected LibraryStorageInfo() {
                // Checks.checkState is run against the runtime type, so only
                // FingerPrintModelB.FingerprintData.StorageInfoData may subclass this type.
                Checks.checkState(this instanceof FingerPrintModelB.FingerprintData.StorageInfoData);
            }

            /**
             * 返回使用过的位置索引
             */
            public abstract int[] indexesUsedInLibrary();

            /**
             * 返回没用过的位置索引
             */
            public abstract int[] indexesUnusedInLibrary();
        }

        /**
         * 比对 {@link FingerprintCharacterBuffer#CharacterBufferA} 和 {@link
         * FingerprintCharacterBuffer#CharacterBufferB} 中的特征文件
         *
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfMatchCharacterBufferAAndB matchCharacterBufferAAndB() {
            try {
                FingerPrintModelB.MatchInner r = proxyBImpl.matchCharacterBufferAAndB();
                // Builds the result from the explicit code and score rather than the MatchInner
                // constructor; the two paths give the same values.
                return new Result.ResultOfMatchCharacterBufferAAndB(r.errorCode.getError().getLibraryError(),
                        r.score);
            } catch (IOException e) {
                e.printStackTrace();
                // Communication failures yield CommErr with a null score.
                return new Result.ResultOfMatchCharacterBufferAAndB(ErrorCode.CommErr,null);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfMatchCharacterBufferAAndB(ErrorCode.CommErr,null);
            }
        }

        /**
         * 以 {@link FingerprintCharacterBuffer#CharacterBufferA}
         * or {@link FingerprintCharacterBuffer#CharacterBufferB}
         * 的中特征搜索整个或者部分指纹库
         *
         * @param characterBufferOfSample {@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param templateIndexOfLibrary
         * @param templateCount           库模板个数
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfSearch search(
                int characterBufferOfSample, int templateIndexOfLibrary,
                int templateCount) {
            // The buffer check runs before the try block, so a bad buffer throws
            // IllegalArgumentException instead of yielding a result.
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(characterBufferOfSample);
            try {
                FingerPrintModelB.SearchInner r = proxyBImpl.search(characterBufferOfSample, templateIndexOfLibrary, templateCount);
                return new Result.ResultOfSearch(r);
            } catch (IOException e) {
                e.printStackTrace();
                // Communication failures yield CommErr with index and score both null.
                return new Result.ResultOfSearch(ErrorCode.CommErr, null, null);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfSearch(ErrorCode.CommErr, null, null);
            }
        }

        /**
         * 合并两个缓冲区中的指纹特征
         *
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}, {@link ErrorCode#MergeErr}
         * <li>成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode mergeCharacterBufferAAndB() {

            try {
                // Merges buffers A and B via the module; the device's answer, such as a merge
                // failure, comes back translated.
                FingerPrintModelB.MergeResult r = proxyBImpl.mergeCharacterBufferAAndBToModelBuffer();
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 将{@link FingerprintCharacterBuffer#CharacterBufferA}or{@link
         * FingerprintCharacterBuffer#CharacterBufferB}中的特征存储于模块特征库
         *
         * @param sourceCharacterBuffer             {@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                          <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param destinationTemplateIndexInLibrary 0-999
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode saveCharacter(int sourceCharacterBuffer,
                                                    int destinationTemplateIndexInLibrary) {
            FingerprintCharacterBuffer.checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            // Index must be 0..999; out-of-range values throw before the module is called.
            if (destinationTemplateIndexInLibrary < 0
                    || MaxTemplateIndex < destinationTemplateIndexInLibrary) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.SaveToLibraryResult r = proxyBImpl.saveCharacterToLibrary(sourceCharacterBuffer, destinationTemplateIndexInLibrary);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * @param destinationCharacterBuffer    {@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                      <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param sourceTemplateIndexInLibrary
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode loadCharacter(
                int destinationCharacterBuffer, int sourceTemplateIndexInLibrary) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            // Same 0..999 index rule as saveCharacter.
            if ((sourceTemplateIndexInLibrary < 0)
                    || (MaxTemplateIndex < sourceTemplateIndexInLibrary)) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.LoadFromLibraryResult r = proxyBImpl.loadCharacterFromLibrary(destinationCharacterBuffer, sourceTemplateIndexInLibrary);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 得到缓冲区中的特征
         *
         * @param sourceCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                              <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         */
        public synchronized Result.ResultOfGetCharacter getCharacter(
                int sourceCharacterBuffer) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            try {
                // Wraps the module's CharacterInner; the character is null unless the module
                // supplied one.
                FingerPrintModelB.CharacterInner r = proxyBImpl.getCharacter(sourceCharacterBuffer);
                return new Result.ResultOfGetCharacter(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfGetCharacter(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfGetCharacter(ErrorCode.CommErr);
            }
        }

        /**
         * 从上位机下发一个指纹特征文件到模块特征
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param sourceTemplate             来源特征文件
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        @Deprecated
        public synchronized ErrorCode loadCharacter(
                int destinationCharacterBuffer,
                FingerprintCharacter sourceTemplate) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            if (sourceTemplate == null) {
                throw new IllegalArgumentException();
            }
            try {
                // The template is handed to the module as-is; its bytes come from the object's
                // toByteArray implementation in FingerPrintModelB.
                FingerPrintModelB.LoadFromCallerResult r = proxyBImpl.loadCharacterFromCaller(destinationCharacterBuffer,
                        sourceTemplate);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 从模块获取图像数据
         *
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfGetImage getImage() {
            try {
                // Wraps the module's ImageInner; the image is null on communication failure.
                FingerPrintModelB.ImageInner r = proxyBImpl.getImage();
                return new Result.ResultOfGetImage(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfGetImage(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfGetImage(ErrorCode.CommErr);
            }
        }

        /**
         * 由上位机把图像数据下载到模块的模块图像缓冲区
         *
         * @param sourceImage
         * @return
         */
        @Deprecated
        public synchronized ErrorCode loadImage(FingerprintImage sourceImage) {
            if (sourceImage == null) {
                throw new IllegalArgumentException();
            }
            try {
                // Sends the caller's image to the module; the device reply is translated into
                // ErrorCode.
                FingerPrintModelB.LoadImageResult r = proxyBImpl.loadImage(sourceImage);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 把图像数据存储成bmp图像文件
         *
         * @param sourceImage
         * @return {@link ErrorCode#Ok}
         * @throws IOException
         * @throws IllegalArgumentException sourceImage == null
         */
        public synchronized ErrorCode saveImage(FingerprintImage sourceImage,
                                                File destinationBmpFile) throws IOException {
            if (sourceImage == null) {
                throw new IllegalArgumentException();
            }
            // IOException from the module is not caught here and propagates to the caller, so Ok
            // is returned only when the write completes without one.
            proxyBImpl.saveImage(sourceImage, destinationBmpFile);
            return ErrorCode.Ok;
        }

        /**
         * 读取BMP格式的图像文件
         *
         * @return null if device error
         * @throws IllegalArgumentException <li>null,没有文件或者为目录
         */
        public synchronized FingerprintImage getImage(File sourceBmpFile) {
            // Null, missing file and directory are rejected in that order, each with an
            // IllegalArgumentException carrying no message.
            if (sourceBmpFile == null) {
                throw new IllegalArgumentException();
            }
            if (!sourceBmpFile.exists()) {
                throw new IllegalArgumentException();
            }
            if (sourceBmpFile.isDirectory()) {
                throw new IllegalArgumentException();
            }
            // Whatever readImageFromBmp returns, including null, is handed back unchanged.
            FingerprintImage r = proxyBImpl.readImageFromBmp(sourceBmpFile);
            if (r != null) {
                return r;
            } else {
                return null;
            }
        }

        /**
         * @param templateStartIndex
         * @param count
         * @return <p>
         * <li>失败： {@link ErrorCode#CommErr}
         * <li>成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode deleteTemplatesOnChip(int templateStartIndex,
                                                            int count) {
            // Same bounds as ModuleMode1: start 0..999, count 0..1000, start plus count at most
            // 1000; for example start 500 with count 501 throws.
            if ((templateStartIndex < 0)
                    || (MaxTemplateIndex < templateStartIndex)) {
                throw new IllegalArgumentException();
            }
            if ((count < 0) || (MaxTemplateCount < count)) {
                throw new IllegalArgumentException();
            }
            if (templateStartIndex + count > MaxTemplateCount) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.DeleteTemplatesResult r = proxyBImpl.deleteTemplatesOnChip(templateStartIndex, count);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * @return <p>
         * <li>失败： {@link ErrorCode#CommErr}
         * <li>成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode deleteAllTemplatesOnChip() {
            try {
                // Clears the whole library through the module; the device reply is translated into
                // ErrorCode.
                FingerPrintModelB.DeleteAllResult r = proxyBImpl.deleteAllTemplatesOnChip();
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 以 {@link FingerprintCharacterBuffer#CharacterBufferA}or {@link
         * FingerprintCharacterBuffer#CharacterBufferB}
         * 的中特征快速搜索整个或者部分指纹库
         *
         * @param characterBufferOfSample    {@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>
         *                                   {@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param templateIndexOfLibrary
         * @param templateCount              库模板个数
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfSearchFast searchFast(int characterBufferOfSample,
                                               int templateIndexOfLibrary, int templateCount) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(characterBufferOfSample);
            // The searched range must fit in the 1000-template library; start 0 with count 1000
            // passes, start 1 with count 1000 throws.
            if (templateCount < 0
                    || templateIndexOfLibrary < 0
                    || MaxTemplateCount < templateIndexOfLibrary
                    + templateCount) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.SearchInner r = proxyBImpl.searchFast(characterBufferOfSample, templateIndexOfLibrary, templateCount);
                return new Result.ResultOfSearchFast(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfSearchFast(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfSearchFast(ErrorCode.CommErr);
            }
        }

        /**
         * 读取有效模板个数
         *
         * @return 通信失败时为 {@link ErrorCode#CommErr}，个数为null
         */
        public synchronized Result.ResultOfGetCountOfTemplatesInLibrary getCountOfTemplatesInLibrary() {
            try {
                // On a communication failure the count is null, so callers must check errorCode()
                // first.
                FingerPrintModelB.CountOfTemplatesInner r = proxyBImpl.getCountOfTemplatesInLibrary();
                return new Result.ResultOfGetCountOfTemplatesInLibrary(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfGetCountOfTemplatesInLibrary(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfGetCountOfTemplatesInLibrary(ErrorCode.CommErr);
            }
        }

        /**
         * 设置设备密码
         *
         * @param password
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode setPassword(Password password) {
            // Null is rejected before the module is called, so it never appears as CommErr.
            if (password == null) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.SetPasswordResult r = proxyBImpl.setPassword(password);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 验证模块密码
         *
         * @param password
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode verifyPassword(Password password) {
            // init(Password) depends on this returning Ok to keep the connection open.
            if (password == null) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.VerifyPasswordResult r = proxyBImpl.verifyPassword(password);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * @param sourceUserInfoIndex <li> 0-15
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfReadNotePage readNotePage(int sourceUserInfoIndex) {
            // This API allows page indexes 0..15 only; 16 throws IllegalArgumentException.
            if ((sourceUserInfoIndex < 0)
                    || (15 < sourceUserInfoIndex)) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.NotePageInner r = proxyBImpl.readNotePage(sourceUserInfoIndex);
                return new Result.ResultOfReadNotePage(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfReadNotePage(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfReadNotePage(ErrorCode.CommErr);
            }
        }

        /**
         * 写入记事本页
         *
         * @param destinationNotePageIndex <li> 0-15
         * @param userInfo                   <li> must not null
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode writeNotePage(int destinationNotePageIndex,
                                                    NotePage userInfo) {
            // Uses Checks.checkArgument for the same 0..15 range as readNotePage and for a
            // non-null page.
            Checks.checkArgument((0 <= destinationNotePageIndex)
                    && (destinationNotePageIndex <= 15));
            Checks.checkArgument(userInfo != null);
            try {
                FingerPrintModelB.WriteNotePageResult r = proxyBImpl.writeNotePage(destinationNotePageIndex, userInfo);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 设置安全等级
         *
         * @param securityLevel range[1,5]
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         * @throws IllegalArgumentException if securityLevel < 1 or securityLevel > 5
         */
        public synchronized ErrorCode setSecurityLevel(int securityLevel) {
            // Levels outside 1..5 throw before the module is called.
            if ((securityLevel < 1) || (5 < securityLevel)) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.SetSystemParamsResult r = proxyBImpl.setSecurityLevel(securityLevel);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 上传指纹特征值并保存成文件
         *
         * @param sourceCharacterBuffer {@link FingerprintCharacterBuffer#CharacterBufferA}
         *                              <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized ErrorCode saveCharacter(int sourceCharacterBuffer,
                                                    File destinationCharacterFile) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(sourceCharacterBuffer);
            try {
                // The module writes buffer A or B's features to the given file; transport failures
                // become CommErr.
                FingerPrintModelB.SaveToFileResult r = proxyBImpl.saveCharacterToFile(sourceCharacterBuffer, destinationCharacterFile);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 从文件下载指纹特征值到模块
         *
         * @param destinationCharacterBuffer <li>{@link FingerprintCharacterBuffer#CharacterBufferA}
         *                                   <li>{@link FingerprintCharacterBuffer#CharacterBufferB}
         * @param sourceCharacterFile        指纹特征文件
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         * @throws IllegalArgumentException sourceCharacterFile==null
         */
        @Deprecated
        public synchronized ErrorCode loadCharacter(
                int destinationCharacterBuffer, File sourceCharacterFile) {
            FingerprintCharacterBuffer
                    .checkFingerprintCharacterBuffer(destinationCharacterBuffer);
            // Null is rejected before the module is called; the file's contents are read by
            // FingerPrintModelB.
            if (sourceCharacterFile == null) {
                throw new IllegalArgumentException();
            }
            try {
                FingerPrintModelB.LoadFromCallerResult r = proxyBImpl.loadCharacterFromFile(destinationCharacterBuffer, sourceCharacterFile);
                return r.getError().getLibraryError();
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            } catch (TimeoutException e) {
                e.printStackTrace();
                return ErrorCode.CommErr;
            }
        }

        /**
         * 产生随机数
         *
         * @return 通信失败时为 {@link ErrorCode#CommErr}
         */
        public synchronized Result.ResultOfGenerateARandomNumber generateARandomNumber() {
            try {
                // The module's RandomNumberInner supplies the number; on CommErr it is null.
                FingerPrintModelB.RandomNumberInner r = proxyBImpl.generateARandomNumber();
                return new Result.ResultOfGenerateARandomNumber(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfGenerateARandomNumber(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfGenerateARandomNumber(ErrorCode.CommErr);
            }
        }

        /**
         * The constructor's checkState restricts subclasses to
         * FingerPrintModelB.FingerprintData.CharacterData, and newIntance builds through
         * CharacterData.fromBytes, so all instances come from that class.
         */
        public abstract static class FingerprintCharacter {
            /**
             * 只允许内部实现该类
             */
            protected FingerprintCharacter() {
                Checks.checkState(this instanceof FingerPrintModelB.FingerprintData.CharacterData);
            }

            public static FingerprintCharacter newIntance(byte[] bytes) {
                return FingerPrintModelB.FingerprintData.CharacterData.fromBytes(bytes);
            }

            public abstract byte[] toByteArray();
        }

        /**
         * Image data here is bytes, unlike ModuleMode1's char-based image; construction is
         * restricted to FingerPrintModelB.FingerprintData.ImageData.
         */
        public abstract static class FingerprintImage {
            /**
             * 只允许内部实现该类
             */
            protected FingerprintImage() {
                Checks.checkState(this instanceof FingerPrintModelB.FingerprintData.ImageData);
            }

            public static FingerprintImage newIntance(byte[] bytes) {
                return FingerPrintModelB.FingerprintData.ImageData.fromBytes(bytes);
            }

            public abstract byte[] toByteArray();
        }

        /**
         * Byte-based page built only through FingerPrintModelB.FingerprintData.NotePageData; the
         * range check on page indexes lives in readNotePage and writeNotePage.
         */
        public abstract static class NotePage {
            /**
             * 只允许内部实现该类
             */
            protected NotePage() {
                Checks.checkState(this instanceof FingerPrintModelB.FingerprintData.NotePageData);
            }

            public static NotePage newIntance(byte[] chars) {
                return FingerPrintModelB.FingerprintData.NotePageData.fromBytes(chars);
            }

            public abstract byte[] toByteArray();
        }

        /**
         * Subclasses are restricted to FingerPrintModelB.FingerprintData.PasswordData, so
         * passwords come only from the factories below, each passing four bytes.
         */
        public abstract static class Password {
            /**
             * 只允许内部实现该类
             */
            protected Password() {
                Checks.checkState(this instanceof FingerPrintModelB.FingerprintData.PasswordData);
            }

            /**
             * 默认密码 0xff 0xff 0xff 0xff
             */
            public static Password newInstanceOfDefaultPassword1() {
                // The factories differ only in the four bytes given to PasswordData.fromBytes.
                return FingerPrintModelB.FingerprintData.PasswordData.fromBytes(new byte[]{
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
            }

            /**
             * 默认密码 0x00 0x00 0x00 0x00
             */
            public static Password newInstanceOfDefaultPassword2() {
                return FingerPrintModelB.FingerprintData.PasswordData.fromBytes(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00});
            }

            /**
             * 由四个字节构造密码
             *
             * @param pw1
             * @param pw2
             * @param pw3
             * @param pw4
             * @return
             */
            public static Password newInstance(byte pw1, byte pw2, byte pw3,
                                               byte pw4) {
                // Passes the four bytes in order pw1 to pw4.
                return FingerPrintModelB.FingerprintData.PasswordData.fromBytes(new byte[]{pw1, pw2, pw3, pw4});
            }
        }

        /**
         * 获取指纹库存储区信息
         *
         * @return <p>
         * <li> 失败： {@link ErrorCode#CommErr}
         * <li> 成功： {@link ErrorCode#Ok}
         */
        public synchronized Result.ResultOfGetLibraryStorageInfo getLibraryStorageInfo() {
            try {
                // Wraps the module's storage info, whose index arrays come from its
                // LibraryStorageInfo implementation.
                FingerPrintModelB.StorageInfoInner r = proxyBImpl.getLibraryStorageInfo();
                return new Result.ResultOfGetLibraryStorageInfo(r);
            } catch (IOException e) {
                e.printStackTrace();
                return new Result.ResultOfGetLibraryStorageInfo(ErrorCode.CommErr);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result.ResultOfGetLibraryStorageInfo(ErrorCode.CommErr);
            }
        }

        /**
         * 我得特征模板在库中最大编号为 {@value ModuleMode1#MaxTemplateIndex}
         */
        private static final int MaxTemplateIndex = 1000 - 1;
        /**
         * 我最多有 {@value ModuleMode1#MaxTemplateCount} 个特征模板
         */
        private final static int MaxTemplateCount = 1000;
        /**
         * 是否使用旧的android060实现
         */
        private final static boolean useOldImpl = false;
    }

}
