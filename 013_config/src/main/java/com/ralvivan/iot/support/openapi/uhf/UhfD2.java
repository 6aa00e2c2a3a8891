/*
 * Defines the values, results and callbacks exchanged with the UHF reader model D2. Enums and
 * small classes wrap single bytes of a reply or request (status, frequency point, region, link
 * profile, session, target, lock field and type). Each has a byte getter, and those that can be
 * read back have a lookup that gives null for an unknown byte. Each ISO 18000-6B result class
 * holds either a status with antenna -1 and no payload, or command_success with the antenna and
 * payload. The abstract listener classes are what a caller subclasses to receive Gen2 and 6B
 * results, failures and per-tag reports alike.
 */
package com.ralvivan.iot.support.openapi.uhf;

/**
 * The value, result and listener types of the UHF reader model D2 ({@code config.UhfCommander}).
 * {@code UII}, {@code Bank}, {@code AccessPassword} and {@code KillPassword} are {@link UhfI2}'s, of
 * the same shape; the types of the model D2's own commands follow.
 */
public class UhfD2 extends UhfI2 {

    /**
     * No instance is made; the class serves only as a namespace for its nested types.
     */
    private UhfD2() {
    }

    /** Status byte of a reply; {@link #multi_return_timeout} is the SDK's own, no reply ended in time. */
    public enum UmdErrorCode {
        command_success(0x40),
        command_fail(0x41),
        parameter_invalid(0x42),
        no_tag(0x43),
        password_error(0x44),
        memory_overrun(0x45),
        memory_locked(0x46),
        /**
         * The int is narrowed to a byte in the constructor; every code here is below 0x80, so none
         * turns negative and each compares directly with a reply byte.
         */
        multi_return_timeout(0x4F);

        private final byte code;

        UmdErrorCode(int code) {
            this.code = (byte) code;
        }

        public byte getErrorCodeAsByte() {
            return code;
        }

        /** @return the code of {@code b}, or null when it is none */
        public static UmdErrorCode ValueOf(byte b) {
            // Linear scan over the eight constants; codes are distinct, so at most one can match.
            for (UmdErrorCode c : values()) {
                if (c.code == b)
                    return c;
            }
            // Any byte outside the listed codes ends here, e.g. 0x47 gives null, so a caller must
            // test for null before switching on the result.
            return null;
        }
    }

    /** One of the 64 frequency points (channels) of the module. */
    public static final class UmdFrequencyPoint {
        /**
         * Every point is created once here, so ValueOfId always returns the same instance for an
         * id and points can be compared with ==.
         */
        private static final UmdFrequencyPoint[] POINTS = new UmdFrequencyPoint[64];

        static {
            // Filled in the static initializer before any lookup can run; index i holds the point
            // whose id is i.
            for (int i = 0; i < POINTS.length; i++)
                POINTS[i] = new UmdFrequencyPoint((byte) i);
        }

        private final byte id;

        /**
         * Private, so the 64 cached points are the only instances that exist.
         */
        private UmdFrequencyPoint(byte id) {
            this.id = id;
        }

        /** @return the point {@code id} (0..63), or null */
        public static UmdFrequencyPoint ValueOfId(byte id) {
            // Java bytes are signed, so a byte of 0x80 or more arrives negative, e.g. (byte) 0xC8
            // is -56, and fails the first test; 64 through 127 fail the second. Both cases give
            // null rather than an exception.
            return id >= 0 && id < POINTS.length ? POINTS[id] : null;
        }

        public byte getByte() {
            return id;
        }

        @Override
        public String toString() {
            // Prints e.g. UmdFrequencyPoint5 for id 5, with no separator before the number.
            return "UmdFrequencyPoint" + id;
        }
    }

    /**
     * Regions carry the wire bytes 1 to 3; byte 0 and anything above 3 have no region.
     */
    public enum UmdFrequencyRegion {
        FCC(0x01),
        ETSI(0x02),
        CHN(0x03);

        private final byte value;

        UmdFrequencyRegion(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        /** @return the region {@code id}, or null */
        public static UmdFrequencyRegion ValueOfId(byte id) {
            for (UmdFrequencyRegion r : values()) {
                if (r.value == id)
                    return r;
            }
            // Reached for any byte other than 1, 2 or 3.
            return null;
        }
    }

    /** A region and its first and last frequency point. */
    public static final class UmdFrequencyRegionInfo {
        /**
         * Set once by the constructor and never changed; values are stored as given.
         */
        private final UmdFrequencyRegion region;
        private final UmdFrequencyPoint start, end;

        public UmdFrequencyRegionInfo(UmdFrequencyRegion region, UmdFrequencyPoint start, UmdFrequencyPoint end) {
            this.region = region;
            this.start = start;
            this.end = end;
        }

        public UmdFrequencyRegion getRegion() {
            return region;
        }

        public UmdFrequencyPoint getStart() {
            return start;
        }

        public UmdFrequencyPoint getEnd() {
            return end;
        }
    }

    public static final class UmdFirmwareVersion {
        private final int major, minor;

        public UmdFirmwareVersion(byte major, byte minor) {
            // Masking with 0xFF reads the byte as unsigned, so (byte) 0x81 becomes 129 instead of
            // -127; both parts range 0..255.
            this.major = major & 0xFF;
            this.minor = minor & 0xFF;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }
    }

    /** Signal strength of a tag as the module reports it, in dBm. */
    public static final class UmdRssi {
        private final int value;

        public UmdRssi(byte value) {
            // Unlike the firmware version, the byte is not masked: sign extension keeps negative
            // readings negative, so (byte) 0xC4 gives -60, and values range -128..127.
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** RF link profile of the air interface. */
    public enum UmdLinkProfile {
        /**
         * Profiles equal their wire bytes 0 to 3; ValueOf maps a byte back and gives null for any
         * other.
         */
        profile0(0x00),
        profile1(0x01),
        profile2(0x02),
        profile3(0x03);

        private final byte id;

        UmdLinkProfile(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }

        /** @return the profile {@code id}, or null */
        public static UmdLinkProfile ValueOf(byte id) {
            for (UmdLinkProfile p : values()) {
                if (p.id == id)
                    return p;
            }
            return null;
        }
    }

    /** Lockable field of a Gen2 tag. */
    public enum UmdLockField {
        /**
         * Field ids 1 to 5 go out through getByte; this enum and UmdLockType have no
         * byte-to-constant lookup, so they can only be turned into bytes.
         */
        user(0x01),
        tid(0x02),
        epc(0x03),
        access_password(0x04),
        kill_password(0x05);

        private final byte id;

        UmdLockField(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }
    }

    public enum UmdLockType {
        open(0x00),
        lock(0x01),
        perma_open(0x02),
        perma_lock(0x03);

        private final byte id;

        UmdLockType(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }
    }

    /** Gen2 inventory session. */
    public enum UmdSession {
        /**
         * Session numbers equal their wire bytes 0 to 3.
         */
        S0(0x00),
        S1(0x01),
        S2(0x02),
        S3(0x03);

        private final byte id;

        UmdSession(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }
    }

    /** Gen2 inventoried flag a round looks for. */
    public enum UmdTarget {
        /**
         * Flag A is sent as 0, B as 1.
         */
        A(0x00),
        B(0x01);

        private final byte id;

        UmdTarget(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }
    }

    /** Whether a multi-bank read reads the first tag found or every tag. */
    public enum UmdReadMode {
        /**
         * first_tag is sent as 0, all_tags as 1.
         */
        first_tag(0x00),
        all_tags(0x01);

        private final byte id;

        UmdReadMode(int id) {
            this.id = (byte) id;
        }

        public byte getByte() {
            return id;
        }
    }

    /** The EPC an access command is limited to, or none. */
    public static final class UmdEpcMatchSetting {
        /**
         * Null means matching is disabled; isEpcMatchEnabled tests exactly this.
         */
        private final UII.EPC epc;

        /**
         * Private, so instances come only from the two factories.
         */
        private UmdEpcMatchSetting(UII.EPC epc) {
            this.epc = epc;
        }

        /**
         * Passes null, so isEpcMatchEnabled is false and getEpc returns null.
         */
        public static UmdEpcMatchSetting newInstanceOfDisable() {
            return new UmdEpcMatchSetting(null);
        }

        /** Matches the EPC {@code epc} (an even number of bytes, at most 62). */
        public static UmdEpcMatchSetting newInstanceOfMatchingEpcFieldInUii(byte[] epc) {
            // Builds UII bytes as a two-byte PC word followed by the EPC, so a 12-byte EPC gives a
            // 14-byte array.
            byte[] uii = new byte[2 + epc.length];
            // Puts the EPC length in 16-bit words into the top five bits of the first PC byte, as
            // in the Gen2 PC word: 12 bytes is 6 words and 6 << 3 is 48 (0x30). Division binds
            // before the shift; 62 bytes gives 31 << 3 = 248, the largest five bits hold. The
            // second PC byte stays 0.
            uii[0] = (byte) (epc.length / 2 << 3);
            // The EPC starts after the two PC bytes; it is copied into the new array, which is the
            // only array passed on.
            System.arraycopy(epc, 0, uii, 2, epc.length);
            // Parses the built array from offset 0 through UhfI2's UII and keeps only its EPC
            // part.
            return new UmdEpcMatchSetting(UII.getNewInstanceByBytes(uii, 0).getEpc());
        }

        public boolean isEpcMatchEnabled() {
            return epc != null;
        }

        /** @return the EPC matched, or null when disabled */
        public UII.EPC getEpc() {
            return epc;
        }
    }

    /** The 8-byte UID of an ISO 18000-6B tag. */
    public static final class UID {
        private final byte[] bytes;

        private UID(byte[] bytes) {
            // Copies the array, so later changes by the caller don't reach the stored UID.
            this.bytes = bytes.clone();
        }

        public static UID newUidInstance(byte[] uid) {
            // Null and any length other than 8 are rejected before the copy, so a UID always holds
            // exactly 8 bytes.
            if (uid == null || uid.length != 8)
                throw new IllegalArgumentException("uid must be 8 bytes");
            return new UID(uid);
        }

        public byte[] getBytes() {
            // Returns a fresh copy each time, so callers can't change the stored bytes.
            return bytes.clone();
        }
    }

    /** Result of an ISO 18000-6B read: the module's error, or the antenna and the data. */
    public static final class UmdIso18k6bReadResult {
        private final UmdErrorCode errorCode;
        private final int antennaId;
        private final byte[] data;

        /**
         * Failure form: antenna -1 and null data mark that no tag data exists.
         */
        public UmdIso18k6bReadResult(UmdErrorCode errorCode) {
            this.errorCode = errorCode;
            this.antennaId = -1;
            this.data = null;
        }

        /**
         * Success form: the status is always command_success.
         */
        public UmdIso18k6bReadResult(byte antennaId, byte[] data) {
            this.errorCode = UmdErrorCode.command_success;
            // Masks the antenna byte to 0..255, so (byte) 0x81 gives 129 and never equals the -1
            // of the failure form.
            this.antennaId = antennaId & 0xFF;
            // The array is kept as passed, not copied, and getData returns that same array.
            this.data = data;
        }

        public UmdErrorCode getErrorCode() {
            return errorCode;
        }

        public int getAntennaId() {
            return antennaId;
        }

        public byte[] getData() {
            return data;
        }
    }

    /** Result of an ISO 18000-6B write: the module's error, or the antenna and the bytes written. */
    public static final class UmdIso18k6bWriteResult {
        private final UmdErrorCode errorCode;
        private final int antennaId, writtenCount;

        /**
         * Failure form: antenna -1 and a written count of 0.
         */
        public UmdIso18k6bWriteResult(UmdErrorCode errorCode) {
            this.errorCode = errorCode;
            this.antennaId = -1;
            this.writtenCount = 0;
        }

        /**
         * The antenna is already an int here and is stored without masking.
         */
        public UmdIso18k6bWriteResult(int antennaId, int writtenCount) {
            this.errorCode = UmdErrorCode.command_success;
            this.antennaId = antennaId;
            this.writtenCount = writtenCount;
        }

        public UmdErrorCode getErrorCode() {
            return errorCode;
        }

        public int getAntennaId() {
            return antennaId;
        }

        public int getWrittenCount() {
            return writtenCount;
        }
    }

    /** Result of locking a byte of an ISO 18000-6B tag. */
    public static final class UmdIso18k6bLockResult {
        private final UmdErrorCode errorCode;
        private final int antennaId;
        private final LockResultStatus status;

        /**
         * Failure form: antenna -1 and a null status.
         */
        public UmdIso18k6bLockResult(UmdErrorCode errorCode) {
            this.errorCode = errorCode;
            this.antennaId = -1;
            this.status = null;
        }

        /**
         * Success form: the status is always command_success; the lock outcome is carried
         * separately in status.
         */
        public UmdIso18k6bLockResult(int antennaId, LockResultStatus status) {
            this.errorCode = UmdErrorCode.command_success;
            this.antennaId = antennaId;
            this.status = status;
        }

        public UmdErrorCode getErrorCode() {
            return errorCode;
        }

        public int getAntennaId() {
            return antennaId;
        }

        public LockResultStatus getStatus() {
            return status;
        }

        /**
         * Outcome byte of a 6B lock, 0 to 2; ValueOf gives null for any other byte.
         */
        public enum LockResultStatus {
            locked(0x00),
            already_locked(0x01),
            failed(0x02);

            private final byte id;

            LockResultStatus(int id) {
                this.id = (byte) id;
            }

            /** @return the status {@code id}, or null */
            public static LockResultStatus ValueOf(byte id) {
                for (LockResultStatus s : values()) {
                    if (s.id == id)
                        return s;
                }
                return null;
            }
        }
    }

    /** Whether a byte of an ISO 18000-6B tag is locked. */
    public static final class UmdIso18k6bQueryLockResult {
        private final UmdErrorCode errorCode;
        private final int antennaId;
        private final AddressLockStatus status;

        /**
         * Failure form: antenna -1 and a null lock status.
         */
        public UmdIso18k6bQueryLockResult(UmdErrorCode errorCode) {
            this.errorCode = errorCode;
            this.antennaId = -1;
            this.status = null;
        }

        public UmdIso18k6bQueryLockResult(int antennaId, AddressLockStatus status) {
            this.errorCode = UmdErrorCode.command_success;
            this.antennaId = antennaId;
            this.status = status;
        }

        public UmdErrorCode getErrorCode() {
            return errorCode;
        }

        public int getAntennaId() {
            return antennaId;
        }

        public AddressLockStatus getStatus() {
            return status;
        }

        /**
         * Lock state byte: 0 unlocked, 1 locked; ValueOf gives null for anything else.
         */
        public enum AddressLockStatus {
            unlocked(0x00),
            locked(0x01);

            private final byte id;

            AddressLockStatus(int id) {
                this.id = (byte) id;
            }

            /** @return the status {@code id}, or null */
            public static AddressLockStatus ValueOf(byte id) {
                for (AddressLockStatus s : values()) {
                    if (s.id == id)
                        return s;
                }
                return null;
            }
        }
    }

    /** Result of a Gen2 inventory into the module's tag buffer. */
    public static abstract class UmdOnIso18k6cInventory {
        public abstract void onFailed(UmdErrorCode errorCode);

        /**
         * totalRead is a long here, while the real-time inventory reports an int.
         */
        public abstract void onSuccessed(int antennaId, int tagCount, int readRate, long totalRead);
    }

    /** Each tag a Gen2 read reached, with its data. */
    public static abstract class UmdOnIso18k6cRead {
        public abstract void onFailed(UmdErrorCode errorCode);

        public abstract void onTagRead(int tagCount, UII uii, byte[] data, UmdFrequencyPoint frequencyPoint, int antennaId, int readCount);
    }

    /** Each tag a multi-bank read reached; a bank not asked for is null. */
    public static abstract class UmdOnIso18k6cReadMulti {
        public abstract void onFailed(UmdErrorCode errorCode);

        public abstract void onTagRead(int tagCount, UII uii, byte[] reserved, byte[] tid, byte[] user,
                                       UmdFrequencyPoint frequencyPoint, int antennaId, int readCount);
    }

    /** Each tag a Gen2 write reached, with its own status. */
    public static abstract class UmdOnIso18k6cWrite {
        public abstract void onFailed(UmdErrorCode errorCode);

        public abstract void onTagWrite(int tagCount, UII uii, UmdErrorCode errorCode, UmdFrequencyPoint frequencyPoint, int antennaId, int writeCount);
    }

    /** Each tag a Gen2 lock reached, with its own status. */
    public static abstract class UmdOnIso18k6cLock {
        public abstract void onFailed(UmdErrorCode errorCode);

        public abstract void onTagLock(int tagCount, UII uii, UmdErrorCode errorCode, UmdFrequencyPoint frequencyPoint, int antennaId, int lockCount);
    }

    /** Each tag a Gen2 kill reached, with its own status. */
    public static abstract class UmdOnIso18k6cKill {
        public abstract void onFailed(UmdErrorCode errorCode);

        public abstract void onTagKill(int tagCount, UII uii, UmdErrorCode errorCode, UmdFrequencyPoint frequencyPoint, int antennaId, int killCount);
    }

    /** Each tag of a real-time inventory, then its end. */
    public static abstract class UmdOnIso18k6cRealTimeInventory {
        public abstract void onFinishedWithError(UmdErrorCode errorCode);

        /**
         * totalRead is an int here, unlike the long of UmdOnIso18k6cInventory.
         */
        public abstract void onFinishedSuccessfully(int antennaId, int readRate, int totalRead);

        /**
         * rssi wraps the signed reading; call getValue for the number.
         */
        public abstract void onTagInventory(UII uii, UmdFrequencyPoint frequencyPoint, int antennaId, UmdRssi rssi);
    }

    /** Each tag of an inventory in a chosen session and target, then its end. */
    public static abstract class UmdOnIso18k6cCustomizedSessionTargetInventory extends UmdOnIso18k6cRealTimeInventory {
    }

    /** Each ISO 18000-6B tag found, then the end. */
    public static abstract class UmdOnIso18k6bInventory {
        public abstract void onFinishedWithError(UmdErrorCode errorCode);

        public abstract void onFinishedSuccessfully(int antennaId, int tagFound);

        public abstract void onTagInventory(Iso18k6bInventoryResult result, int antennaId);

        /**
         * Wraps the UID of one 6B tag, which always holds exactly 8 bytes.
         */
        public static class Iso18k6bInventoryResult {
            private final UID uid;

            public Iso18k6bInventoryResult(UID uid) {
                this.uid = uid;
            }

            public UID getUid() {
                return uid;
            }
        }
    }

    /** Each tag of the module's tag buffer. */
    public static abstract class UmdOnGetInventoryBuffer {
        public abstract void onFailed(UmdErrorCode errorCode);

        /**
         * rssi and frequencyPoint use the same wrapper types as the real-time inventory.
         */
        public abstract void onTagReceived(int tagCount, UII uii, UmdRssi rssi, UmdFrequencyPoint frequencyPoint, int antennaId, int count);
    }
}
