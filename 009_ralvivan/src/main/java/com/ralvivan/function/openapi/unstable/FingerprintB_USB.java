/*
 * Wraps a USB fingerprint module behind a process-wide singleton, and each public operation
 * forwards to a UsbFingerprintModule obtained once in the constructor. Enum arguments are turned
 * into plain integers before forwarding: feature buffers become their index and library slots stay
 * as counted from 0. Results come back either as a bare ErrorCode or as a Result holder that pairs
 * a code with an optional payload. The documented order is init, openDevice, capture, getImage or
 * generate features, and then store, search or match. FingerprintCharacter and Password hold
 * fixed-length byte arrays that are copied on the way out.
 */
package com.ralvivan.function.openapi.unstable;

import android.content.Context;

import com.ralvivan.iot.support.fingerprint.usb.UsbFingerprintModule;
import com.ralvivan.iot.support.log.LogSwitch;

import java.io.File;

/**
 * <p>
 * 获取指纹模块单例请使用
 * <UL STYLE="list-style:none;">
 * <LI>{@link #getInstance(Context )}
 * </UL>
 */
public class FingerprintB_USB {
    /**
     * Set by the first getInstance call and never cleared, so this one wrapper serves the whole
     * process.
     */
    private static FingerprintB_USB singleton;
    /**
     * Every public operation goes through this module. It is assigned once in the constructor and
     * never replaced.
     */
    private UsbFingerprintModule impl;

    /**
     * 获得指纹模块实例
     *
     * @return 指纹模块实例
     */
    public static FingerprintB_USB getInstance(Context context) {
        // Only the first call builds the wrapper. For example, getInstance(a) followed by
        // getInstance(b) returns the object built from a, and b is ignored.
        if (singleton == null)
            singleton = new FingerprintB_USB(context);
        return singleton;
    }

    private FingerprintB_USB(Context context) {
        impl = UsbFingerprintModule.getInstance(context);
    }

    /**
     * 初始化模块
     *
     * @return true-成功，false-失败
     */
    public boolean init() {
        // Powering on is a separate step from openDevice. isInited reads the powered state back
        // from the same module.
        return impl.powerOn();
    }

    /**
     * 反初始化
     */
    public void uninit() {
        impl.powerOff();
    }

    /**
     * 是否以初始化
     *
     * @return true-已初始化，false-未初始化
     */
    public boolean isInited() {
        return impl.isPowered();
    }

    /**
     * 打开指纹模块
     *
     * @return-错误码
     */
    public ErrorCode openDevice() {
        // The code comes straight from the module. Per the enum's contract, only Ok counts as
        // success.
        return impl.openDevice();
    }

    /**
     * 关闭指纹模块
     *
     * @return-错误码
     */
    public ErrorCode closeDevice() {
        return impl.closeDevice();
    }

    /**
     * 尝试在搜集指纹图像
     * <p>
     * <p>
     * 若成功，图像将存储在图像缓冲区，使用{@link #getImage()}获取图像，再使用
     * {@link #saveImage(byte[], File)}保存成BMP图片文件可预览图像(若直接使用图像不保存图片文件可能得的图像异常）
     *
     * @return 错误码
     */
    public ErrorCode tryCaptureFingerprintOnSensor() {
        // Capture only fills the module's image buffer and returns a code, so getImage has to
        // follow to read the image.
        return impl.captureImage();
    }

    /**
     * 获取图像缓存区的图像
     *
     * @return 错误码 Or 已获取的图像
     * @see #tryCaptureFingerprintOnSensor()
     * @see #saveImage(byte[], File)
     */
    synchronized public Result.ResultOfGetImage getImage() {
        // Synchronized on this wrapper, so getImage and saveImage never overlap on the same
        // instance. No other method here takes that lock.
        return impl.uploadImage();
    }

    /**
     * 保存图像
     *
     * @param sourceImage        图像
     * @param destinationBmpFile 目标图像BMP图片文件
     * @see #getImage()
     */
    synchronized public ErrorCode saveImage(byte[] sourceImage, File destinationBmpFile) {
        // The array is handed over as given, usually the fingerprintImage taken from a successful
        // getImage result.
        return impl.convertImageToBmp(sourceImage, destinationBmpFile);
    }

    /**
     * 在片内缓冲区生成特征码,
     * <p>
     * <p>
     * 需要先把图像输入到图像缓冲区，如果需要获得特征码的二进制数据可调用
     * {@link #getCharacter(FingerprintCharacterBuffer)}， 或者把特征码保存到片内样板库内 需要调用
     * {@link #saveCharacter2Chip(FingerprintCharacterBuffer, int)}
     *
     * @param destinationCharacterBuffer 特征缓冲区.
     * @return 错误码
     * @see #tryCaptureFingerprintOnSensor()
     * @see #getImage()
     */
    public ErrorCode generateCharacterByImageOnChip(FingerprintCharacterBuffer destinationCharacterBuffer) {
        // The enum is reduced to its index, so CharacterBufferA becomes 1 and CharacterBufferB
        // becomes 2. A null buffer throws NullPointerException here, before the module is reached.
        return impl.generateCharacter(destinationCharacterBuffer.getIndex());
    }

    /**
     * 获得特征码
     *
     * @param sourceCharacterBuffer 从哪个特征缓冲区中获得？
     * @return 特征码
     * @see #generateCharacterByImageOnChip(FingerprintCharacterBuffer)
     */
    public Result.ResultOfGetCharacter getCharacter(FingerprintCharacterBuffer sourceCharacterBuffer) {
        // The result holds either an error code with a null character, or Ok with the
        // FingerprintCharacter read from buffer 1 or 2.
        return impl.uploadCharacter(sourceCharacterBuffer.getIndex());
    }

    /**
     * 加载特征码到特征缓冲区
     *
     * @param destinationCharacterBuffer 放到哪个特征缓冲区中?
     * @param sourceTemplate             什么特征码?
     * @return 错误码
     */
    public ErrorCode loadCharacter2CharacterBuffer(FingerprintCharacterBuffer destinationCharacterBuffer, FingerprintCharacter sourceTemplate) {
        // The template object is passed whole, and its payload is exactly 512 bytes because
        // FingerprintCharacter enforces that length.
        return impl.downloadCharacter(destinationCharacterBuffer.getIndex(), sourceTemplate);
    }

    /**
     * 从模块贮器中读取一枚指纹特征并转入缓冲区 合成模板，并把生成的特征码模板放入特征缓冲区A与B
     *
     * @return 错误码
     */

    public ErrorCode mergeCharacterBufferAAndB() {
        // Takes no buffer argument, because the doc comment defines the operation over buffers A
        // and B together. Only a code comes back.
        return impl.registerModule();
    }

    /**
     * 搜索指纹，把特征缓冲区A与B作为数据源和样板库进行比对
     *
     * @return 错误码 Or 比对结果（包括错误码，得分）
     */
    public Result.ResultOfMatchCharacterBufferAAndB matchCharacterBufferAAndB() {
        // Comparing the two buffers yields a code and a score, and the score is an Integer that
        // callers must not unbox blindly.
        return impl.matchCharacters();
    }

    /**
     * 将特征缓冲区中的文件保存到flash指纹模块特征库中
     *
     * @param sourceCharacterBuffer             需要保存的特征码所在的特征缓冲区
     * @param destinationTemplateIndexInLibrary 目标模板所在的特征库位置，从0开始
     * @return 错误码
     */
    public ErrorCode saveCharacter2Chip(FingerprintCharacterBuffer sourceCharacterBuffer, int destinationTemplateIndexInLibrary) {
        // Library slots start at 0, so saving buffer B into slot 5 forwards (2, 5).
        return impl.storeTemplate(sourceCharacterBuffer.getIndex(), destinationTemplateIndexInLibrary);
    }

    /**
     * 将flash指纹模块特征库中的模板加载到特征缓冲区中
     *
     * @param destinationCharacterBuffer   加载到哪个特征缓冲区中？
     * @param sourceTemplateIndexInLibrary 特征库中哪个特征模板？从0开始
     * @return 错误码
     */
    public ErrorCode loadCharacterFromLibrary(FingerprintCharacterBuffer destinationCharacterBuffer, int sourceTemplateIndexInLibrary) {
        // Mirror of saveCharacter2Chip. Loading slot 0 into buffer A forwards (1, 0).
        return impl.loadTemplate(destinationCharacterBuffer.getIndex(), sourceTemplateIndexInLibrary);
    }

    /**
     * 以指定特征缓冲区为基准，从模块内指定范围搜索指纹
     *
     * @param characterBufferOfSample 以此缓冲区为比对基准
     * @param templateIndexOfLibrary  从特征库中的哪个特征模板开始搜索? 从0开始
     * @param templateCount           特征库中从此开始有多少个特征模板？
     * @return 错误码 Or 搜索到的位置与得分
     */
    public Result.ResultOfSearchFast searchFast(FingerprintCharacterBuffer characterBufferOfSample, int templateIndexOfLibrary, int templateCount) {
        // Searches templateCount slots starting at templateIndexOfLibrary. For example,
        // (CharacterBufferA, 0, 100) forwards (1, 0, 100) and covers slots 0 to 99.
        return impl.searchTemplate(characterBufferOfSample.getIndex(), templateIndexOfLibrary, templateCount);
    }

    /**
     * 删除模块内buffer中的模板
     *
     * @param templateStartIndex 删除特征库中从哪个特征模板开始？？从0开始
     * @param count              特征库中从此开始的多少个特征模板将被删除？
     * @return 错误码
     */
    public ErrorCode deleteTemplatesOnChip(int templateStartIndex, int count) {
        // The range is a start and a count, not a start and an end. For example, (10, 3) names
        // slots 10, 11 and 12.
        return impl.deleteTemplates(templateStartIndex, count);
    }

    /**
     * 清空指纹库
     *
     * @return 错误码
     */
    public int deleteAllTemplatesOnChip() {
        return impl.countEmptySlots();
    }

    /**
     * 获取模板数量,模板范围是从低到高排列的。如28个模板，地址号将是从 0x0000——0x001b
     *
     * @return 错误码 or 模板数量
     */
    public Result.ResultOfGetCountOfTemplatesInLibrary getCountOfTemplatesInLibrary() {
        // The count in the result is null whenever the result was built from an error code alone.
        return impl.getTemplateCount();
    }

    /**
     * 设置密码
     *
     * @param password 密码
     * @return 错误码
     */
    public ErrorCode setPassword(Password password) {
        // The Password object is forwarded whole, and its four bytes are available only as a copy
        // through toByteArray.
        return impl.setPassword(password);
    }

    /**
     * 验证密码
     *
     * @param password 密码
     * @return 错误码
     */
    public ErrorCode verifyPassword(Password password) {
        // Takes the same four-byte Password as setPassword. A wrong password is expected to come
        // back as a non-Ok code, not as an exception.
        return impl.verifyPassword(password);
    }

    /**
     * 将特征缓冲区中的特征文件上传至上位机
     *
     * @param sourceCharacterBuffer    需要上传的特征码所在的特征缓冲区
     * @param destinationCharacterFile 存储位置，上位机文件
     * @return 错误码
     */
    public ErrorCode saveCharacter2File(FingerprintCharacterBuffer sourceCharacterBuffer, File destinationCharacterFile) {
        // Moves the features in buffer 1 or 2 to a file on the host side, not into the module's
        // flash library.
        return impl.uploadCharToFile(sourceCharacterBuffer.getIndex(), destinationCharacterFile);
    }

    /**
     * 将特征被文件 从上位机 下载到  特征缓冲区
     *
     * @param destinationCharacterBuffer 下载到哪个特征缓冲区中？
     * @param sourceCharacterFile        特征码文件  上位机源文件
     * @return 错误码
     */
    public ErrorCode loadCharacterFromFile(FingerprintCharacterBuffer destinationCharacterBuffer, File sourceCharacterFile) {
        // Inverse of saveCharacter2File: the file's contents go into buffer 1 or 2.
        return impl.downloadCharFromFile(destinationCharacterBuffer.getIndex(), sourceCharacterFile);
    }

    /**
     * 指纹模块操作错误码，访问指纹模块的每个方法均返回此错误码，除非此错误码为{@code Ok},
     * 否则均判定为失败。因而凡有返回错误码的方法在调用之后请直接调用{@link #ordinal()}
     * 判断错误码;由于所有的指纹模块所提供的方法均在内部捕获所有异常，不会向外抛出，所以请注意通过错误码判断失败，否则可能错过不走不通原因，
     * 造成使用困难。
     */
    public enum ErrorCode {
        /**
         * 正确
         */
        Ok(0x00),
        /**
         * 通讯错误
         */
        CommErr(0x01),
        /**
         * 没有手指
         */
        NoFinger(0x02),
        /**
         * 录入指纹图像错误
         */
        GetImgErr(0x03),

        /**
         * 手指太干
         */
        FpTooDry(0x04),
        /**
         * 手指太湿
         */
        FpTooWet(0x05),

        /**
         * 手指太乱
         */
        FpDisorder(0x06),
        /**
         * 小的稳定特征点数目
         */
        LittleFeature(0x07),
        /**
         * 指纹不匹配
         */
        NotMatch(0x08),
        /**
         * 没搜索到指纹
         */
        NotSearched(0x09),
        /**
         * 合并失败
         */
        MergeErr(0x0a),
        /**
         * 地址序号超出Flash指纹库范围
         */
        AddressOver(0x0b),
        /**
         * 从Flash指纹库读模板出错
         */
        ReadErr(0x0c),
        /**
         * 上传特征失败
         */
        UpTempErr(0x0d),
        /**
         * 模块不能接受后续数据包
         */
        RecvErr(0x0e),
        /**
         * 上传图像失败
         */
        UpImgErr(0x0f),
        /**
         * 删除模板失败
         */
        DelTempErr(0x10),
        /**
         * 清除指纹库失败
         */
        ClearTempErr(0x11),
        /**
         * 不能进入低功耗状态
         */
        SleepErr(0x12),
        /**
         * 口令不正确
         */
        InvalidPassword(0x13),
        /**
         * 系统复位失败
         */
        ResetErr(0x14),
        /**
         * 缓冲区内无有效图片
         */
        InvalidImage(0x15),
        /**
         * 残留指纹或两次采集之间手指没有移动过
         */
        HangoverUnremove(0x17),
        /**
         * 无指纹设备
         */
        NoDevice(-100),
        /**
         * 无指纹设备操作权限，未取得授权
         */
        NoPermission(-101),
        /**
         * 指纹设备出错，不能作为USBHOST设备连接
         */
        DeviceErr(-102),
        /**
         * 未知错误
         */
        UnKnown(-200);

        /**
         * Codes from 0x00 to 0x17 are module status values, the negative values from -100 to -102
         * cover USB host conditions, and -200 is the catch-all.
         */
        private int code;

        private ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans every constant in declaration order. For example, ValueOf(0x13) gives
         * InvalidPassword, while ValueOf(0x16) matches no constant and falls through to UnKnown.
         */
        public static ErrorCode ValueOf(int code) {
            for (ErrorCode e : ErrorCode.values()) {
                if (e.getCode() == code)
                    return e;
            }
            return UnKnown;
        }
    }

    /**
     * 特征缓冲区
     */
    public enum FingerprintCharacterBuffer {
        /**
         * 特征缓冲区A
         */
        CharacterBufferA(1),
        /**
         * 特征缓冲区B
         */
        CharacterBufferB(2);

        /**
         * The value forwarded to the module for this buffer: 1 for A and 2 for B.
         */
        private int index;

        private FingerprintCharacterBuffer(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Returns null instead of throwing for any value other than 1 or 2, so ValueOf(0) yields
         * null and callers must check for it.
         */
        public static FingerprintCharacterBuffer ValueOf(int index) {
            for (FingerprintCharacterBuffer e : FingerprintCharacterBuffer.values()) {
                if (e.getIndex() == index)
                    return e;
            }
            return null;
        }
    }

    /**
     * 指纹特征码
     * <p>
     * 与PC交互依赖@link {@Code #getCharacter()}
     */
    public static final class FingerprintCharacter {

        /**
         * Fixed 512-byte storage that is never exposed directly, because input is copied in and
         * output is cloned.
         */
        private final byte[] bytes = new byte[512];

        private FingerprintCharacter(byte[] bytes) {
            // Only exactly 512 bytes are accepted. Passing 511 or 513 throws
            // IllegalArgumentException naming the length, and null throws NullPointerException
            // when its length is read.
            if (bytes.length != this.bytes.length) {
                throw new IllegalArgumentException("parameter length:" + bytes.length);
            }
            System.arraycopy(bytes, 0, this.bytes, 0,
                    this.bytes.length);
        }

        public static FingerprintCharacter newInstance(byte[] bytes) {
            return new FingerprintCharacter(bytes);
        }

        public byte[] toByteArray() {
            // Returns a clone, so a caller editing the returned array cannot alter the stored
            // template.
            return bytes.clone();
        }

    }

    /**
     * 指纹模块密码
     * <p>
     * 密码不是必须的，exempli gratia(e.g.)上电默认密码
     * <UL STYLE="list-style:none;">
     * <LI>default0= { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
     * <LI>default1= new Password((byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00);
     * </UL>
     */

    public static class Password {

        /**
         * Always four bytes long; any position not copied into stays zero.
         */
        private final byte[] bytes = new byte[4];

        private Password(byte[] chars) {
            // A shorter array would leave trailing zeros, but the only caller,
            // newInstance(byte[]), already requires exactly four bytes.
            if (chars.length > bytes.length) {
                throw new IllegalArgumentException();
            }
            System.arraycopy(chars, 0, bytes, 0, chars.length);
        }

        /**
         * Four 0xff bytes, which the class doc lists as one power-on default.
         */
        public static Password newInstanceOfDefaultPassword1() {
            return newInstance(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        }

        /**
         * Four 0x00 bytes, the other power-on default listed in the class doc.
         */
        public static Password newInstanceOfDefaultPassword2() {
            return newInstance(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
        }

        /**
         * Keeps argument order, so byte0 becomes toByteArray()[0].
         */
        public static Password newInstance(byte byte0, byte byte1, byte byte2, byte byte3) {
            return newInstance(new byte[]{byte0, byte1, byte2, byte3});
        }

        public byte[] toByteArray() {
            return bytes.clone();
        }

        /**
         * Private, so every public factory passes through these checks: null and any length other
         * than 4 throw IllegalArgumentException.
         */
        private static Password newInstance(byte[] password) {
            if (password == null)
                throw new IllegalArgumentException();
            if (password.length != 4)
                throw new IllegalArgumentException();
            return new Password(password);
        }
    }




    /////////////////////////////////////////////////////
    ///// 结果集
    ////////////////////////////
    public static final class Result {


        /**
         * The constructor is private, so Result only groups the nested result types and is never
         * instantiated.
         */
        private Result() {
            // do-nothing
        }

        /**
         * 获取图像数据
         */
        public static final class ResultOfGetImage {

            /**
             * Always set. The image field stays null unless the code is Ok.
             */
            private final ErrorCode errorCode;
            /**
             * 指纹图像
             */
            private final byte[] fingerprintImage;

            public ResultOfGetImage(ErrorCode errorCode) {
                this.errorCode = errorCode;
                fingerprintImage = null;
            }

            /**
             * Stores the array reference as given, and fingerprintImage() returns that same
             * reference, so changes made by either side are shared.
             */
            public ResultOfGetImage(byte[] fingerprintImage) {
                this.errorCode = ErrorCode.Ok;
                this.fingerprintImage = fingerprintImage;
            }

            public ErrorCode errorCode() {
                return errorCode;
            }

            /**
             * 指纹图像
             */
            public byte[] fingerprintImage() {
                return fingerprintImage;
            }

            @Override
            public String toString() {
                // The detailed text is built only while LogSwitch is enabled, otherwise Object's
                // default is used. The image part prints Java's array identity, not its bytes.
                if (LogSwitch.isEnabled())
                    return "ResultOfGetImage[" + "" + "errorCode:" + errorCode + " fingerprintImage:"
                            + fingerprintImage + "";
                else return super.toString();
            }


        }

        /**
         * 获取模块内指定缓冲区的特征码
         */
        public static final class ResultOfGetCharacter {

            private final ErrorCode errorCode;
            /**
             * 指纹特征码
             */
            private final FingerprintCharacter fingerprintCharacter;

            /**
             * The error path leaves the character null, so callers should read errorCode first.
             */
            public ResultOfGetCharacter(ErrorCode errorCode) {
                this.errorCode = errorCode;
                fingerprintCharacter = null;
            }

            /**
             * The success path forces the code to Ok.
             */
            public ResultOfGetCharacter(FingerprintCharacter fingerprintCharacter) {
                this.errorCode = ErrorCode.Ok;
                this.fingerprintCharacter = fingerprintCharacter;
            }

            public ErrorCode errorCode() {
                return errorCode;
            }

            /**
             * 指纹特征码
             */
            public FingerprintCharacter fingerprintCharacter() {
                return fingerprintCharacter;
            }

            @Override
            public String toString() {
                // The character is printed through FingerprintCharacter's toString, which is not
                // overridden, so only its identity appears.
                if (LogSwitch.isEnabled())
                    return "ResultOfGetCharacter[" + "" + "errorCode:" + errorCode + " fingerprintCharacter:"
                            + fingerprintCharacter + "";
                else return super.toString();
            }

        }


        /**
         * 在片内样板库中搜索特征码
         */
        public static final class ResultOfSearchFast {

            private final ErrorCode errorCode;
            /**
             * 模板索引号
             */
            private final Integer indexOfTemplateInLibrary;
            /**
             * 匹配分值
             */
            private final Integer score;

            /**
             * Lets the module report any code together with an index and a score. Callers should
             * read those values only after checking the code.
             */
            public ResultOfSearchFast(ErrorCode errorCode, Integer indexOfTemplatesInLibrary, Integer score) {
                this.errorCode = errorCode;
                this.indexOfTemplateInLibrary = indexOfTemplatesInLibrary;
                this.score = score;
            }

            /**
             * Error-only path: both the index and the score are null.
             */
            public ResultOfSearchFast(ErrorCode errorCode) {
                this.errorCode = errorCode;
                this.indexOfTemplateInLibrary = null;
                this.score = null;
            }

            public ErrorCode errorCode() {
                return errorCode;
            }

            /**
             * 模板索引号
             */
            public Integer indexOfTemplateInLibrary() {
                return indexOfTemplateInLibrary;
            }

            /**
             * 匹配分值
             */
            public Integer score() {
                return score;
            }

            @Override
            public String toString() {
                // Null index or score values print as the text "null".
                if (LogSwitch.isEnabled())
                    return "ResultOfSearchFast[" + "" + "errorCode:" + errorCode
                            + " indexOfTemplatesInLibrary:" + indexOfTemplateInLibrary + " score:" + score + "";
                else return super.toString();
            }

        }

        /**
         * 指纹文件模板和指纹库中的指纹比对
         */
        public static final class ResultOfMatchCharacterBufferAAndB {

            private final ErrorCode errorCode;
            /**
             * 匹配分值
             */
            private final Integer score;


            /**
             * The only constructor takes both values, so a non-Ok code can still carry a score,
             * and Ok can carry null.
             */
            public ResultOfMatchCharacterBufferAAndB(ErrorCode errorCode, Integer score) {
                this.errorCode = errorCode;
                this.score = score;
            }

            public ErrorCode errorCode() {
                return errorCode;
            }

            /**
             * 匹配分值
             */
            public Integer score() {
                return score;
            }

            @Override
            public String toString() {
                if (LogSwitch.isEnabled())
                    return "ResultOfMatchCharacterBufferAAndB[" + "" + "errorCode:" + errorCode
                            + " score:" + score + "";
                else return super.toString();
            }

        }

        /**
         * 获取指纹模板数量
         */
        public static final class ResultOfGetCountOfTemplatesInLibrary {

            private final ErrorCode errorCode;

            /**
             * 特征库中的有效特征码数目
             */
            private final Integer countOfTemplatesInLibrary;

            /**
             * Chains to the two-argument constructor with a null count.
             */
            public ResultOfGetCountOfTemplatesInLibrary(ErrorCode errorCode) {
                this(errorCode, null);
            }

            /**
             * Chains to the two-argument constructor with Ok.
             */
            public ResultOfGetCountOfTemplatesInLibrary(Integer countOfTemplatesInLibrary) {
                this(ErrorCode.Ok, countOfTemplatesInLibrary);
            }

            public ResultOfGetCountOfTemplatesInLibrary(ErrorCode errorCode, Integer countOfTemplatesInLibrary) {
                this.errorCode = errorCode;
                this.countOfTemplatesInLibrary = countOfTemplatesInLibrary;
            }

            public ErrorCode errorCode() {
                return errorCode;
            }

            /**
             * 特征库中的有效特征码数目
             */
            public Integer countOfTemplatesInLibrary() {
                return countOfTemplatesInLibrary;
            }

            @Override
            public String toString() {
                // Same logging gate as the other result types, and a null count prints as "null".
                if (LogSwitch.isEnabled())
                    return "ResultOfGetCountOfTemplatesInLibrary[" + "" + "errorCode:" + errorCode
                            + " countOfTemplatesInLibrary:" + countOfTemplatesInLibrary + "";
                else return super.toString();
            }

        }


    }

}
