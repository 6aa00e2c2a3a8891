/*
 * Turns fixed-size binary identity-card records into IDcard.IdentityCard objects, and separately
 * compresses a Bitmap to JPEG bytes. parseCard reads one byte of the record and passes the same
 * buffer and start position to one of three layout parsers. Each parser walks the record with a
 * running offset, copies a fixed-length slice, decodes it as UTF-16LE and stores the trimmed text
 * in one field. The parsers share no state, and each builds a fresh result object. Numeric gender
 * and ethnic codes are turned into Chinese labels, and the simple layout falls back to BytesToText
 * for codes it cannot map.
 */
package com.ralvivan.iot.support.idcard;

import android.graphics.Bitmap;

import com.ralvivan.support.openapi.IDcard;
import com.ralvivan.iot.support.util.BytesToText;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Holds only static methods and no fields, so nothing carries over from one parse to the next and
 * calls need no particular order.
 */
public class IdCardParser {

    /**
     * Chooses the field layout from the card type byte at offset 248.
     */
    public static IDcard.IdentityCard parseCard(byte[] source, int startpos) {
        // The byte at startpos + 248 is the low byte of the first UTF-16LE character of the 2-byte
        // type field, which both the Chinese and foreign layouts place at offset 248. An ASCII 'I'
        // or 'J' there selects one of them, and any other value, including zero, falls through to
        // the simple layout. The buffer must hold at least startpos + 249 bytes for this test, and
        // the two longer layouts read up to startpos + 250.
        if (source[startpos + 248] == 'I') {
            return parseChineseCard(source, startpos);
        } else if (source[startpos + 248] == 'J') {
            return parseForeignCard(source, startpos);
        } else {
            // Default for every byte value other than 'I' and 'J'. This layout reads only the
            // first 220 bytes, so offset 248 lies outside its fields.
            return parseSimpleCard(source, startpos);
        }
    }

    /**
     * Byte offsets from startpos: English name 0-119, gender 120-121, number 122-151, ethnic code
     * 152-157, name 158-187, start date 188-203, end date 204-219, birthday 220-235, version
     * 236-239, issuer 240-247, type 248-249. Each field is UTF-16LE, so N bytes give N/2
     * characters; for example, the 30-byte number slice yields 15 characters.
     */
    public static IDcard.IdentityCard parseChineseCard(byte[] source, int startpos) {
        IDcard.IdentityCard pciread = new IDcard.IdentityCard();
        // Running offset of the next field relative to startpos. Each block adds its own length
        // after reading, so reordering or resizing one block shifts every later field.
        int posadd = 0;

        int ennamelen = 120;
        byte[] enname = new byte[ennamelen];
        for (int i = 0; i < ennamelen; i++) {
            enname[i] = source[startpos + i];
        }
        String res = "";
        try {
            // Unlike the other two parsers, this one does not cut at the first NUL character.
            // trim() still strips leading and trailing NULs, because it removes every character up
            // to U+0020, but a NUL inside the text stays.
            res = new String(enname, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.enname = res.trim();
        posadd += ennamelen;


        int sexlen = 2;
        byte[] sex = new byte[sexlen];
        for (int i = 0; i < sexlen; i++) {
            sex[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(sex, "UTF-16LE");
            // The 2-byte slice is a single character. "1" maps to the male label and any other
            // number to the female label. Non-numeric text makes Integer.parseInt throw
            // NumberFormatException, which is not caught here and leaves the method.
            if (Integer.parseInt(res) == 1) {
                res = "男";
            } else {
                res = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.gender = res.trim();
        posadd += sexlen;

        int codelen = 30;
        byte[] code = new byte[codelen];
        for (int i = 0; i < codelen; i++) {
            code[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.number = res.trim();
        posadd += codelen;

        int folklen = 6;
        byte[] folk = new byte[folklen];
        for (int i = 0; i < folklen; i++) {
            folk[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(folk, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stored as the trimmed 3-character code, a slash, then EthnicCodeLookup's result for the
        // lowercased code; for example, code ABC becomes "ABC/" followed by lookup("abc"). The
        // lookup key is the untrimmed string, so any padding characters stay in the key.
        pciread.ehtnic = res.trim() + "/" + EthnicCodeLookup.getInstance().lookup(res.toLowerCase());
        posadd += folklen;

        int namelen = 30;
        byte[] name = new byte[namelen];
        for (int i = 0; i < namelen; i++) {
            name[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(name, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.name = res.trim();
        posadd += namelen;

        // The start date, end date and birthday are each 16 bytes, eight characters, kept as
        // decoded text after trim. No date parsing happens in this class.
        int datestartlen = 16;
        byte[] datestart = new byte[datestartlen];
        for (int i = 0; i < datestartlen; i++) {
            datestart[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.startDate = res.trim();
        posadd += datestartlen;

        int dateendlen = 16;
        byte[] dateend = new byte[dateendlen];
        for (int i = 0; i < dateendlen; i++) {
            dateend[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.endDate = res.trim();
        posadd += dateendlen;

        int birthlen = 16;
        byte[] birth = new byte[birthlen];
        for (int i = 0; i < birthlen; i++) {
            birth[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.birthday = res.trim();
        posadd += birthlen;

        // The version is 4 bytes, two characters. It is followed by the 8-byte issuer field, which
        // runs to offset 247.
        int cardverlen = 4;
        byte[] cardver = new byte[cardverlen];
        for (int i = 0; i < cardverlen; i++) {
            cardver[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(cardver, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.version = res.trim();
        posadd += cardverlen;

        int policylen = 8;
        byte[] policy = new byte[policylen];
        for (int i = 0; i < policylen; i++) {
            policy[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.signedBy = res.trim();
        posadd += policylen;


        // Starts at offset 248, the same byte parseCard tests, so for records sent here by
        // parseCard it begins with 'I'.
        int typelen = 2;
        byte[] type = new byte[typelen];
        for (int i = 0; i < typelen; i++) {
            type[i] = source[startpos + posadd + i];
        }
        res = "";
        try {
            res = new String(type, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.type = res.trim();
        posadd += typelen;
        return pciread;
    }

    /**
     * Byte offsets from startpos: name 0-29, gender 30-31, ethnic code 32-35, birthday 36-51,
     * address 52-121, number 122-157, issuer 158-187, start date 188-203, end date 204-219, 220
     * bytes in all. This is the only parser with fallbacks: when a gender or ethnic code cannot be
     * parsed or mapped, the field holds BytesToText.toText of the raw slice instead of throwing.
     */
    public static IDcard.IdentityCard parseSimpleCard(byte[] source, int startpos) {
        IDcard.IdentityCard pciread = new IDcard.IdentityCard();
        int posadd = 0;

        int namelen = 30;
        byte[] name = new byte[namelen];
        for (int i = 0; i < namelen; i++) {
            name[i] = source[startpos + i];
        }
        String res = "";
        try {
            res = new String(name, "UTF-16LE");
            // Cuts the name at the first NUL so the padding after it is dropped; for example,
            // "AB\0\0..." becomes "AB". The test is > 0, so a name whose first character is NUL is
            // left whole and then reduced by trim().
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.name = res.trim();
        posadd += namelen;

        int sexlen = 2;
        byte[] sex = new byte[sexlen];
        for (int i = 0; i < sexlen; i++) {
            sex[i] = source[startpos + posadd + i];
        }
        String res1 = "";
        try {
            res1 = new String(sex, "UTF-16LE");
            // 0, 1 and 2 map to the unknown, male and female labels. Any other digit falls to the
            // default branch. Text that is not a number throws NumberFormatException, which the
            // general Exception handler below catches; both cases store BytesToText.toText of the
            // two raw bytes.
            int resInt = Integer.parseInt(res1);
            switch (resInt) {
                case 0:
                    res1 = "未知";
                    break;
                case 1:
                    res1 = "男";
                    break;
                case 2:
                    res1 = "女";
                    break;
                default:
                    res1 = BytesToText.toText(sex);
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res1 = BytesToText.toText(sex);
        } catch (Exception e) {
            e.printStackTrace();
            res1 = BytesToText.toText(sex);
        }
        pciread.gender = res1.trim();
        posadd += sexlen;

        int folklen = 4;
        byte[] folk = new byte[folklen];
        for (int i = 0; i < folklen; i++) {
            folk[i] = source[startpos + posadd + i];
        }
        String res2 = "";
        try {
            res2 = new String(folk, "UTF-16LE");
            // Both characters must form a decimal number for parseInt; for example, "01" gives 1,
            // the first table entry. ethnicName returns an empty string for unlisted codes such as
            // 57, and the length check then replaces it with the raw-bytes text. A non-numeric
            // code reaches the same fallback through the Exception handler.
            res2 = ethnicName(Integer.parseInt(res2));
            if (res2.length() == 0) {
                res2 = BytesToText.toText(folk);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res2 = BytesToText.toText(folk);
        } catch (Exception e) {
            e.printStackTrace();
            res2 = BytesToText.toText(folk);
        }
        pciread.ehtnic = res2.trim();
        posadd += folklen;

        int birthlen = 16;
        byte[] birth = new byte[birthlen];
        for (int i = 0; i < birthlen; i++) {
            birth[i] = source[startpos + posadd + i];
        }
        String res3 = "";
        try {
            res3 = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.birthday = res3.trim();
        posadd += birthlen;

        // The 70-byte address holds 35 characters and is cut at the first NUL in the same way as
        // the name.
        int addrlen = 70;
        byte[] addr = new byte[addrlen];
        for (int i = 0; i < addrlen; i++) {
            addr[i] = source[startpos + posadd + i];
        }
        String res4 = "";
        try {
            res4 = new String(addr, "UTF-16LE");
            if (res4.indexOf("\0") > 0) {
                res4 = res4.substring(0, res4.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.address = res4.trim();
        posadd += addrlen;

        // This layout stores the number in 36 bytes, 18 characters, which is wider than the 30
        // bytes the Chinese layout uses.
        int codelen = 36;
        byte[] code = new byte[codelen];
        for (int i = 0; i < codelen; i++) {
            code[i] = source[startpos + posadd + i];
        }
        String res5 = "";
        try {
            res5 = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.number = res5.trim();
        posadd += codelen;

        int policylen = 30;
        byte[] policy = new byte[policylen];
        for (int i = 0; i < policylen; i++) {
            policy[i] = source[startpos + posadd + i];
        }
        String res6 = "";
        try {
            res6 = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.signedBy = res6.trim();
        posadd += policylen;

        int datestartlen = 16;
        byte[] datestart = new byte[datestartlen];
        for (int i = 0; i < datestartlen; i++) {
            datestart[i] = source[startpos + posadd + i];
        }
        String res7 = "";
        try {
            res7 = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.startDate = res7.trim();
        posadd += datestartlen;

        int dateendlen = 16;
        byte[] dateend = new byte[dateendlen];
        for (int i = 0; i < dateendlen; i++) {
            dateend[i] = source[startpos + posadd + i];
        }
        String res8 = "";
        try {
            res8 = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.endDate = res8.trim();
        // Fields this layout does not carry are set explicitly to empty strings, so callers get
        // empty text for them.
        pciread.enname = "";
        pciread.type = "";
        posadd += dateendlen;

        return pciread;

    }

    /**
     * Shares its first 220 bytes of layout with parseSimpleCard. It then adds the pass number at
     * 220-237, the issue count at 238-241, a skipped 6-byte field at 242-247 and the type at
     * 248-249, for 250 bytes in all. Unlike the simple layout, it has no fallback for unreadable
     * codes and removes spaces from the address.
     */
    public static IDcard.IdentityCard parseForeignCard(byte[] source, int startpos) {
        IDcard.IdentityCard pciread = new IDcard.IdentityCard();
        int posadd = 0;
        int namelen = 30;
        byte[] name = new byte[namelen];
        for (int i = 0; i < namelen; i++) {
            name[i] = source[startpos + i];
        }
        String res = "";
        try {
            res = new String(name, "UTF-16LE");
            if (res.indexOf("\0") > 0) {
                res = res.substring(0, res.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.name = res.trim();
        posadd += namelen;

        int sexlen = 2;
        byte[] sex = new byte[sexlen];
        for (int i = 0; i < sexlen; i++) {
            sex[i] = source[startpos + posadd + i];
        }
        String res1 = "";
        try {
            res1 = new String(sex, "UTF-16LE");
            // Only 1 maps to the male label, and any other number, including 0 and 2, gives the
            // female label. A non-numeric value throws NumberFormatException out of the method,
            // since only UnsupportedEncodingException is caught.
            if (Integer.parseInt(res1) == 1) {
                res1 = "男";
            } else {
                res1 = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.gender = res1.trim();
        posadd += sexlen;

        // the ethnic field is skipped for this card type
        int folklen = 4;
        // The 4 bytes at offsets 32-35 are still added to posadd, so the birthday starts at 36, as
        // in the simple layout.
        pciread.ehtnic = "";
        posadd += folklen;

        int birthlen = 16;
        byte[] birth = new byte[birthlen];
        for (int i = 0; i < birthlen; i++) {
            birth[i] = source[startpos + posadd + i];
        }
        String res2 = "";
        try {
            res2 = new String(birth, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.birthday = res2.trim();
        posadd += birthlen;

        int addrlen = 70;
        byte[] addr = new byte[addrlen];
        for (int i = 0; i < addrlen; i++) {
            addr[i] = source[startpos + posadd + i];
        }
        String res3 = "";
        try {
            res3 = new String(addr, "UTF-16LE");
            if (res3.indexOf("\0") > 0) {
                res3 = res3.substring(0, res3.indexOf("\0"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After trim() drops the outer padding, replace removes every ASCII space, including those
        // between words. Other whitespace characters inside the text are kept.
        pciread.address = res3.trim().replace(" ", "");
        posadd += addrlen;

        int codelen = 36;
        byte[] code = new byte[codelen];
        for (int i = 0; i < codelen; i++) {
            code[i] = source[startpos + posadd + i];
        }
        String res4 = "";
        try {
            res4 = new String(code, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.number = res4.trim();
        posadd += codelen;

        int policylen = 30;
        byte[] policy = new byte[policylen];
        for (int i = 0; i < policylen; i++) {
            policy[i] = source[startpos + posadd + i];
        }
        String res5 = "";
        try {
            res5 = new String(policy, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.signedBy = res5.trim();
        posadd += policylen;

        int datestartlen = 16;
        byte[] datestart = new byte[datestartlen];
        for (int i = 0; i < datestartlen; i++) {
            datestart[i] = source[startpos + posadd + i];
        }
        String res6 = "";
        try {
            res6 = new String(datestart, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.startDate = res6.trim();
        posadd += datestartlen;

        int dateendlen = 16;
        byte[] dateend = new byte[dateendlen];
        for (int i = 0; i < dateendlen; i++) {
            dateend[i] = source[startpos + posadd + i];
        }
        String res7 = "";
        try {
            res7 = new String(dateend, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.endDate = res7.trim();
        pciread.enname = "";
        posadd += dateendlen;

        // The 18-byte pass number, nine characters, starts right after the end date at offset 220.
        int passnumberlen = 18;
        byte[] passnumberdata = new byte[passnumberlen];
        for (int i = 0; i < passnumberlen; i++) {
            passnumberdata[i] = source[startpos + posadd + i];
        }
        String res8 = "";
        try {
            res8 = new String(passnumberdata, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.passnumber = res8.trim();
        posadd += passnumberlen;

        // The issue count is 4 bytes, two characters, at offsets 238-241. It is kept as text and
        // not parsed as a number.
        int numberofissuelen = 4;
        byte[] numberofissuedata = new byte[numberofissuelen];
        for (int i = 0; i < numberofissuelen; i++) {
            numberofissuedata[i] = source[startpos + posadd + i];
        }
        String res9 = "";
        try {
            res9 = new String(numberofissuedata, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.numberofissue = res9.trim();
        posadd += numberofissuelen;

        // These 6 bytes at offsets 242-247 are not decoded. Adding them to posadd puts the type
        // field at 248, where parseCard found 'J'.
        int countryfieldlen = 6;
        posadd += countryfieldlen;

        int typelen = 2;
        byte[] type = new byte[typelen];
        for (int i = 0; i < typelen; i++) {
            type[i] = source[startpos + posadd + i];
        }
        String res10 = "";
        try {
            res10 = new String(type, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pciread.type = res10.trim();
        posadd += typelen;
        return pciread;

    }


    /**
     * Maps a numeric ethnic code to its Chinese name. Codes 1 to 56, 59, 60, 97 and 98 are listed.
     * Every other value, including 0, 57 and 58, gives an empty string and never null;
     * parseSimpleCard treats that empty string as the signal to fall back to the raw bytes.
     */
    private static String ethnicName(int type) {
        String res = null;
        switch (type) {
            case 1:
                res = "汉";
                break;
            case 2:
                res = "蒙古";
                break;
            case 3:
                res = "回";
                break;
            case 4:
                res = "藏";
                break;
            case 5:
                res = "维吾尔";
                break;
            case 6:
                res = "苗";
                break;
            case 7:
                res = "彝";
                break;
            case 8:
                res = "壮";
                break;
            case 9:
                res = "布依";
                break;
            case 10:
                res = "朝鲜";
                break;
            case 11:
                res = "满";
                break;
            case 12:
                res = "侗";
                break;
            case 13:
                res = "瑶";
                break;
            case 14:
                res = "白";
                break;
            case 15:
                res = "土家";
                break;
            case 16:
                res = "哈尼";
                break;
            case 17:
                res = "哈萨克";
                break;
            case 18:
                res = "傣";
                break;
            case 19:
                res = "黎";
                break;
            case 20:
                res = "傈僳";
                break;
            case 21:
                res = "佤";
                break;
            case 22:
                res = "畲";
                break;
            case 23:
                res = "高山";
                break;
            case 24:
                res = "拉祜";
                break;
            case 25:
                res = "水";
                break;
            case 26:
                res = "东乡";
                break;
            case 27:
                res = "纳西";
                break;
            case 28:
                res = "景颇";
                break;
            case 29:
                res = "柯尔克孜";
                break;
            case 30:
                res = "土";
                break;
            case 31:
                res = "达斡尔";
                break;
            case 32:
                res = "仫佬";
                break;
            case 33:
                res = "羌";
                break;
            case 34:
                res = "布朗";
                break;
            case 35:
                res = "撒拉";
                break;
            case 36:
                res = "毛南";
                break;
            case 37:
                res = "仡佬";
                break;
            case 38:
                res = "锡伯";
                break;
            case 39:
                res = "阿昌";
                break;
            case 40:
                res = "普米";
                break;
            case 41:
                res = "塔吉克";
                break;
            case 42:
                res = "怒";
                break;
            case 43:
                res = "乌孜别克";
                break;
            case 44:
                res = "俄罗斯";
                break;
            case 45:
                res = "鄂温克";
                break;
            case 46:
                res = "德昂";
                break;
            case 47:
                res = "保安";
                break;
            case 48:
                res = "裕固";
                break;
            case 49:
                res = "京";
                break;
            case 50:
                res = "塔塔尔";
                break;
            case 51:
                res = "独龙";
                break;
            case 52:
                res = "鄂伦春";
                break;
            case 53:
                res = "赫哲";
                break;
            case 54:
                res = "门巴";
                break;
            case 55:
                res = "珞巴";
                break;
            case 56:
                res = "基诺";
                break;
            case 59:
                res = "穿青人";
                break;
            case 60:
                res = "イ革家族";
                break;
            case 97:
                res = "其他";
                break;
            case 98:
                res = "外国血统中国籍人士";
                break;
            default:
                res = "";
                break;
        }
        return res;
    }


    /**
     * Compresses the bitmap as JPEG at quality 90 and returns the bytes, or returns null when bm
     * is null. The bitmap is recycled afterwards unless it already was, so the caller must not
     * draw or read it after this call.
     */
    public static byte[] toJpegBytes(Bitmap bm) {
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            // The array is copied out before close(); closing a ByteArrayOutputStream has no
            // effect on bytes already taken.
            byte[] bmpbyte = baos.toByteArray();
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The isRecycled check keeps a bitmap that the caller already recycled from being
            // recycled a second time.
            if (!bm.isRecycled()) {
                bm.recycle();
            }
            return bmpbyte;
        }
        return null;

    }

}
