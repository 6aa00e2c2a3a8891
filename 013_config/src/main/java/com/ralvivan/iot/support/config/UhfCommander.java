/*
 * Drives a UHF RFID reader module over a serial port. UhfCommander is a lazily created singleton:
 * it powers the module through the product's RFID driver, builds a CommonCommander and passes each
 * public call on to it. CommonCommander frames each request as head byte 0xA0, length, address,
 * command code, payload and checksum, and ResponsePicker cuts the incoming byte stream back into
 * validated ResponseFrame objects. Configuration queries and the ISO 18000-6B read, write, lock
 * and query commands block on a SyncCommand for one matching reply. Inventories, 6C tag access and
 * inventory-buffer reads send through an AsyncCommand and decode each reply frame in a listener
 * that is replaced on every call. connect() must run before any other call, because the commander
 * field stays null until then; TimeoutController adds a deadline to real-time inventory only.
 */
package com.ralvivan.iot.support.config;

import android.os.Environment;
import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.openapi.uhf.UhfD2;
import com.ralvivan.iot.support.utils.ByteUtils;
import com.ralvivan.iot.support.utils.Checker;
import com.ralvivan.iot.support.utils.CommandExecutors;
import com.ralvivan.iot.support.utils.CommandPort;
import com.ralvivan.iot.support.utils.Logger;
import com.ralvivan.iot.support.utils.ThreadPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point for callers; apart from connect(), disconnect() and isConnected(), every public
 * method hands its arguments to the current CommonCommander and returns its result unchanged.
 */
public class UhfCommander {
    /**
     * Assigned only in connect(), which closes any earlier instance first. It stays null until the
     * first connect(), and after disconnect() it still refers to the closed commander until the
     * next connect() replaces it.
     */
    protected CommonCommander commander;

    private static UhfCommander instance;

    /**
     * The constructor is private, so this is the only way to get an instance. The instance is
     * created on the first call and then returned on every later call.
     */
    public static UhfCommander getInstance() {
        if (instance == null) {
            instance = new UhfCommander();

        }
        return instance;
    }

    private UhfCommander() {
    }

    /**
     * Written only inside the synchronized connect() and disconnect(); isConnected() reads it
     * without taking the lock. It records whether the serial port opened, not whether the module
     * has answered any command.
     */
    private boolean connected = false;

    /**
     * Powers on the module and opens its port.
     *
     * @return true if connected
     */
    public final synchronized boolean connect() {
        // A second call while connected returns at once, so the driver is not re-opened and the
        // existing port and its registered listeners stay in use.
        if (connected) {
            return true;
        }

        if (ProductManager.getInstance().getDriverSet().getRfidDriver().fetchCapabilities().size() != 0) return false;
        // The module is powered through the driver before any serial port exists, and the port is
        // opened no sooner than 500 ms after the driver's open() returns.
        ProductManager.getInstance().getDriverSet().getRfidDriver().open();
        SystemClock.sleep(500);
        // A commander left over from an earlier connection is closed first, so its port is
        // released before a new port object is created on the same port name.
        if (commander != null) commander.close();
        // The constructor creates a CommandPort from the driver's port name at 115200 baud and
        // registers every executor. The port is opened only by commander.open(), which returns
        // false instead of throwing on IOException.
        commander = new CommonCommander();
        connected = commander.open();
        // When the port could not be opened, the module is powered down again if the driver
        // reports it powered. A failed connect() therefore returns false, leaves connected false
        // and, where the driver allows, leaves the power off.
        if (connected == false) {
            if (ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered()) {
                ProductManager.getInstance().getDriverSet().getRfidDriver().close();
                ProductManager.getInstance().getDriverSet().getRfidDriver().closeDevice();
            }
        }
        return connected;
    }

    /**
     * Closes the port and powers off the module.
     */
    public final synchronized void disconnect() {
        // When not connected there is nothing to undo, so repeated disconnect() calls do nothing.
        if (connected == false) {
            return;
        }

        // The port and the power are closed only while the driver reports power on. The commander
        // object is kept either way, and the next connect() closes it again before replacing it.
        if (ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered()) {
            commander.close();
            ProductManager.getInstance().getDriverSet().getRfidDriver().close();
            ProductManager.getInstance().getDriverSet().getRfidDriver().closeDevice();
        }
        // Cleared in every case, including when the driver already reported power off and nothing
        // was closed.
        connected = false;
    }

    /**
     * @return whether the module is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Resets the module.
     *
     * @return true if the module sent no response, false if it did, null on I/O error.
     */
    public Boolean reset() {
        // commander is null until connect() has run once, so this call and every other forwarding
        // method below needs a prior connect(). The 200 ms reset executor makes silence count as
        // true.
        return commander.reset();
    }

    /**
     * @return Firmware version parsed from command response.
     */
    public UhfD2.UmdFirmwareVersion getFirmwareVersion() {
        // Returns null when no reply arrives, on IOException, or when the reply payload is one
        // byte. Otherwise payload bytes 0 and 1 become the version.
        return commander.getFirmwareVersion();
    }

    /**
     * @return current output power, null on failure
     */
    public Integer getOutputPower() {
        // The first reply byte is cast with sign extension, so a raw byte above 0x7F comes back
        // negative. A missing reply gives null.
        return commander.getOutputPower();
    }

    /**
     * @param db output power to set
     * @return true if successed, false if failed, null on failure.
     */
    public Boolean setOutputPower(int db) {
        // Only the low eight bits of db are sent, so 300 goes out as 44. The reply must be a
        // one-byte status, or isSuccess() throws IllegalStateException.
        return commander.setOutputPower(db);
    }

    /**
     * @return Frequency Region and its start and end points parsed from command response.
     */
    public UhfD2.UmdFrequencyRegionInfo getFrequencyRegion() {
        // Returns null when the first reply byte is 0x04. Otherwise payload bytes 0, 1 and 2 are
        // mapped to the region, the start point and the end point.
        return commander.getFrequencyRegion();
    }

    /**
     * @param region work area
     * @param start  start frequency point in this area
     * @param end    end frequency point in this area
     * @return true if successed, false if failed. null if caughted other exception.
     */
    public Boolean setFrequencyRegion(UhfD2.UmdFrequencyRegion region,
                                      UhfD2.UmdFrequencyPoint start,
                                      UhfD2.UmdFrequencyPoint end) {
        // All three arguments are checked with Checker.check before the executor is fetched. The
        // frame carries the region value followed by the start and end point bytes.
        return commander.setFrequencyRegion(region, start, end);
    }

    /**
     * inventory ISO 18000-6C tags, results are delivered to {@link UhfD2.UmdOnIso18k6cInventory}
     *
     * @param on18k6cInventory data listener
     */
    public void inventory18k6c(UhfD2.UmdOnIso18k6cInventory on18k6cInventory) {
        // Returns as soon as the request has been written. Each reply frame reaches the listener
        // later, and the listener replaces any listener left by an earlier inventory18k6c call.
        commander.inventory18k6c(on18k6cInventory);
    }

    /**
     * set epc match
     *
     * @param epcMatchSetting epc match setting
     * @return sucess(true) failed(false) none(null)
     */
    public Boolean setEpcMatch(UhfD2.UmdEpcMatchSetting epcMatchSetting) {
        // A disabled setting sends the single byte 0x01. An enabled one sends 0x00, the EPC length
        // and then the EPC bytes.
        return commander.setAccessEpcMatch(epcMatchSetting);
    }

    /**
     * get epc match
     *
     * @return epc match setting, null on failure
     */
    public UhfD2.UmdEpcMatchSetting getEpcMatch() {
        // A one-byte reply is read as matching switched off. A longer reply becomes a setting
        // holding every payload byte after the first two.
        return commander.getAccessEpcMatch();
    }

    /**
     * inventory iso 18000-6b
     *
     * @param on18k6bInventory data Listener
     */
    public void inventory18k6b(UhfD2.UmdOnIso18k6bInventory on18k6bInventory) {
        // Replies are told apart by payload size: one byte is an error, two bytes end the
        // inventory, and three or more bytes carry one tag's UID.
        commander.inventory18k6b(on18k6bInventory);
    }

    /**
     * ISO18000-6B read data
     *
     * @param singleUID
     * @param targetAddr
     * @param readLen
     * @return UmdIso18k6bReadResult null then error
     */
    public UhfD2.UmdIso18k6bReadResult readIso18k6b(UhfD2.UID singleUID,
                                                    int targetAddr, int readLen) {
        // Blocks for up to 4000 ms. Address and length each go out as a single byte, so only their
        // low eight bits reach the module.
        return commander.readIso18k6b(singleUID, targetAddr, readLen);
    }

    /**
     * write ISO18000-6B tag
     *
     * @param singleUID
     * @param targetAddr
     * @param writeData
     * @return UmdIso18k6bWriteResult null then error
     */
    public UhfD2.UmdIso18k6bWriteResult writeIso18k6b(UhfD2.UID singleUID,
                                                      int targetAddr, byte[] writeData) {
        // The length of writeData is sent as one byte ahead of the data. A successful reply yields
        // two integers, taken from payload bytes 0 and 1.
        return commander.writeIso18k6b(singleUID, targetAddr, writeData);
    }

    /**
     * lock ISO18000-6B tag
     *
     * @param singleUID
     * @param targetAddr
     * @return UmdIso18k6bLockResult null then error
     */
    public UhfD2.UmdIso18k6bLockResult lockIso18k6b(UhfD2.UID singleUID,
                                                    int targetAddr) {
        // Sends the UID bytes followed by a one-byte address. A multi-byte reply becomes an
        // integer from byte 0 and a lock status from byte 1.
        return commander.lockIso18k6b(singleUID, targetAddr);
    }

    /**
     * query ISO 18000-6B tag lock status
     *
     * @param singleUID
     * @param targetAddr
     * @return UmdIso18k6bQueryLockResult null then error
     */
    public UhfD2.UmdIso18k6bQueryLockResult queryLockIso18k6b(
            UhfD2.UID singleUID, int targetAddr) {
        // Uses the same request layout as lockIso18k6b but the query-lock command. Byte 1 of a
        // successful reply maps to an address lock status.
        return commander.queryLockIso18k6b(singleUID, targetAddr);
    }

    /**
     * set temporary rf power
     *
     * @param powerDb (0~32) db
     * @return true if successed, false if failed, null on failure
     */

    public Boolean setTemporaryOutputPower(int powerDb) {
        // Values outside 0 to 32 are handed to Checker.checkOrThrow together with an
        // IllegalArgumentException before any frame is sent.
        return commander.setTemporaryOutputPower(powerDb);
    }

    /**
     * @return Reader temperature
     */
    public Integer getReaderTemperature() {
        // Built from a sign byte and a magnitude byte, and a sign byte of 0x00 negates the value.
        // For example, payload 00 0A gives -10 and payload 01 19 gives 25.
        return commander.getReaderTemperature();
    }

    /**
     * read from a single EPCC1G2 tag
     */
    public void read18k6c(UhfD2.AccessPassword password, UhfD2.Bank bank,
                          int address, int count, UhfD2.UmdOnIso18k6cRead listener) {
        // Reorders the arguments for CommonCommander.read18k6c, which takes bank, address and
        // count before the password. Address and count each go out as a single byte.
        commander.read18k6c(bank, address, count, password, listener);
    }

    /**
     * read reserved, TID and user data from tags
     *
     * @param password
     * @param resAdd
     * @param resLen
     * @param tidAddr
     * @param tidLen
     * @param useraddr
     * @param userlen
     * @param session
     * @param target
     * @param readMode
     * @param listener
     */
    public void readMultiple18k6c(UhfD2.AccessPassword password, int resAdd, int resLen,
                                  int tidAddr, int tidLen, int useraddr, int userlen,
                                  UhfD2.UmdSession session, UhfD2.UmdTarget target,
                                  UhfD2.UmdReadMode readMode, final UhfD2.UmdOnIso18k6cReadMulti listener) {
        // Passes a fixed 5 as the timeout in seconds, sent as the last payload byte. This uses the
        // same cmd_read executor as read18k6c, so whichever of the two was called last owns the
        // reply listener.
        commander.readMultiple18k6c(resAdd, resLen, tidAddr, tidLen,
                useraddr,
                userlen,
                password,
                session,
                target,
                readMode,
                5,
                listener);
    }

    /**
     * read with a 16 bit word address
     */
    public void read16BitAddress(UhfD2.Bank bank, int startIndexByWord, int lengthByWord, UhfD2.UmdOnIso18k6cRead on18k6cRead) {
        // No access password is sent with this command. The word address goes out as two bytes and
        // the length as one.
        commander.read16BitAddress(bank,
                startIndexByWord,
                lengthByWord,
                on18k6cRead);
    }

    /**
     * write data to tags
     *
     * @param accessPassword
     * @param bank
     * @param address
     * @param writeData
     * @param listener
     */
    public void write18k6c(UhfD2.AccessPassword accessPassword, UhfD2.Bank bank, int address,
                           byte[] writeData, UhfD2.UmdOnIso18k6cWrite listener) {
        // The word count sent is writeData.length / 2 by integer division, so 8 bytes give 4
        // words. All of writeData is appended after the count.
        commander.write18k6c(accessPassword, bank, address, writeData,
                listener);
    }

    /**
     * write data with a 16 bit word address
     */
    public void write16BitAddress(UhfD2.AccessPassword accessPassword, UhfD2.Bank bank,
                                  int startAddressByWord, byte[] writeData, UhfD2.UmdOnIso18k6cWrite listener) {
        // Same payload as write18k6c, except that the word address takes two bytes instead of one.
        commander.write16BitAddress(accessPassword, bank,
                startAddressByWord, writeData, listener);
    }

    /**
     * lock tags
     *
     * @param password
     * @param lockField
     * @param lockType
     * @param listener
     */
    public void lock18k6c(UhfD2.AccessPassword password, UhfD2.UmdLockField lockField,
                          UhfD2.UmdLockType lockType, UhfD2.UmdOnIso18k6cLock listener) {
        // The request carries the password bytes, then one byte for the lock field and one for the
        // lock type.
        commander.lock18k6c(password, lockField, lockType, listener);
    }

    /**
     * @param password
     * @param on18k6cKill
     */
    public void kill18k6c(UhfD2.KillPassword password,
                          UhfD2.UmdOnIso18k6cKill on18k6cKill) {
        // The request payload is only the kill password bytes. Each reply frame becomes one
        // onTagKill or onFailed call.
        commander.kill18k6c(password, on18k6cKill);
    }

    /**
     * real time inventory
     *
     * @param repeat              command count
     * @param on18k6cRealTimeInventory data receive callback
     */
    public void realTimeInventory(int repeat, UhfD2.UmdOnIso18k6cRealTimeInventory on18k6cRealTimeInventory) {
        // repeat is cast to one byte. The listener hears the end through an error frame, a
        // seven-byte summary frame, or a timeout 4000 ms after the request was sent.
        commander.realTimeInventory(repeat, on18k6cRealTimeInventory);
    }

    /**
     * Unlike realTimeInventory, no timeout is armed here, so the listener hears an end only when
     * the module sends an error or summary frame.
     */
    public void customizedSessionTargetInventory(UhfD2.UmdSession session, UhfD2.UmdTarget target,
                                                 UhfD2.UmdOnIso18k6cCustomizedSessionTargetInventory on18k6cCustomizedSessionTargetInventory) {
        commander.customizedSessionTargetInventory(session, target, on18k6cCustomizedSessionTargetInventory);
    }

    /**
     * enable or disable impinj fast tid
     *
     * @param isFastTidEnable
     * @return true if successed, false if failed, null on error
     */
    public Boolean setFastTidEnable(boolean isFastTidEnable) {
        // Enabling sends 0x8D and disabling sends 0x00. The reply must be a single status byte, or
        // getErrorCode() throws IllegalStateException.
        return commander.setImpinjFastTid(isFastTidEnable);
    }

    /**
     * @return whether impinj fast tid is enabled, null on error
     */
    public Boolean isFastTidEnabled() {
        // Reports true only for a one-byte reply equal to 0x8D. A reply of any other length gives
        // false rather than null.
        return commander.isImpinjFastTidEnabled();
    }

    /**
     * get inventory buffer without resetting it
     *
     * @param onGetInventoryBuffer data listener
     */
    public void getInventoryBuffer(UhfD2.UmdOnGetInventoryBuffer onGetInventoryBuffer) {
        // Decodes each reply frame exactly as getAndResetInventoryBuffer does; the two differ only
        // in the command code sent.
        commander.getInventoryBuffer(onGetInventoryBuffer);
    }

    /**
     * get inventory buffer and reset it
     *
     * @param onGetInventoryBuffer data listener
     */
    public void getAndResetInventoryBuffer(UhfD2.UmdOnGetInventoryBuffer onGetInventoryBuffer) {
        commander.getAndResetInventoryBuffer(onGetInventoryBuffer);
    }

    /**
     * @return tag count in inventory buffer, null on error
     */
    public Integer getInventoryBufferTagCount() {
        // Blocks for up to 4000 ms on the buffer tag-count command.
        return commander.getInventoryBufferTagCount();
    }

    /**
     * @return true if the inventory buffer tag count command reports success, false if not, null on error
     */
    public Boolean isInventoryBufferTagCountOk() {
        return commander.isInventoryBufferTagCountOk();
    }

    /**
     * get the rf port return loss
     *
     * @param frequencyPoint frequency point
     * @return return loss, null on error
     */
    public Integer getReturnLoss(UhfD2.UmdFrequencyPoint frequencyPoint) {
        // A reply byte that ValueOf maps to an error code yields null. Any other byte is returned
        // through ByteUtils.toInt as the loss value.
        return commander.getRfPortReturnLoss(frequencyPoint);
    }

    /**
     * get rf link profile
     *
     * @return link profile, null on error
     */
    public UhfD2.UmdLinkProfile getLinkProfile() {
        // The first reply byte is mapped through UmdLinkProfile.ValueOf. A missing reply or an
        // IOException gives null.
        return commander.getRfLinkProfile();
    }

    /**
     * Sends linkProfile.getByte() as a one-byte payload, so a null argument throws
     * NullPointerException before anything is sent.
     */
    public Boolean setLinkProfile(UhfD2.UmdLinkProfile linkProfile) {
        return commander.setRfLinkProfile(linkProfile);
    }

    /**
     * Frames and sends commands to the module over its serial port.
     */
    protected static final class CommonCommander {

        /**
         * The constructor narrows each int to a byte, so codes 0x80 and above are stored as
         * negative bytes. This is why fromCode expects byte values, such as the command byte taken
         * from a frame.
         */
        private enum CommandId {
            cmd_reset                               (0x70),
            cmd_set_uart_baudrate                   (0x71),
            cmd_get_firmware_version                (0x72),
            cmd_set_reader_address                  (0x73),
            cmd_set_work_antenna                    (0x74),
            cmd_get_work_antenna                    (0x75),
            cmd_set_output_power                    (0x76),
            cmd_get_output_power                    (0x77),
            cmd_set_frequency_region                (0x78),
            cmd_get_frequency_region                (0x79),
            cmd_set_beeper_mode                     (0x7A),
            cmd_get_reader_temperature              (0x7B),

            cmd_read_gpio_value                     (0x60),
            cmd_write_gpio_value                    (0x61),
            cmd_set_ant_connection_detector         (0x62),
            cmd_get_ant_connection_detector         (0x63),
            cmd_set_temporary_output_power          (0x66),
            cmd_set_reader_identifier               (0x67),
            cmd_get_reader_identifier               (0x68),
            cmd_set_rf_link_profile                 (0x69),
            cmd_get_rf_link_profile                 (0x6A),
            cmd_get_rf_port_return_loss             (0x7E),
            cmd_inventory                           (0x80),
            cmd_read                                (0x81),
            cmd_write                               (0x82),
            cmd_lock                                (0x83),
            cmd_kill                                (0x84),
            cmd_set_access_epc_match                (0x85),
            cmd_get_access_epc_match                (0x86),
            cmd_real_time_inventory                 (0x89),
            cmd_fast_switch_ant_inventory           (0x8A),
            cmd_customized_session_target_inventory (0x8B),
            cmd_set_impinj_fast_tid                 (0x8C),
            cmd_set_and_save_impinj_fast_tid        (0x8D),
            cmd_get_impinj_fast_tid                 (0x8E),
            cmd_16bit_address_read                  (0x87),
            cmd_16bit_address_write                 (0x88),

            cmd_iso18000_6b_inventory              (0xB0),
            cmd_iso18000_6b_read                   (0xB1),
            cmd_iso18000_6b_write                  (0xB2),
            cmd_iso18000_6b_lock                   (0xB3),
            cmd_iso18000_6b_query_lock              (0xB4),

            cmd_get_inventory_buffer                    (0x90),
            cmd_get_and_reset_inventory_buffer          (0x91),
            cmd_get_inventory_buffer_tag_count          (0x92),
            cmd_reset_inventory_buffer                  (0x93);


            private final byte code;

            CommandId(int code) {
                this.code = (byte) code;
            }

            public byte getCode() {
                return code;
            }

            /**
             * Linear scan over all constants. getCode() is sign-extended before the comparison, so
             * passing a byte such as responseFrame[3] matches 0x80 and above, while passing the
             * positive int 0x80 finds nothing and returns null.
             */
            public static final CommandId fromCode(int code) {
                CommandId[] values = CommandId.values();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].getCode() == code) {
                        return values[i];
                    }
                }
                return null;
            }
        }

        /**
         * Every request begins with this byte, and ResponsePicker discards input until it sees it.
         */
        private static final byte FRAME_HEAD = (byte) 0xA0;

        /**
         * Each executor holds one instance and reuses it for every call; setPayload replaces the
         * payload before each toBytes().
         */
        private static final class RequestFrame extends CommandPort.OutFrame {

            /**
             * Placed in the address slot of every request.
             */
            private static final byte BROADCAST_ADDRESS = (byte) 0xff;

            private final byte commandCode;
            /**
             * Starts empty, so a command sent with no payload becomes a five-byte frame.
             */
            private byte[] payload = new byte[0];

            public RequestFrame(CommandId commandId) {
                this.commandCode = commandId.getCode();
            }

            /**
             * A null payload is stored as an empty array, which lets callers pass null for
             * commands that take no parameters.
             */
            public void setPayload(byte[] payload) {
                if (payload != null) {
                    this.payload = payload;
                } else {
                    this.payload = new byte[0];
                }
            }

            /**
             * The frame is payload length plus five bytes. For example, cmd_reset with no payload
             * encodes as A0 03 FF 70 EE, where 03 counts the address, command and checksum bytes.
             */
            @Override
            public byte[] toBytes() {
                // head + length + address + command + payload + check
                byte[] ret = new byte[1 + 1 + 1 + 1 + payload.length + 1];
                ret[0] = FRAME_HEAD;
                /* Len value = 2 + payload_size + 1  */
                ret[1] = (byte) (2 + payload.length + 1);
                ret[2] = BROADCAST_ADDRESS;
                ret[3] = commandCode;
                /* inject payload  */
                for (int i = 0; i < payload.length; i++) {
                    ret[1 + 1 + 1 + 1 + i] = payload[i];
                }
                /* checksum  */
                ret[ret.length - 1] = checksum(ret, ret.length - 1);
                // Builds a fresh array on every call, so the caller can keep or change the
                // returned bytes without touching this frame.
                return ret;
            }

            /**
             * Returns the two's complement of the byte sum over the first uBuffLen bytes, so the
             * bytes of a finished frame, checksum included, add up to 0 modulo 256. For A0 03 FF
             * 70 the sum is 0x212, which keeps the low byte 0x12 and gives a checksum of 0xEE.
             */
            private static byte checksum(byte[] uBuff, int uBuffLen) {
                byte uSum = 0;
                int i = 0;
                for (i = 0; i < uBuffLen; i++) {
                    // The byte cast at each step drops the carry, so the sum never grows past
                    // eight bits whatever the frame length.
                    uSum = (byte) (uSum + uBuff[i]);
                }
                // ~x + 1 is arithmetic negation; after the byte cast, adding the result to the sum
                // gives zero.
                uSum = (byte) (~uSum + 1);
                return uSum;
            }
        }

        /**
         * Parses and checks one complete frame. Any RuntimeException thrown from the constructor
         * is how ResponsePicker learns that a run of bytes is not a valid frame.
         */
        static final class ResponseFrame extends CommandPort.InFrame<CommandId> {
            private final int length;
            private final CommandId commandId;
            private final byte[] payload;

            /**
             * @param responseFrame complete frame, including head, length field and checksum
             */
            public ResponseFrame(byte[] responseFrame) {
                if (responseFrame == null) {
                    throw new NullPointerException();
                }
                if (responseFrame[0] != (byte) 0xA0) {
                    throw new IllegalArgumentException();
                }
                // The length byte is masked to 0..255 because Java bytes are signed, so a length
                // field of 0x90 means 144, not -112.
                int len = (int) responseFrame[1];
                len &= 0xff;
                this.length = len;
                // The array must be exactly len + 2 bytes, the extra two being the head and length
                // bytes; any other size is rejected.
                if (2 + len != responseFrame.length) {
                    throw new IllegalArgumentException();
                }


                // The checksum covers every byte except the last and must equal the last byte.
                byte realCheck = checksum(responseFrame, 0, responseFrame.length - 1);
                if (realCheck != responseFrame[responseFrame.length - 1]) {
                    throw new IllegalArgumentException("check sum incorrect");
                }


                // The address byte at index 2 is not checked. An unknown command code at index 3
                // makes fromCode return null, and the frame is rejected.
                this.commandId = CommandId.fromCode(responseFrame[3]);
                if (this.commandId == null) {
                    throw new IllegalArgumentException();
                }

                // initialize payload byte array
                this.payload = new byte[len - 3];
                // The payload is len minus the address, command and checksum bytes, copied from
                // index 4. A length field below 3 makes the allocation above throw
                // NegativeArraySizeException, which the picker's catch also handles.
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = responseFrame[4 + i];
                }
            }

            /**
             * Returns the raw length field, which is payload size plus 3. The inventory listeners
             * compare it with 10 to recognise the seven-byte summary frame.
             */
            public int getLength() {
                return length;
            }

            @Override
            public CommandId getCommandId() {
                return commandId;
            }

            /**
             * Returns a copy, so every getPayload() call allocates a new array and callers cannot
             * change the stored frame.
             */
            public byte[] getPayload() {
                return payload.clone();
            }

            /**
             * common error check method for response frame
             *
             * @return UmdErrorCode
             */
            public UhfD2.UmdErrorCode getErrorCode() {
                // Valid only for one-byte status replies; any other payload size throws
                // IllegalStateException. Callers must therefore call it, directly or through
                // isSuccess(), only where the module answers with a single status byte.
                if (payload.length != 1) {
                    throw new IllegalStateException();
                }
                return UhfD2.UmdErrorCode.ValueOf(payload[0]);
            }

            /**
             * common error check method for response frame
             *
             * @return Boolean
             */
            public Boolean isSuccess() {
                // Returns one of three values: null when ValueOf gives null for the status byte,
                // true for command_success, and false for any other code.
                UhfD2.UmdErrorCode errorCode = getErrorCode();
                if (errorCode == null) {
                    return null;
                }
                return errorCode == UhfD2.UmdErrorCode.command_success;
            }

            /**
             * Adds bytes start to end-1 as returned by ByteUtils.toInt and then negates the sum.
             * Only the low eight bits survive byteValue(), so the result is the same as
             * RequestFrame.checksum for the same bytes.
             */
            public byte checksum(byte[] resData, int start, int end) {
                Integer ret = 0;
                for (int i = start; i < end; i++) {
                    final int j = ByteUtils.toInt(new byte[]{resData[i]});
                    // The sum is held in an Integer, so each addition unboxes and reboxes; it
                    // cannot overflow for frames of at most 257 bytes.
                    ret += j;
                }
                ret = (~ret) + 1;
                return ret.byteValue();
            }
        }

        /**
         * Works on the port's raw byte buffer: it removes consumed bytes from fromBuffer and
         * appends each complete frame to outputBuffer. A partly received frame is left in place
         * for the next call.
         */
        static final class ResponsePicker extends CommandPort.FramePicker<ResponseFrame> {
            private static final String TAG = "UhfModelD0Abstract.CommonCommander.ResponsePicker";

            @Override
            public void pick(List<Byte> fromBuffer, List<ResponseFrame> outputBuffer) {
                // Each log call runs only when Logger.isEnabled() is true, so the hex dump of the
                // whole buffer is skipped when logging is off.
                if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u5f53\u524d\u7f13\u51b2\u533a\u5b57\u8282\uff1a" + ByteUtils.toHexString(fromBuffer)});
                // Repeats until too few bytes remain, so one call can yield several frames that
                // arrived in the same read.
                while (true) {
                    int i = 0;
                    /* drop bytes before the frame head */
                    while (i < fromBuffer.size()) {
                        // Bytes are removed from the front one at a time until the head byte
                        // appears or the buffer is empty; for example, 12 34 A0 loses 12 and 34.
                        if (fromBuffer.get(i) == FRAME_HEAD) {
                            break;
                        }
                        if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u820d\u5f03\u4e00\u4e2a\u4e0d\u6210\u5e27\u7684\u5b57\u8282\uff1a" + ByteUtils.toHex(new byte[]{fromBuffer.get(i)})});
                        fromBuffer.remove(i);
                    }
                    // Five bytes is the shortest frame the picker waits for: head, length,
                    // address, command and checksum with no payload.
                    if (fromBuffer.size() < 1 + 1 + 1 + 1 + 1) {
                        return;
                    }
                    /* Len = 2 + n + 1  */
                    int len = (int) fromBuffer.get(1);
                    // Masked because the length byte is signed. For a length byte of 0x04 the next
                    // check waits until 6 bytes are buffered, and a frame whose tail has not
                    // arrived stays untouched.
                    len &= 0x000000FF;
                    /* wait until the whole frame is buffered */
                    if (fromBuffer.size() < len + 2) {
                        return;
                    }
                    // The candidate frame is removed from the buffer before it is parsed, so a
                    // rejected frame is never examined again from the same head byte.
                    byte[] frame = new byte[len + 2];
                    for (i = 0; i < len + 2; i++) {
                        frame[i] = fromBuffer.get(0);
                        fromBuffer.remove(0);
                    }
                    // A frame that parses is handed on in arrival order; validation happens
                    // entirely in the ResponseFrame constructor.
                    try {
                        ResponseFrame newRspFrame = new ResponseFrame(frame);
                        outputBuffer.add(newRspFrame);
                        if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u6210\u5e27\uff1a" + ByteUtils.toHex(frame)});
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u51c6\u5907\u8981\u820d\u5f03\u4e00\u4e2a\u5f02\u5e38\u7684\u5e27\uff1a" + ByteUtils.toHex(frame)});
                        // On a rejected frame the picker looks for another head byte after index 0
                        // and puts everything from there back at the front. For example, with A0
                        // 05 A0 03 FF 70 EE the seven-byte candidate fails its checksum, and A0 03
                        // FF 70 EE is restored and parsed on the next pass.
                        int position = -1;
                        for (i = 0; i < frame.length; i++) {
                            if (i == 0) {
                                continue;
                            }
                            if (frame[i] == FRAME_HEAD) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            // put the bytes from the next frame head back into the buffer
                            byte[] save = new byte[frame.length - position];
                            // Copies from the first inner head byte to the end of the rejected
                            // frame; bytes before it are dropped.
                            for (int j = 0; j < save.length; j++) {
                                save[j] = frame[position + j];
                            }
                            // Inserts at index 0 from the last byte backwards, so the restored
                            // bytes keep their original order ahead of any data that arrived
                            // later.
                            for (int j = save.length - 1; j >= 0; j--) {
                                fromBuffer.add(0, save[j]);
                            }
                            if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u63d0\u53d6\u820d\u5f03\u5e27\u7684\u90e8\u5206\u6570\u636e\uff0c\u5e76\u5b58\u5165\u539f\u59cb\u6570\u636e\u5217\u8868\uff1a" + ByteUtils.toHexString(fromBuffer)});
                        } else {
                            // With no further head byte inside the candidate, all of its bytes
                            // stay discarded.
                            if (Logger.isEnabled()) Logger.log(TAG, new Object[]{"\u820d\u5f03\u4e00\u4e2a\u5f02\u5e38\u7684\u5e27,\u5168\u90e8\u79fb\u9664\uff1a" + ByteUtils.toHex(frame)});
                        }

                    }
                }
            }
        }


        /**
         * Command that waits for one frame of response.
         */
        private static final class SyncCommand extends CommandExecutors.SyncExecutor<CommandId, ResponseFrame, byte[], ResponseFrame> {

            /**
             * One per registered command and reused for every call. The CommonCommander methods
             * that use it are all synchronized, so its payload is not replaced while a request is
             * being encoded.
             */
            RequestFrame requestFrame;

            /**
             * Uses a timeout of 4000 ms.
             *
             * @param commandId
             */
            public SyncCommand(CommandId commandId) {
                super(4000L, CommandExecutors.Options.ResponseMode.SINGLE, CommandExecutors.Options.MatchMode.BY_ID, new CommandId[]{commandId});
                requestFrame = new RequestFrame(commandId);
            }

            /**
             * Constructor
             *
             * @param timeoutMs
             * @param commandId
             */
            public SyncCommand(long timeoutMs, CommandId commandId) {
                // Only cmd_reset is registered through this constructor, with 200 ms.
                super(timeoutMs, CommandExecutors.Options.ResponseMode.SINGLE, CommandExecutors.Options.MatchMode.BY_ID, new CommandId[]{commandId});
                requestFrame = new RequestFrame(commandId);
            }

            /**
             * A null parameter becomes an empty payload through setPayload, so no-argument
             * commands pass null.
             */
            @Override
            protected byte[] encodeParameter(byte[] parameter) {
                requestFrame.setPayload(parameter);
                return requestFrame.toBytes();
            }

            /**
             * Returns the matched frame unchanged; decoding is left to each CommonCommander
             * method.
             */
            @Override
            protected ResponseFrame parseResponse(ResponseFrame responseExItCh) {
                return responseExItCh;
            }
        }

        /**
         * Fire-and-forget executor: execute() only sends and always returns null. Every reply
         * frame with this command id goes to the listener set through setOnResponseListener, and
         * each CommonCommander method sets that listener again before sending.
         */
        private static final class AsyncCommand extends CommandExecutors.AsyncExecutor<CommandId, ResponseFrame, byte[], CommandPort.Result> {
            RequestFrame requestFrame;

            public AsyncCommand(CommandId commandId) {
                super(new CommandId[]{commandId});
                requestFrame = new RequestFrame(commandId);
            }

            @Override
            public CommandPort.Result execute(byte[] parameter) throws IOException {
                prepare();
                requestFrame.setPayload(parameter);
                // An IOException from send propagates to the caller, which in this class only
                // prints its stack trace.
                send(requestFrame.toBytes());
                return null;
            }
        }

        /**
         * Created with each commander from the driver's port name at 115200 baud. open() and
         * close() below act on this same instance.
         */
        private final CommandPort<CommandId, CommandId, ResponseFrame> port
                = CommandPort.create(ProductManager.getInstance().getDriverSet().getRfidDriver().getPortName(), 115200);
        /**
         * Installed as the port's frame picker at the end of the constructor.
         */
        private final ResponsePicker responsePicker = new ResponsePicker();

        /**
         * Registers one executor for each command id the class sends. The seven ids
         * cmd_set_uart_baudrate, cmd_set_reader_address, cmd_read_gpio_value,
         * cmd_write_gpio_value, cmd_set_reader_identifier, cmd_get_reader_identifier and
         * cmd_fast_switch_ant_inventory get none, so getExecutor is never asked for them.
         */
        public CommonCommander() {
            // Reset waits only 200 ms, so a silent module returns quickly, and reset() reports
            // that silence as true.
            port.register(CommandId.cmd_reset, new SyncCommand(200, CommandId.cmd_reset));
            port.register(CommandId.cmd_get_firmware_version, new SyncCommand(CommandId.cmd_get_firmware_version));
            port.register(CommandId.cmd_set_work_antenna, new SyncCommand(CommandId.cmd_set_work_antenna));
            port.register(CommandId.cmd_get_work_antenna, new SyncCommand(CommandId.cmd_get_work_antenna));
            port.register(CommandId.cmd_set_output_power, new SyncCommand(CommandId.cmd_set_output_power));
            port.register(CommandId.cmd_get_output_power, new SyncCommand(CommandId.cmd_get_output_power));
            port.register(CommandId.cmd_set_frequency_region, new SyncCommand(CommandId.cmd_set_frequency_region));
            port.register(CommandId.cmd_get_frequency_region, new SyncCommand(CommandId.cmd_get_frequency_region));
            port.register(CommandId.cmd_set_beeper_mode, new SyncCommand(CommandId.cmd_set_beeper_mode));
            port.register(CommandId.cmd_get_reader_temperature, new SyncCommand(CommandId.cmd_get_reader_temperature));
            port.register(CommandId.cmd_set_ant_connection_detector, new SyncCommand(CommandId.cmd_set_ant_connection_detector));
            port.register(CommandId.cmd_get_ant_connection_detector, new SyncCommand(CommandId.cmd_get_ant_connection_detector));
            port.register(CommandId.cmd_set_temporary_output_power, new SyncCommand(CommandId.cmd_set_temporary_output_power));
            port.register(CommandId.cmd_set_rf_link_profile, new SyncCommand(CommandId.cmd_set_rf_link_profile));
            port.register(CommandId.cmd_get_rf_link_profile, new SyncCommand(CommandId.cmd_get_rf_link_profile));
            port.register(CommandId.cmd_get_rf_port_return_loss, new SyncCommand(CommandId.cmd_get_rf_port_return_loss));
            // Inventory and tag access are registered as async commands; their replies are decoded
            // frame by frame in listeners rather than returned from execute().
            port.register(CommandId.cmd_inventory, new AsyncCommand(CommandId.cmd_inventory));
            port.register(CommandId.cmd_read, new AsyncCommand(CommandId.cmd_read));
            port.register(CommandId.cmd_write, new AsyncCommand(CommandId.cmd_write));
            port.register(CommandId.cmd_lock, new AsyncCommand(CommandId.cmd_lock));
            port.register(CommandId.cmd_kill, new AsyncCommand(CommandId.cmd_kill));
            port.register(CommandId.cmd_set_access_epc_match, new SyncCommand(CommandId.cmd_set_access_epc_match));
            port.register(CommandId.cmd_get_access_epc_match, new SyncCommand(CommandId.cmd_get_access_epc_match));
            port.register(CommandId.cmd_real_time_inventory, new AsyncCommand(CommandId.cmd_real_time_inventory));
            port.register(CommandId.cmd_customized_session_target_inventory, new AsyncCommand(CommandId.cmd_customized_session_target_inventory));
            port.register(CommandId.cmd_set_impinj_fast_tid, new SyncCommand(CommandId.cmd_set_impinj_fast_tid));
            port.register(CommandId.cmd_get_impinj_fast_tid, new SyncCommand(CommandId.cmd_get_impinj_fast_tid));
            port.register(CommandId.cmd_16bit_address_read, new AsyncCommand(CommandId.cmd_16bit_address_read));
            port.register(CommandId.cmd_16bit_address_write, new AsyncCommand(CommandId.cmd_16bit_address_write));
            port.register(CommandId.cmd_set_and_save_impinj_fast_tid, new SyncCommand(CommandId.cmd_set_and_save_impinj_fast_tid));
            port.register(CommandId.cmd_iso18000_6b_inventory, new AsyncCommand(CommandId.cmd_iso18000_6b_inventory));
            // The ISO 18000-6B read, write, lock and query-lock commands wait for one reply, while
            // 6B inventory above is asynchronous.
            port.register(CommandId.cmd_iso18000_6b_read, new SyncCommand(CommandId.cmd_iso18000_6b_read));
            port.register(CommandId.cmd_iso18000_6b_write, new SyncCommand(CommandId.cmd_iso18000_6b_write));
            port.register(CommandId.cmd_iso18000_6b_lock, new SyncCommand(CommandId.cmd_iso18000_6b_lock));
            port.register(CommandId.cmd_iso18000_6b_query_lock, new SyncCommand(CommandId.cmd_iso18000_6b_query_lock));

            // Both buffer reads are asynchronous, but the tag-count and reset-buffer commands
            // below wait for a single reply.
            port.register(CommandId.cmd_get_inventory_buffer, new AsyncCommand(CommandId.cmd_get_inventory_buffer));
            port.register(CommandId.cmd_get_and_reset_inventory_buffer, new AsyncCommand(CommandId.cmd_get_and_reset_inventory_buffer));
            port.register(CommandId.cmd_get_inventory_buffer_tag_count, new SyncCommand(CommandId.cmd_get_inventory_buffer_tag_count));
            port.register(CommandId.cmd_reset_inventory_buffer, new SyncCommand(CommandId.cmd_reset_inventory_buffer));

            // The picker is set after all registrations, so it is in place before open() can
            // deliver any bytes.
            port.setFramePicker(responsePicker);
        }

        /**
         * Returns false instead of throwing when the port cannot be opened; connect() relies on
         * this to decide whether to power down.
         */
        public synchronized boolean open() {
            try {
                port.open();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Closes only the port; powering down the module is left to UhfCommander.disconnect().
         */
        public synchronized void close() {
            port.close();
        }

        /**
         * @return true if the module sent no response, false if it did, null on I/O error
         */
        public synchronized Boolean reset() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_reset);
            try {
                // A null parameter sends the bare five-byte reset frame. Any reply frame, whatever
                // its payload, makes the method return false.
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return true;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getResetResponse() {
            return null;
        }

        public synchronized UhfD2.UmdFirmwareVersion getFirmwareVersion() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_firmware_version);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                // A one-byte payload is a status reply and yields null; otherwise bytes 0 and 1
                // are passed to UmdFirmwareVersion.
                if (res.getPayload().length == 1) return null;
                return new UhfD2.UmdFirmwareVersion(res.getPayload()[0], res.getPayload()[1]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getFirmwareVersionResponse() {
            return null;
        }

        @Deprecated
        public synchronized Boolean setWorkAntenna(int ant) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_work_antenna);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{(byte) ant});
                if (res == null) return null;
                // Compares the first reply byte with command_success directly instead of calling
                // isSuccess(), so a reply longer than one byte does not throw here.
                if (res.getPayload()[0] == UhfD2.UmdErrorCode.command_success.getErrorCodeAsByte()) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized Integer getWorkAntenna() {

            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_work_antenna);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                // Returns the first reply byte, sign-extended by the cast.
                return (int) res.getPayload()[0];
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The one-byte status reply goes through isSuccess(), so an unknown status gives null
         * rather than false.
         */
        public synchronized Boolean setOutputPower(int db) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_output_power);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{(byte) db});
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public synchronized Integer getOutputPower() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_output_power);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                // The first payload byte is the power value; a one-byte error reply would also be
                // returned as a number, because no length check is made.
                return (int) res.getPayload()[0];
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public synchronized Boolean setFrequencyRegion(
                UhfD2.UmdFrequencyRegion umdFrequencyRegion,
                UhfD2.UmdFrequencyPoint start,
                UhfD2.UmdFrequencyPoint end) {
            // The three Checker.check calls guard the arguments before the executor is fetched or
            // any frame is sent.
            Checker.check(umdFrequencyRegion != null, "Frequency Region is null");
            Checker.check(start != null, "start frequency point is null");
            Checker.check(end != null, "end frequency point is null");
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_frequency_region);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{
                        umdFrequencyRegion.getValue(),
                        start != null ? start.getByte() : 0x00,
                        end != null ? end.getByte() : 0x00
                });
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public synchronized UhfD2.UmdFrequencyRegionInfo getFrequencyRegion() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_frequency_region);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                // The first payload byte is tested for 0x04 before the region is decoded;
                // otherwise three payload bytes are read.
                if (res.getPayload()[0] == 0x04) {
                    return null;
                }
                // Bytes 1 and 2 are looked up with ValueOfId as the start and end frequency
                // points, and byte 0 as the region.
                UhfD2.UmdFrequencyRegionInfo info = new UhfD2.UmdFrequencyRegionInfo(UhfD2.UmdFrequencyRegion.ValueOfId(res.getPayload()[0]),
                        UhfD2.UmdFrequencyPoint.ValueOfId(res.getPayload()[1]),
                        UhfD2.UmdFrequencyPoint.ValueOfId(res.getPayload()[2]));
                return info;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getFrequencyRegionResponse() {
            return null;
        }

        /**
         * Temperature replies are two bytes: a sign byte and an unsigned magnitude. A one-byte
         * status reply gives null.
         */
        public synchronized Integer getReaderTemperature() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_reader_temperature);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] ds = res.getPayload();
                if (ds.length == 1) return null;
                // The mask makes the magnitude 0..255, so a magnitude byte of 0x96 is 150 and not
                // -106.
                int ret = (int) ds[1];
                ret &= 0x000000FF;
                // Only a sign byte of exactly 0x00 negates the value; any other sign byte leaves
                // it positive.
                if (ds[0] == 0x00) ret = 0 - ret;
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getTemperatureResponse() {
            return null;
        }

        @Deprecated
        public synchronized ResponseFrame getAntDetectorResponse() {
            return null;
        }

        @Deprecated
        public synchronized Boolean setAntConnectionDetector(int ant) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_ant_connection_detector);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{(byte) ant});
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized Integer getAntConnectionDetector() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_ant_connection_detector);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                // Reads the first byte through ByteUtils.toInt rather than a plain cast.
                Integer ret = ByteUtils.toInt(new byte[]{res.getPayload()[0]});
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public synchronized Boolean setTemporaryOutputPower(int db) {
            // Rejects the value before any frame is sent, so an out-of-range call never reaches
            // the port.
            Checker.checkOrThrow(0 <= db && db <= 32, new IllegalArgumentException("power shuld be in [0,32]"));


            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_temporary_output_power);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{(byte) db});
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getTemporaryPowerResponse() {
            return null;
        }

        @Deprecated
        public synchronized ResponseFrame getLinkProfileResponse() {
            return null;
        }

        /**
         * The reply is a one-byte status checked through isSuccess().
         */
        public synchronized Boolean setRfLinkProfile(UhfD2.UmdLinkProfile linkProfile) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_rf_link_profile);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{linkProfile.getByte()});
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Only the first payload byte is used; ValueOf maps it to a profile.
         */
        public synchronized UhfD2.UmdLinkProfile getRfLinkProfile() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_rf_link_profile);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] data = res.getPayload();
                return UhfD2.UmdLinkProfile.ValueOf(data[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Sends one frequency-point byte. The reply byte is returned as a number only when
         * UmdErrorCode.ValueOf does not recognise it.
         */
        public synchronized Integer getRfPortReturnLoss(UhfD2.UmdFrequencyPoint frequencyPoint) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_rf_port_return_loss);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{frequencyPoint.getByte()});
                if (res == null) return null;
                byte[] data = res.getPayload();
                UhfD2.UmdErrorCode errorCode = UhfD2.UmdErrorCode.ValueOf(data[0]);
                if (errorCode != null) return null;
                return ByteUtils.toInt(new byte[]{data[0]});
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Sends the single payload byte 0x01 and returns once it is written; the listener set just
         * before runs for each reply frame.
         */
        public synchronized void inventory18k6c(final UhfD2.UmdOnIso18k6cInventory on18k6cInventory) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_inventory);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    byte[] data = pickedFrame.getPayload();
                    // A one-byte payload is the module's status and goes to onFailed. Any longer
                    // payload is read as the result record below and needs at least nine bytes.
                    if (data.length == 1) {
                        on18k6cInventory.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        // Slots: byte 0 alone, bytes 1-2 and 3-4 as integers, and bytes 5-8 as a
                        // long, each combined by ByteUtils.
                        on18k6cInventory.onSuccessed(
                                ByteUtils.toInt(new byte[]{data[0]}),
                                ByteUtils.toInt(new byte[]{data[1], data[2]}),
                                ByteUtils.toInt(new byte[]{data[3], data[4]}),
                                ByteUtils.toLong(new byte[]{data[5], data[6], data[7], data[8]})
                        );
                    }
                }
            });
            try {
                commandExector.execute(new byte[]
                        {
                                0x01
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The request payload is the bank byte, one address byte, one length byte and then the
         * password bytes, so word addresses above 255 do not fit and keep only their low eight
         * bits.
         */
        public synchronized void read18k6c(UhfD2.Bank bank, int wordAddress, int wordLength,
                                           UhfD2.AccessPassword password,
                                           final UhfD2.UmdOnIso18k6cRead on18k6cRead) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_read);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] datum = pickedFrame.getPayload();
                    // A single status byte means the read failed for this frame.
                    if (datum.length == 1) {
                        on18k6cRead.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(datum[0]));
                    } else {
                        // Bytes 0-1 hold the tag count, byte 2 is skipped, and the UII is parsed
                        // starting at index 3.
                        int tagCount = ByteUtils.toInt(new byte[]{datum[0], datum[1]});
                        uii = UhfD2.UII.getNewInstanceByBytes(datum, 3);
                        // The data bytes start after the UII and two more bytes and stop three
                        // bytes before the end; the last two of those trailing bytes are decoded
                        // below.
                        byte[] data = ByteUtils.copyOfRange(datum,
                                3 + uii.getUiiLength() + 2, datum.length - 3);
                        // The second-to-last byte packs the frequency point into its top six bits
                        // and the antenna into its low two bits. For example, 0x2D gives point 11
                        // and antenna 1. The 0x3F mask clears the copies of the sign bit that >>
                        // leaves on bytes of 0x80 and above, so 0xC6 gives 49.
                        byte b = datum[datum.length - 1 - 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = datum[datum.length - 1 - 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        // The last byte is the read count, taken through ByteUtils.toInt.
                        int readCount = ByteUtils.toInt(new byte[]{datum[datum.length - 1]});
                        on18k6cRead.onTagRead(tagCount, uii, data, frequencyPoint, antennaId, readCount);
                    }
                }
            });
            try {
                // Builds the payload with ByteUtils' builder; a null password throws before the
                // frame is sent.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(new byte[]{bank.getByte()})
                        .append(new byte[]{(byte) wordAddress})
                        .append(new byte[]{(byte) wordLength})
                        .append(password.getBytes())
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * read the reserved, TID and user banks of tags in one command.
         *
         * @param resAdd
         * @param resLen
         * @param tidAdd
         * @param tidLen
         * @param userAdd
         * @param userLen
         * @param password
         * @param session
         * @param target
         * @param readMode
         * @param timeoutInSecond
         * @param listener
         */
        public synchronized void readMultiple18k6c(int resAdd,
                                                   int resLen,
                                                   int tidAdd,
                                                   int tidLen,
                                                   int userAdd,
                                                   int userLen,
                                                   UhfD2.AccessPassword password,
                                                   UhfD2.UmdSession session,
                                                   UhfD2.UmdTarget target,
                                                   UhfD2.UmdReadMode readMode,
                                                   int timeoutInSecond,
                                                   final UhfD2.UmdOnIso18k6cReadMulti listener
        ) {
            // Uses the cmd_read executor shared with read18k6c, and overwrites its listener.
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_read);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] datum = pickedFrame.getPayload();
                    if (datum.length == 1) {
                        listener.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(datum[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{datum[0], datum[1]});
                        uii = UhfD2.UII.getNewInstanceByBytes(datum, 3);
                        // A frame whose UII cannot be parsed is dropped without notifying the
                        // listener.
                        if (uii == null) {
                            return;
                        }
                        // Same slice as read18k6c: after the UII plus two bytes, up to three bytes
                        // before the end.
                        byte[] data = ByteUtils.copyOfRange(datum
                                , 3 + uii.getUiiLength() + 2
                                , datum.length - 3);
                        byte[] rData = null;
                        byte[] tData = null;
                        byte[] uData = null;

                        // The data is split by word lengths times two bytes. With resLen 2, tidLen
                        // 6 and userLen 0, rData is bytes 0-3, tData bytes 4-15 and uData stays
                        // null. Arrays.copyOfRange pads with zeros when the slice runs past the
                        // data.
                        if (resLen != 0) {
                            rData = Arrays.copyOfRange(data,
                                    0, resLen * 2);
                        }
                        if (tidLen != 0) {
                            tData = Arrays.copyOfRange(data,
                                    resLen * 2,
                                    (resLen + tidLen) * 2);
                        }
                        if (userLen != 0) {
                            uData = Arrays.copyOfRange(data,
                                    (resLen + tidLen) * 2,
                                    (resLen + tidLen + userLen) * 2);
                        }


                        // The frequency/antenna byte and the read count are decoded exactly as in
                        // read18k6c.
                        byte b = datum[datum.length - 1 - 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = datum[datum.length - 1 - 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        int readCount = ByteUtils.toInt(new byte[]{datum[datum.length - 1]});
                        listener.onTagRead(
                                tagCount,
                                uii,
                                rData,
                                tData,
                                uData,
                                frequencyPoint,
                                antennaId,
                                readCount);
                    }
                }
            });
            try {
                // Payload order: six one-byte address and length fields (reserved, TID, user), the
                // password, then session, target, read mode and the timeout in seconds, each as
                // one byte.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(new byte[]{(byte) resAdd})
                        .append(new byte[]{(byte) resLen})
                        .append(new byte[]{(byte) tidAdd})
                        .append(new byte[]{(byte) tidLen})
                        .append(new byte[]{(byte) userAdd})
                        .append(new byte[]{(byte) userLen})
                        .append(password.getBytes())
                        .append(new byte[]{session.getByte()})
                        .append(new byte[]{target.getByte()})
                        .append(new byte[]{readMode.getByte()})
                        .append(new byte[]{(byte) timeoutInSecond})
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Async write. The request holds the password, bank, one address byte, the word count and
         * the data; each reply frame is decoded in the listener.
         */
        public synchronized void write18k6c(final UhfD2.AccessPassword password, UhfD2.Bank bank,
                                            int wordAddress, byte[] writeData,
                                            final UhfD2.UmdOnIso18k6cWrite on18k6cWrite) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_write);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        on18k6cWrite.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        // Byte 2 is the length of the block that starts at index 3, and every
                        // later field is located from it.
                        int dataLength = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        // With dataLength 14, the status is at index 17, the frequency/antenna
                        // byte at 18 and the write count at 19.
                        UhfD2.UmdErrorCode errorCode = UhfD2.UmdErrorCode.ValueOf(data[3 + dataLength]);
                        byte b = data[3 + dataLength + 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[3 + dataLength + 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        // The write count is the byte right after the frequency/antenna byte.
                        int writeCount = ByteUtils.toInt(new byte[]{data[3 + dataLength + 1 + 1]});
                        on18k6cWrite.onTagWrite(
                                tagCount,
                                uii,
                                errorCode,
                                frequencyPoint,
                                antennaId,
                                writeCount
                        );
                    }
                }
            });
            try {
                // The count byte is writeData.length / 2 and the full writeData follows it; a null
                // writeData throws before anything is sent.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(password.getBytes())
                        .append(new byte[]{bank.getByte()})
                        .append(new byte[]{(byte) wordAddress})
                        .append(new byte[]{(byte) (writeData.length / 2)})
                        .append(writeData)
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public synchronized void lock18k6c(UhfD2.AccessPassword password, UhfD2.UmdLockField lockField,
                                           UhfD2.UmdLockType lockType, final UhfD2.UmdOnIso18k6cLock on18k6cLock) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_lock);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        on18k6cLock.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        int dataLength = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        // The status byte is found from the length at byte 2, like write18k6c, but
                        // the frequency/antenna byte is taken from the second-to-last payload
                        // byte.
                        UhfD2.UmdErrorCode errorCode = UhfD2.UmdErrorCode.ValueOf(data[3 + dataLength]);
                        byte b = data[(data.length - 1) - 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[(data.length - 1) - 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        // The lock count is read at index 3 + UII length + 4, an offset computed
                        // from the parsed UII rather than from byte 2.
                        int lockCount = ByteUtils.toInt(new byte[]{data[3 + uii.getUiiLength() + 2 + 1 + 1]});
                        on18k6cLock.onTagLock(
                                tagCount,
                                uii,
                                errorCode,
                                frequencyPoint,
                                antennaId,
                                lockCount
                        );
                    }
                }
            });
            try {
                // The payload is the password bytes, then one byte for the lock field and one for
                // the lock type.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(password.getBytes())
                        .append(new byte[]{lockField.getByte()})
                        .append(new byte[]{lockType.getByte()})
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public synchronized void kill18k6c(UhfD2.KillPassword password, final UhfD2.UmdOnIso18k6cKill on18k6cKill) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_kill);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        on18k6cKill.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        int dataLength = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        // Fields are located from the length byte exactly as in write18k6c:
                        // status, then the frequency/antenna byte, then the kill count.
                        UhfD2.UmdErrorCode errorCode = UhfD2.UmdErrorCode.ValueOf(data[3 + dataLength]);
                        byte b = data[3 + dataLength + 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[3 + dataLength + 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        int killCount = ByteUtils.toInt(new byte[]{data[3 + dataLength + 1 + 1]});
                        on18k6cKill.onTagKill(
                                tagCount,
                                uii,
                                errorCode,
                                frequencyPoint,
                                antennaId,
                                killCount
                        );

                    }
                }
            });
            try {
                // The payload is just the kill password bytes.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(password.getBytes())
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * set EPCC1G2 epc match
         *
         * @param epcMatchSetting epc match setting
         * @return true if successed, false if failed, null on error
         * @see #getAccessEpcMatch()
         */
        public synchronized Boolean setAccessEpcMatch(UhfD2.UmdEpcMatchSetting epcMatchSetting) {
            byte[] parameter = null;
            // Disabling sends only 0x01, so no EPC is needed when isEpcMatchEnabled() is false.
            if (!epcMatchSetting.isEpcMatchEnabled()) {
                parameter = new byte[]{0x01};
            } else {
                // For a 12-byte EPC the payload is 0x00, 0x0C and the 12 EPC bytes, 14 bytes in
                // all; the length byte holds only the low eight bits of getBytesLength().
                parameter = ByteUtils.newBuilder()
                        .append(new byte[]{0x00})
                        .append(new byte[]{(byte) epcMatchSetting.getEpc().getBytesLength()})
                        .append(epcMatchSetting.getEpc().getBytes())
                        .build();
            }
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_access_epc_match);
            try {
                ResponseFrame res = commandExector.execute(parameter);
                if (res == null) return null;
                return res.isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * query the EPCC1G2 epc match setting
         *
         * @return epc match setting, null on error
         * @see #setAccessEpcMatch(UhfD2.UmdEpcMatchSetting)
         */
        public synchronized UhfD2.UmdEpcMatchSetting getAccessEpcMatch() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_access_epc_match);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] datum = res.getPayload();
                // A one-byte reply is taken as matching switched off, without checking its value.
                if (datum.length == 1) {
                    return UhfD2.UmdEpcMatchSetting.newInstanceOfDisable();
                } else {
                    // The first two payload bytes are skipped, and the rest is used as the EPC to
                    // match.
                    return UhfD2.UmdEpcMatchSetting.newInstanceOfMatchingEpcFieldInUii(ByteUtils.copyOfRange(datum, 2, datum.length));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getAccessEpcMatchResponse() {
            return null;
        }

        /**
         * Sends readCount as one byte and reports tags as they arrive. The listener and a 4000 ms
         * TimeoutController make sure the caller gets one end event, either from the module or
         * from the timeout.
         */
        public synchronized void realTimeInventory(int readCount,
                                                   final UhfD2.UmdOnIso18k6cRealTimeInventory on18k6cRealTimeInventory) {
            final AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_real_time_inventory);
            // A new controller is created for each call, because a controller cannot restart once
            // finish() has been called.
            final TimeoutController timeoutController = new TimeoutController(4000);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    byte[] data = pickedFrame.getPayload();
                    // A one-byte payload ends the inventory with that status and stops the timer
                    // first, so onTimeout does not fire afterwards.
                    if (data.length == 1) {
                        timeoutController.finish();
                        on18k6cRealTimeInventory.onFinishedWithError(UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        byte[] datum = pickedFrame.getPayload();
                        // A length field of 10 means a seven-byte payload, which is the summary
                        // frame: byte 0 antenna, bytes 1-2 read rate and bytes 3-6 total reads.
                        if (pickedFrame.getLength() == 10) {// if length = 10
                            timeoutController.finish();
                            int antennaId = ByteUtils.toInt(new byte[]{datum[0]});
                            int readRate = ByteUtils.toInt(new byte[]{datum[1], datum[2]});
                            int totalRead = ByteUtils.toInt(new byte[]{datum[3], datum[4], datum[5], datum[6]});
                            on18k6cRealTimeInventory.onFinishedSuccessfully(antennaId, readRate, totalRead);
                        } else {
                            // Any other frame is one tag. Byte 0 holds the frequency point in its
                            // top six bits and the antenna in its low two.
                            byte b = datum[0];
                            b = (byte) (b >> 2);
                            b = (byte) (b & 0x3F);
                            UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                            b = datum[0];
                            b = (byte) (b & 0x03);
                            int antennaId = (int) b;
                            // The UII starts at index 1, and a frame whose UII cannot be parsed is
                            // ignored.
                            UhfD2.UII uii = UhfD2.UII.getNewInstanceByBytes(datum, 1);
                            if (uii == null) return;
                            // The last payload byte is wrapped as the tag's RSSI.
                            UhfD2.UmdRssi rssi = new UhfD2.UmdRssi(datum[datum.length - 1]);
                            on18k6cRealTimeInventory.onTagInventory(uii, frequencyPoint, antennaId, rssi);
                        }
                    }
                }
            });
            // On expiry the listener gets multi_return_timeout through the same
            // onFinishedWithError used for module errors.
            timeoutController.setListener(new TimeoutController.TimeoutListener() {
                @Override
                public void onTimeout() {
                    on18k6cRealTimeInventory.onFinishedWithError(UhfD2.UmdErrorCode.multi_return_timeout);
                }
            });
            try {
                // readCount keeps only its low eight bits in the one-byte payload.
                commandExector.execute(new byte[]{(byte) readCount});
                // The timer is started only after the send succeeds, so the 4000 ms count from the
                // send, and tag frames do not extend the deadline. When the send throws, no timer
                // runs and the listener hears nothing.
                timeoutController.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes reply frames exactly as realTimeInventory does, but with no timer, so completion
         * depends only on frames from the module.
         */
        public synchronized void customizedSessionTargetInventory(UhfD2.UmdSession session, UhfD2.UmdTarget target,
                                                                  final UhfD2.UmdOnIso18k6cCustomizedSessionTargetInventory on18k6cCustomizedSessionTargetInventory) {
            final AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_customized_session_target_inventory);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        on18k6cCustomizedSessionTargetInventory.onFinishedWithError(UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        byte[] datum = pickedFrame.getPayload();
                        // A length field of 10 marks the seven-byte summary frame, as in
                        // realTimeInventory.
                        if (pickedFrame.getLength() == 10) {// if length = 10
                            int antennaId = ByteUtils.toInt(new byte[]{datum[0]});
                            int readRate = ByteUtils.toInt(new byte[]{datum[1], datum[2]});
                            int totalRead = ByteUtils.toInt(new byte[]{datum[3], datum[4], datum[5], datum[6]});
                            on18k6cCustomizedSessionTargetInventory.onFinishedSuccessfully(antennaId, readRate, totalRead);
                        } else {
                            byte b = datum[0];
                            b = (byte) (b >> 2);
                            b = (byte) (b & 0x3F);
                            UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                            b = datum[0];
                            b = (byte) (b & 0x03);
                            int antennaId = (int) b;
                            UhfD2.UII uii = UhfD2.UII.getNewInstanceByBytes(datum, 1);
                            if (uii == null) return;
                            UhfD2.UmdRssi rssi = new UhfD2.UmdRssi(datum[datum.length - 1]);
                            on18k6cCustomizedSessionTargetInventory.onTagInventory(uii, frequencyPoint, antennaId, rssi);
                        }
                    }
                }
            });
            try {
                // The payload is the session byte, the target byte and a fixed 0x01.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(new byte[]{session.getByte()})
                        .append(new byte[]{target.getByte()})
                        .append(new byte[]{(byte) 0x01})
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Sends 0x8D to enable and 0x00 to disable. The status comparison goes through
         * getErrorCode(), which throws on replies that are not exactly one byte.
         */
        public synchronized Boolean setImpinjFastTid(boolean isFastTID) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_set_impinj_fast_tid);
            try {
                ResponseFrame res = commandExector.execute(new byte[]{(isFastTID ? (byte) 0x8D : (byte) 0x00)});
                if (res == null) return null;
                // An unrecognised status byte makes getErrorCode() return null, which compares
                // unequal and gives false.
                if (res.getErrorCode() == UhfD2.UmdErrorCode.command_success) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Deprecated
        public synchronized ResponseFrame getFastTidResponse() {
            return null;
        }

        /**
         * The reply's single byte is the current setting, compared with the same 0x8D value that
         * setImpinjFastTid sends to enable.
         */
        public synchronized Boolean isImpinjFastTidEnabled() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_impinj_fast_tid);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] data = res.getPayload();
                // Any reply that is not exactly one byte is reported as false, not as an error.
                if (data == null || data.length != 1) return false;
                if (data[0] == (byte) 0x8D) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }


        /**
         * Async read with a two-byte word address and no password; replies are decoded as in
         * read18k6c.
         */
        public synchronized void read16BitAddress(UhfD2.Bank bank,
                                                  int wordAddress,
                                                  int wordLength,
                                                  final UhfD2.UmdOnIso18k6cRead on18k6cRead) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_16bit_address_read);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] datum = pickedFrame.getPayload();
                    if (datum.length == 1) {
                        on18k6cRead.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(datum[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{datum[0], datum[1]});
                        uii = UhfD2.UII.getNewInstanceByBytes(datum, 3);
                        // A frame whose UII cannot be parsed is dropped without a callback.
                        if (uii == null) return;
                        byte[] data = ByteUtils.copyOfRange(datum,
                                3 + uii.getUiiLength() + 2, datum.length - 3);
                        byte b = datum[datum.length - 1 - 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = datum[datum.length - 1 - 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        int readCount = ByteUtils.toInt(new byte[]{datum[datum.length - 1]});
                        on18k6cRead.onTagRead(tagCount, uii, data, frequencyPoint, antennaId, readCount);
                    }
                }
            });
            try {
                // The address is written as two bytes by ByteUtils.toBytes, so addresses up to
                // 65535 can be sent, followed by a one-byte word count.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(new byte[]{bank.getByte()})
                        .append(ByteUtils.toBytes(wordAddress, 2))
                        .append(new byte[]{(byte) wordLength})
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Async write with a two-byte word address; replies are decoded as in write18k6c.
         */
        public synchronized void write16BitAddress(UhfD2.AccessPassword password,
                                                   UhfD2.Bank bank,
                                                   int wordAddress,
                                                   byte[] writeData,
                                                   final UhfD2.UmdOnIso18k6cWrite on18k6cWrite) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_16bit_address_write);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        on18k6cWrite.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        // The length at byte 2 locates the status, the frequency/antenna byte and
                        // the write count, in that order.
                        int dataLength = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        UhfD2.UmdErrorCode errorCode = UhfD2.UmdErrorCode.ValueOf(data[3 + dataLength]);
                        byte b = data[3 + dataLength + 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[3 + dataLength + 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        int writeCount = ByteUtils.toInt(new byte[]{data[3 + dataLength + 1 + 1]});
                        on18k6cWrite.onTagWrite(tagCount, uii, errorCode, frequencyPoint, antennaId, writeCount);
                    }
                }
            });
            try {
                // The count byte again comes from integer division, so 6 bytes of data give 3
                // words.
                commandExector.execute(ByteUtils.newBuilder()
                        .append(password.getBytes())
                        .append(new byte[]{bank.getByte()})
                        .append(ByteUtils.toBytes(wordAddress, 2))
                        .append(new byte[]{(byte) (writeData.length / 2)}) //number of words
                        .append(writeData)
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * inventory 6b
         *
         * @param on18k6bInventory data listener
         */
        public synchronized void inventory18k6b(final UhfD2.UmdOnIso18k6bInventory on18k6bInventory) {
            // Sends no payload. Replies are told apart by size, so one request can produce many
            // tag callbacks and then one end callback.
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_iso18000_6b_inventory);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    byte[] datum = pickedFrame.getPayload();
                    // One byte is an error status that ends the inventory.
                    if (datum.length == 1) {
                        on18k6bInventory.onFinishedWithError(
                                UhfD2.UmdErrorCode.ValueOf(datum[0]));
                    } else if (datum.length == 2) {
                        // Two bytes form the end-of-inventory summary: antenna id and number of
                        // tags found.
                        int antId = ByteUtils.toInt(new byte[]{datum[0]});
                        int tagFound = ByteUtils.toInt(new byte[]{datum[1]});
                        on18k6bInventory.onFinishedSuccessfully(antId, tagFound);
                    } else {
                        // Three or more bytes are one tag: payload bytes 1 to 8 form the 8-byte
                        // UID, byte 0 is not passed on, and 0 is given as the second argument.
                        on18k6bInventory.onTagInventory(new UhfD2.UmdOnIso18k6bInventory.Iso18k6bInventoryResult(
                                UhfD2.UID.newUidInstance(ByteUtils.copyOfRange(datum, 1, 9))
                        ), 0);
                    }
                }
            });
            try {
                commandExector.execute(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * read 6b
         *
         * @param uid
         * @param address
         * @param length
         * @return read result, null on error
         */
        public synchronized UhfD2.UmdIso18k6bReadResult readIso18k6b(UhfD2.UID uid,
                                                                     int address, int length) {
            // Blocks up to 4000 ms. The request is the UID bytes followed by one address byte and
            // one length byte.
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_iso18000_6b_read);
            try {
                ResponseFrame res = commandExector.execute(
                        ByteUtils.newBuilder()
                                .append(uid.getBytes())
                                .append(new byte[]{(byte) address})
                                .append(new byte[]{(byte) length})
                                .build());
                if (res == null) return null;
                byte[] datum = res.getPayload();
                // A one-byte reply becomes a result that carries only the error code.
                if (datum.length == 1) {
                    return new UhfD2.UmdIso18k6bReadResult(UhfD2.UmdErrorCode.ValueOf(datum[0]));
                } else {
                    // Otherwise byte 0 is passed as is and the remaining bytes become the read
                    // data.
                    return new UhfD2.UmdIso18k6bReadResult(
                            datum[0],
                            ByteUtils.copyOfRange(datum, 1, datum.length)
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * write 6b
         *
         * @param uid
         * @param address
         * @param dataToWrite
         * @return write result, null on error
         */
        public synchronized UhfD2.UmdIso18k6bWriteResult writeIso18k6b(UhfD2.UID uid,
                                                                       int address, byte[] dataToWrite) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_iso18000_6b_write);
            try {
                // The request is the UID, a one-byte address, a one-byte data length and then the
                // data.
                ResponseFrame res = commandExector.execute(
                        ByteUtils.newBuilder()
                                .append(uid.getBytes())
                                .append(new byte[]{(byte) address})
                                .append(new byte[]{(byte) dataToWrite.length})
                                .append(dataToWrite)
                                .build());
                if (res == null) return null;
                byte[] datum = res.getPayload();
                if (datum.length == 1) {
                    return new UhfD2.UmdIso18k6bWriteResult(UhfD2.UmdErrorCode.ValueOf(datum[0]));
                } else {
                    // A successful reply's bytes 0 and 1 are each read as an unsigned-style
                    // integer through ByteUtils.toInt.
                    return new UhfD2.UmdIso18k6bWriteResult(
                            ByteUtils.toInt(new byte[]{datum[0]}),
                            ByteUtils.toInt(new byte[]{datum[1]})
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * lock 6b
         *
         * @param uid
         * @param address
         * @return lock result, null on error
         */
        public synchronized UhfD2.UmdIso18k6bLockResult lockIso18k6b(UhfD2.UID uid,
                                                                     int address) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_iso18000_6b_lock);
            try {
                ResponseFrame res = commandExector.execute(
                        ByteUtils.newBuilder()
                                .append(uid.getBytes())
                                .append(new byte[]{(byte) address})
                                .build());
                if (res == null) return null;
                byte[] datum = res.getPayload();
                if (datum.length == 1) {
                    return new UhfD2.UmdIso18k6bLockResult(UhfD2.UmdErrorCode.ValueOf(datum[0]));
                } else {
                    // Byte 0 becomes an integer and byte 1 is mapped to LockResultStatus.
                    return new UhfD2.UmdIso18k6bLockResult(
                            ByteUtils.toInt(new byte[]{datum[0]}),
                            UhfD2.UmdIso18k6bLockResult.LockResultStatus.ValueOf(datum[1])
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * query 6b lock
         *
         * @param uid
         * @param address
         * @return query result, null on error
         */
        public synchronized UhfD2.UmdIso18k6bQueryLockResult queryLockIso18k6b(UhfD2.UID uid,
                                                                               int address) {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_iso18000_6b_query_lock);
            try {
                ResponseFrame res = commandExector.execute(
                        ByteUtils.newBuilder()
                                .append(uid.getBytes())
                                .append(new byte[]{(byte) address})
                                .build());
                if (res == null) return null;
                byte[] datum = res.getPayload();
                if (datum.length == 1) {
                    return new UhfD2.UmdIso18k6bQueryLockResult(UhfD2.UmdErrorCode.ValueOf(datum[0]));
                } else {
                    // Byte 0 becomes an integer and byte 1 is mapped to AddressLockStatus.
                    return new UhfD2.UmdIso18k6bQueryLockResult(
                            ByteUtils.toInt(new byte[]{datum[0]}),
                            UhfD2.UmdIso18k6bQueryLockResult.AddressLockStatus.ValueOf(datum[1])
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Async; the module may send one frame per buffered tag, and each frame is decoded into
         * one onTagReceived or onFailed call.
         */
        public synchronized void getInventoryBuffer(
                final UhfD2.UmdOnGetInventoryBuffer onGetInventoryBuffer) {
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_get_inventory_buffer);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        onGetInventoryBuffer.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        // Bytes 0-1 hold the tag count and byte 2 the length that locates the
                        // fields after the UII.
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        int dataLen = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        // The RSSI is read at index 1 + dataLen and the frequency/antenna byte at
                        // 2 + dataLen, so with dataLen 16 they are bytes 17 and 18.
                        UhfD2.UmdRssi rssi = new UhfD2.UmdRssi(data[1 + dataLen]);
                        byte b = data[1 + dataLen + 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[1 + dataLen + 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        // The last payload byte is the number of times this tag was inventoried.
                        int inventariedCount = ByteUtils.toInt(new byte[]{data[data.length - 1]});
                        onGetInventoryBuffer.onTagReceived(
                                tagCount, uii, rssi, frequencyPoint, antennaId, inventariedCount
                        );
                    }
                }
            });
            try {
                commandExector.execute(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public synchronized void getAndResetInventoryBuffer(
                final UhfD2.UmdOnGetInventoryBuffer onGetInventoryBuffer) {
            // Same decoding as getInventoryBuffer; only the command code differs.
            AsyncCommand commandExector = (AsyncCommand) port.getExecutor(CommandId.cmd_get_and_reset_inventory_buffer);
            commandExector.setOnResponseListener(new CommandExecutors.AsyncExecutor.Listener<ResponseFrame>() {
                @Override
                protected void onResponse(ResponseFrame pickedFrame) {
                    UhfD2.UII uii;
                    byte[] data = pickedFrame.getPayload();
                    if (data.length == 1) {
                        onGetInventoryBuffer.onFailed(
                                UhfD2.UmdErrorCode.ValueOf(data[0]));
                    } else {
                        int tagCount = ByteUtils.toInt(new byte[]{data[0], data[1]});
                        int dataLen = ByteUtils.toInt(new byte[]{data[2]});
                        uii = UhfD2.UII.getNewInstanceByBytes(data, 3);
                        if (uii == null) return;
                        UhfD2.UmdRssi rssi = new UhfD2.UmdRssi(data[1 + dataLen]);
                        byte b = data[1 + dataLen + 1];
                        b = (byte) (b >> 2);
                        b = (byte) (b & 0x3F);
                        UhfD2.UmdFrequencyPoint frequencyPoint = UhfD2.UmdFrequencyPoint.ValueOfId(b);
                        b = data[1 + dataLen + 1];
                        b = (byte) (b & 0x03);
                        int antennaId = (int) b;
                        int inventariedCount = ByteUtils.toInt(new byte[]{data[data.length - 1]});
                        onGetInventoryBuffer.onTagReceived(
                                tagCount, uii, rssi, frequencyPoint, antennaId, inventariedCount
                        );
                    }
                }
            });
            try {
                commandExector.execute(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks up to 4000 ms; a missing reply or an IOException also gives null.
         */
        public synchronized Integer getInventoryBufferTagCount() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_inventory_buffer_tag_count);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] datum = res.getPayload();
                // A payload of two bytes holds a big-endian count. A one-byte error reply
                // gives null.
                if (datum.length == 1) return null;
                return ByteUtils.toInt(new byte[]{datum[0], datum[1]});
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public synchronized Boolean isInventoryBufferTagCountOk() {
            SyncCommand commandExector = (SyncCommand) port.getExecutor(CommandId.cmd_get_inventory_buffer_tag_count);
            try {
                ResponseFrame res = commandExector.execute(null);
                if (res == null) return null;
                byte[] datum = res.getPayload();
                // This issues the same command as getInventoryBufferTagCount: a two-byte count is a
                // success, a single byte the module's error status. Each call sends a new request.
                return datum.length != 1;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * One-shot deadline: start() launches a polling task on ThreadPool that calls the listener
     * unless finish() is called first.
     */
    private static class TimeoutController {
        /**
         * Default of 3000 ms; realTimeInventory uses the other constructor with 4000.
         */
        private long timeout = 3000;
        /**
         * Read by the polling thread when the deadline passes, so it must be set before start().
         */
        private TimeoutListener listener;
        /**
         * volatile so that a finish() call on the reply thread is seen by the polling thread. It
         * is never cleared, so a controller cannot be restarted.
         */
        private volatile boolean finished;

        public TimeoutController() {
        }

        /**
         * timeout is in milliseconds and counts from the moment start() runs its task.
         */
        public TimeoutController(long timeout) {
            this.timeout = timeout;
        }

        /**
         * Each call starts a separate polling task with its own deadline.
         */
        public void start() {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Uses elapsedRealtime, which keeps counting in deep sleep and is not affected
                    // by wall-clock changes.
                    long dst = SystemClock.elapsedRealtime() + timeout;
                    while (true) {
                        long now = SystemClock.elapsedRealtime();
                        // finished is checked before the deadline, so a finish() seen in the same
                        // pass as expiry suppresses onTimeout.
                        if (finished) {
                            break;
                        }
                        if (now < dst) {
                            continue;
                        } else {
                            // onTimeout runs at most once per start(), on the pool thread, and a
                            // missing listener just ends the task.
                            if (listener != null) {
                                listener.onTimeout();
                            }
                            break;
                        }
                    }
                    SystemClock.sleep(50);
                }
            });
        }

        /**
         * One-way: the flag stays set, and any running polling task exits on its next check.
         */
        public void finish() {
            finished = true;
        }

        public void setListener(TimeoutListener listener) {
            this.listener = listener;
        }

        /**
         * Callback run on the pool thread once the deadline passes without finish().
         */
        public static abstract class TimeoutListener {
            public abstract void onTimeout();
        }
    }

    /**
     * Appends logContent to a text file under external storage and prints any failure without
     * rethrowing it. A null fileName selects uhf_log.txt.
     */
    private static void writeLog(String logContent, String fileName) {
        // The fixed subdirectory is created with mkdir, which makes only one level; its result is
        // not checked.
        File parentDir = new File(Environment.getExternalStorageDirectory(), "senter");
        if (!parentDir.exists()) {
            parentDir.mkdir();
        }
        File file = new File(parentDir, fileName == null ? "uhf_log.txt" : fileName);
        if (!file.exists()) {
            try {
                // A creation failure is only printed, and the FileOutputStream below then gets its
                // own chance to create or open the file.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        FileOutputStream fos = null;
        try {
            // The true flag opens the file in append mode, so earlier content is kept.
            fos = new FileOutputStream(file, true);
            // getBytes() uses the platform default charset.
            fos.write(logContent.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so the file handle is released even when the write
            // throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
