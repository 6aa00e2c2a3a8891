/*
 * Java front end to the native FingerprintB library, loaded once when the class initializes. Most
 * native ZAZ entry points are paired with a public wrapper. The wrapper passes -1 as the first
 * argument, allocates the output arrays the native call fills, and turns the int result into an
 * ErrorCode or a FingerPrintModelB result object. Byte data crosses the boundary as char arrays,
 * converted by FingerPrintModelB.FingerprintData helpers. The Java side keeps no per-device state,
 * so any session state lives in the native library.
 */
package com.za;

import com.ralvivan.function.openapi.unstable.FingerprintB;
import com.ralvivan.iot.support.fingerprint.FingerPrintModelB;
import com.ralvivan.iot.support.log.DebugLog;

import java.io.File;

public class android060 {

	// constants passed to and compared with the native library
	private final int value0 = 0x00,
	value1 = 0x01,
	value2 = 0x02, value3 = 0x03, value4 = 0x04, value5 = 0x05, value6 = 0x06, value7 = 0x07, value8 = 0x08, value9 = 0x09, value10 = 0x0A, value11 = 0x0B, value12 = 0x0C,
	value13 = 0x0D,
	value14 = 0x0E,
	value15 = 0x0F, value16 = 0x10, value17 = 0x11, value18 = 0x12, value19 = 0x13,
	value20 = 0x14,
	value21 = 0x15,
	value23 = 0x17,

	altValue1 = 1, altValue2 = 2, altValue3 = 3;

	// first argument of the native calls
	private static final int DEFAULT_BID = -1;

	@Deprecated
	private int enabledFlag = 1;

	static {
		// A load failure leaves the class unusable, so it is reported at class initialization
		// rather than at the first native call.
		try {

			System.loadLibrary("FingerprintB");

		} catch (UnsatisfiedLinkError e) {

			UnsatisfiedLinkError e_ = new UnsatisfiedLinkError(
					"Please use FingerprintB.ModuleMode1Api2 instead of FingerprintB.ModuleMode1,or put libFingerprintB.so into your {project path}/libs/armeabi/");
			// Copying the original stack trace keeps the failure pointing at the loadLibrary call.
			// Since this is an Error, the static initializer rethrows it unchanged instead of
			// wrapping it.
			e_.setStackTrace(e.getStackTrace());
			throw e_;

		}
	}

	public native String init();

	@Deprecated
	private native int card_power_on();

	@Deprecated
	private native int card_power_off(int vback, int vset);

	@Deprecated
	private native int finger_power_on();

	@Deprecated
	private native int finger_power_off();

	@Deprecated
	public native int ZAZOpenDeviceEx(int vback, int vset, int index, int flag, int isfinger, int isfinger1);

	public FingerprintB.ModuleMode1Api2.ErrorCode openDevice() {
		// The six arguments resolve to 0, 1, 0x15, 0x0C, 0 and 0.
		int err = ZAZOpenDeviceEx(value0, value1, value21, value12, value0, value0);

		// Unlike the other wrappers, success here is a native return of 1. That maps to code 0,
		// and any other return maps to 1. For example, a native 0 yields ErrorCode.ValueOf(1).
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf((err == value1) ? value0 : altValue1);
	}

	public native int ZAZSetImageSize(int pageId);

	public native int ZAZCloseDeviceEx();

	@Deprecated
	public native int ZAZGetImage(int BID);

	public FingerprintB.ModuleMode1Api2.ErrorCode getImage() {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZGetImage(-1));
	}

	@Deprecated
	public native int ZAZGenChar(int BID, int mubID);

	public FingerprintB.ModuleMode1Api2.ErrorCode genChar(int iBufferID) {
		// This goes through FpErrorCode's number mapping and getLibraryError, not
		// ErrorCode.ValueOf, so the native code is translated rather than passed straight through.
		return FingerPrintModelB.FpErrorCode.fromNumber(ZAZGenChar(DEFAULT_BID, iBufferID)).getLibraryError();
	}

	@Deprecated
	public native int ZAZMatch(int BID, int matchScore[]);

	public FingerPrintModelB.MatchInner match() {

		// The native call fills this array. Only element 0 becomes the match score, and element 1
		// appears only in the debug log.
		int iScore[] = {0, 0};
		int errorCode = ZAZMatch(DEFAULT_BID, iScore);

		if (DebugLog.isEnabled()) {
			DebugLog.log("060", "match:" + iScore[0] + " : " + iScore[1]);
		}

		return new FingerPrintModelB.MatchInner(
				FingerPrintModelB.MatchResult.fromError(FingerPrintModelB.FpErrorCode.fromNumber(errorCode)),
				iScore[0]);

	}

	@Deprecated
	public native int ZAZSearch(int BID, int id, int InMB_NUM, int nISE, int mubAddr[]);

	public FingerPrintModelB.SearchInner search(int characterBufferOfSample, int templateIndexOfLibrary, int templateCount) {

		// Both elements start at 0, so SearchInner receives zeros in any slot the native call
		// leaves unwritten.
		int iMbAddress[] = {0, 0};

		// The sample buffer goes to the native id parameter, the start index to InMB_NUM, and the
		// count to nISE.
		int errorCode = ZAZSearch(DEFAULT_BID, characterBufferOfSample, templateIndexOfLibrary, templateCount, iMbAddress);

		return new FingerPrintModelB.SearchInner(
				FingerPrintModelB.SearchResult.fromError(FingerPrintModelB.FpErrorCode.fromNumber(errorCode)), iMbAddress[0],
				iMbAddress[1]);

	}

	@Deprecated
	public native int ZAZRegModule(int BID);

	public FingerprintB.ModuleMode1Api2.ErrorCode regModule() {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZRegModule(-1));
	}

	@Deprecated
	public native int ZAZStoreChar(int BID, int mubID, int addrInMB);

	public FingerprintB.ModuleMode1Api2.ErrorCode storeChar(int sourceCharacterBuffer, int destinationTemplateIndexInLibrary) {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZStoreChar(-1, sourceCharacterBuffer, destinationTemplateIndexInLibrary));
	}

	@Deprecated
	public native int ZAZLoadChar(int BID, int InMub, int addrInMB);

	public FingerprintB.ModuleMode1Api2.ErrorCode loadChar(int destinationCharacterBuffer, int sourceTemplateIndexInLibrary) {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZLoadChar(-1, destinationCharacterBuffer, sourceTemplateIndexInLibrary));
	}

	@Deprecated
	public native int ZAZUpChar(int BID, int bufTml, byte pTemplet[], int TmlLength[]);

	public FingerPrintModelB.CharacterInner upChar(int iBufferID) {
		int[] iTempletLength = {0, 0};
		// The length the native call writes into iTempletLength is never read. On success, the
		// character wraps the whole 512-byte buffer whatever the real template length.
		byte[] pTemplet = new byte[512];

		int errorCode = ZAZUpChar(DEFAULT_BID, iBufferID, pTemplet, iTempletLength);
		if (errorCode == 0)
			return new FingerPrintModelB.CharacterInner(FingerprintB.ModuleMode1Api2.FingerprintCharacter.newIntance(pTemplet));
		else
			return new FingerPrintModelB.CharacterInner(
					FingerPrintModelB.GetCharacterResult.fromError(FingerPrintModelB.FpErrorCode.fromNumber(errorCode)));
	}

	@Deprecated
	public native int ZAZDownChar(int BID, int bufTml, byte pTemplet[], int TmlLength);

	public FingerprintB.ModuleMode1Api2.ErrorCode downChar(int destinationCharacterBuffer,
			FingerprintB.ModuleMode1Api2.FingerprintCharacter sourceTemplate) {

		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(
				ZAZDownChar(DEFAULT_BID, destinationCharacterBuffer, sourceTemplate.toByteArray(), sourceTemplate.toByteArray().length));

	}

	@Deprecated
	public native int ZAZUpImage(int BID, char pImageData[], int CKResult[]);

	public FingerprintB.ModuleMode1Api2.FingerprintImage upImage() {

		int[] iTempletLength = {0, 0};
		// The image buffer has a fixed size. charsToBytes converts it to the byte form
		// FingerprintImage expects.
		char[] pImageData = new char[92160];

		int e = ZAZUpImage(DEFAULT_BID, pImageData, iTempletLength);

		if (e == 0) {
			FingerprintB.ModuleMode1Api2.FingerprintImage r = FingerprintB.ModuleMode1Api2.FingerprintImage
					.newIntance(FingerPrintModelB.FingerprintData.charsToBytes(pImageData));
			return r;

		} else {
			// The native error code is dropped on failure, so callers get only null and must check
			// for it.
			return null;
		}
	}

	@Deprecated
	public native int ZAZDownImage(int BID, char pImageData[], int nLength);

	public FingerprintB.ModuleMode1Api2.ErrorCode downImage(
			FingerprintB.ModuleMode1Api2.FingerprintImage sourceImage) {

		char[] cs = FingerPrintModelB.FingerprintData.bytesToChars(sourceImage.toByteArray());

		// The length passed is twice the char count. For example, 100 chars sends 200.
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZDownImage(-1, cs, cs.length * 2));
	}

	@Deprecated
	public native int ZAZImgData2BMP(char hiddata[], String bmpName);

	public FingerprintB.ModuleMode1Api2.ErrorCode saveBmp(FingerprintB.ModuleMode1Api2.FingerprintImage sourceImage,
			File destinationBmpFile) {

		// The path is passed as a Java String here, while upChar2File and downCharFromFile pass a
		// zero-terminated char array.
		return FingerprintB.ModuleMode1Api2.ErrorCode
				.ValueOf(ZAZImgData2BMP(FingerPrintModelB.FingerprintData.bytesToChars(sourceImage.toByteArray()),
						destinationBmpFile.getAbsolutePath()));
	}

	@Deprecated
	public native int ZAZGetImgDataFromBMP(String bmpName, char hiddata[], int CKResult[]);

	public FingerprintB.ModuleMode1Api2.FingerprintImage loadBmp(File sourceBmpFile) {

		int[] iTempletLength = {0, 0};
		char[] pImageData = new char[92160];

		// Like upImage: a fixed buffer filled from the BMP file, with null instead of an error
		// code on failure.
		int e = ZAZGetImgDataFromBMP(sourceBmpFile.getAbsolutePath(), pImageData, iTempletLength);

		if (e == 0) {
			return FingerprintB.ModuleMode1Api2.FingerprintImage
					.newIntance(FingerPrintModelB.FingerprintData.charsToBytes(pImageData));

		} else {
			return null;
		}
	}

	@Deprecated
	public native int ZAZDelChar(int BID, int mubID, int mubNum);

	public FingerprintB.ModuleMode1Api2.ErrorCode delChar(int iStartPageID, int nDelPageNum) {
		// Deletes nDelPageNum entries starting at iStartPageID, with the result translated through
		// FpErrorCode like genChar.
		return FingerPrintModelB.FpErrorCode.fromNumber(ZAZDelChar(DEFAULT_BID, iStartPageID, nDelPageNum)).getLibraryError();
	}

	@Deprecated
	public native int ZAZEmpty(int BID);

	public FingerprintB.ModuleMode1Api2.ErrorCode empty() {
		return FingerPrintModelB.FpErrorCode.fromNumber(ZAZEmpty(DEFAULT_BID)).getLibraryError();
	}

	public native int ZAZReadParTable(int BID, char hiddata[]);

	@Deprecated
	public native int ZAZHighSpeedSearch(int BID, int id, int mubID, int mubNum, int nISE[]);

	public FingerPrintModelB.SearchInner highSpeedSearch(int characterBufferOfSample, int templateIndexOfLibrary, int templateCount) {

		int id_iscore[] = {0, 0};
		// Same result shape as search: both slots start at 0 and are handed to SearchInner as they
		// stand.
		int errorCode = ZAZHighSpeedSearch(DEFAULT_BID, characterBufferOfSample, templateIndexOfLibrary, templateCount, id_iscore);
		return new FingerPrintModelB.SearchInner(
				FingerPrintModelB.SearchResult.fromError(FingerPrintModelB.FpErrorCode.fromNumber(errorCode)),
				id_iscore[0], id_iscore[1]);
	}

	@Deprecated
	public native int ZAZTemplateNum(int BID, int mubNum[]);

	public Integer getTemplateNum() {

		// The native call may write up to four ints, but only element 0 is returned as the
		// template count.
		int iMbNum[] = {0, 0, 0, 0};
		int e = ZAZTemplateNum(DEFAULT_BID, iMbNum);
		if (e == 0) {
			return iMbNum[0];
		}

		// A null return, rather than an error code, signals failure.
		return null;
	}

	@Deprecated
	public native int ZAZSetPwd(int BID, char password[]);

	public FingerprintB.ModuleMode1Api2.ErrorCode setPassword(FingerprintB.ModuleMode1Api2.Password password) {
		// The cast requires the PasswordData implementation. Any other Password type throws
		// ClassCastException before the native call runs.
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(
				ZAZSetPwd(-1, FingerPrintModelB.FingerprintData.bytesToChars(((FingerPrintModelB.FingerprintData.PasswordData) password).getBytes())));
	}

	@Deprecated
	public native int ZAZVfyPwd(int BID, char password[]);

	public FingerprintB.ModuleMode1Api2.ErrorCode verifyPassword(FingerprintB.ModuleMode1Api2.Password password) {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(
				ZAZVfyPwd(-1, FingerPrintModelB.FingerprintData.bytesToChars(((FingerPrintModelB.FingerprintData.PasswordData) password).getBytes())));
	}

	@Deprecated
	public native int ZAZReadInfo(int BID, int iNotePageID, char pageContent[]);

	public FingerPrintModelB.NotePageInner readInfo(int sourceUserInfoIndex) {
		// A note page is read into 16 chars, converted to bytes and parsed by
		// NotePageData.fromBytes. A nonzero code is translated into a ReadNotePageResult instead.
		char[] chars = new char[16];

		int errorCode = ZAZReadInfo(DEFAULT_BID, sourceUserInfoIndex, chars);
		if (errorCode == 0) {
			return new FingerPrintModelB.NotePageInner(
					FingerPrintModelB.FingerprintData.NotePageData.fromBytes(FingerPrintModelB.FingerprintData.charsToBytes(chars)));
		}
		return new FingerPrintModelB.NotePageInner(
				FingerPrintModelB.ReadNotePageResult.fromError(FingerPrintModelB.FpErrorCode.fromNumber(errorCode)));
	}

	@Deprecated
	public native int ZAZWriteInfo(int BID, int iNotePageID, char pageContent[]);

	public FingerprintB.ModuleMode1Api2.ErrorCode writeInfo(int destinationNotePageIndex,
			FingerprintB.ModuleMode1Api2.NotePage userInfo) {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZWriteInfo(-1, destinationNotePageIndex,
				FingerPrintModelB.FingerprintData.bytesToChars(userInfo.toByteArray())));
	}

	public native int ZAZSetBaud(int BID, int nBaudNum);

	@Deprecated
	public native int ZAZSetSecurLevel(int BID, int nSecurLevel);

	public FingerprintB.ModuleMode1Api2.ErrorCode setSecurityLevel(int securityLevel) {
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZSetSecurLevel(-1, securityLevel));
	}

	public native int ZAZSetPacketSize(int BID, int nPacketSize);

	@Deprecated
	public native int ZAZUpChar2File(int BID, int iBufferID, char[] fileName);

	public FingerprintB.ModuleMode1Api2.ErrorCode upChar2File(int sourceCharacterBuffer, File destinationCharacterFile) {

		String path = destinationCharacterFile.getAbsolutePath();
		// The trailing zero added by toCharArray lets the native side find the end of the path.
		char[] fn = toCharArray(path);
		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZUpChar2File(-1, sourceCharacterBuffer, fn));
	}

	@Deprecated
	public native int ZAZDownCharFromFile(int BID, int bufTml, char[] p);

	public FingerprintB.ModuleMode1Api2.ErrorCode downCharFromFile(int iBufferID, File file) {
		char[] fn = toCharArray(file.getAbsolutePath());

		return FingerprintB.ModuleMode1Api2.ErrorCode.ValueOf(ZAZDownCharFromFile(DEFAULT_BID, iBufferID, fn));
	}

	// copies the string into a char array with a trailing zero terminator
	private char[] toCharArray(String s) {
		char[] ret = new char[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			ret[i] = s.charAt(i);
		}

		return ret;
	}

	@Deprecated
	public native int ZAZGetRandomData(int BID, char[] pRandom);

	public Integer getRandomNumber() {
		// Four chars are allocated, but only the first two are combined into the result.
		char[] pRandom = new char[4];
		int e = ZAZGetRandomData(DEFAULT_BID, pRandom);
		if (e == 0) {
			// pRandom[0] supplies the high 16 bits and pRandom[1] the low 16. For example, 0x1234
			// and 0x5678 give 0x12345678. The result is negative whenever pRandom[0] is 0x8000 or
			// above.
			return ((pRandom[0] & 0xFFFF) << 16) | (pRandom[1] & 0xFFFF);
		}
		return null;
	}

	/**
	 * Exposed only as raw native calls with no wrapper, so callers handle the int result
	 * themselves.
	 */
	public native int ZAZSetChipAddr(int BID, char[] pRandom);

	public native int ZAZBT_rev(byte[] buffer, int count);
}
