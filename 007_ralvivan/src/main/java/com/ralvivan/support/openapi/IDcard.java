/*
 * Gives callers the card reader behind a lazily created singleton whose init, uninit and readCard
 * forward directly to the IdCardReader singleton. It also defines the result, card data and error
 * types that the reader fills in. A caller runs init, then readCard as often as needed, then
 * uninit. readCard returns null rather than an IDCardResult when init has not succeeded.
 */
package com.ralvivan.support.openapi;

import android.graphics.Bitmap;

import com.ralvivan.iot.support.idcard.IdCardReader;

public class IDcard {
    private static IDcard Singleton;
    private IdCardReader inner;

    public static IDcard getInstance() {
        if (Singleton == null)
            Singleton = new IDcard();
        return Singleton;
    }

    private IDcard() {
        super();
        // Every facade shares the reader's single instance, so init or uninit here affects all
        // users of the reader.
        inner = IdCardReader.getInstance();
    }

    public boolean init() {
        return inner.init();
    }

    public void uninit() {
        inner.uninit();
    }

    public IDCardResult readCard() {
        return inner.readCard();
    }

    //读卡成功时通用错误码err固定为0，CardInfo不为空
    //读卡失败时err为错误码(使用Error.Valueof(errcode).getMsg()可获取错误信息)，CardInfo为空(null)
    public static class IDCardResult {
        private Error error;
        private IdentityCard cardInfo;

        public IDCardResult(Error error, IdentityCard cardInfo) {
            this.error = error;
            this.cardInfo = cardInfo;
        }

        public Error getError() {
            return error;
        }

        public IdentityCard getCardInfo() {
            return cardInfo;
        }
    }

    /**
     * IdCardParser fills the text fields from the card reply, and IdCardReader sets headIcon,
     * which is null when the photo cannot be decoded.
     */
    public static class IdentityCard {
        public String name;// 姓名
        public String gender;// 性别
        public String ehtnic;// 民族
        public String birthday;// 出生日期
        public String address;// 住址
        public String numberofissue;
        public String signedBy;// 公安局
        public String startDate;// 证件有效起始日期
        public String endDate;// 证件有效结束日期
        public String type;// 卡类型
        public String version;// 卡版本号
        public Bitmap headIcon;// 居民相片
        public String enname;// 英文姓名
        public String number;
        public String passnumber;// 通行证号码
    }

    /**
     * All failure codes share one message, so only the code tells them apart.
     */
    public enum Error {
        success(0, "成功"), //成功制定为0，该重要
        err_idcard_parse(1, "读卡失败"), //解析数据失败
        err_find_card_error(2, "读卡失败"),//找卡失败
        err_select_card_error(3, "读卡失败"),//选卡失败
        err_read_card_error(4, "读卡失败"),//读卡失败
        err_unknown(-1, "未知错误");
        private int code;
        private String msg;

        Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Searches values in order; a code with no match gives err_unknown rather than null. For
         * example, Valueof(3) gives err_select_card_error and Valueof(7) gives err_unknown.
         */
        public static Error Valueof(int err) {
            Error[] errors = Error.values();
            for (Error error : errors) {
                if (error.code == err)
                    return error;
            }
            return err_unknown;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
