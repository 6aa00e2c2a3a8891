/*
 * Exercises UhfI on the product labelled ST-T013 through a SerialWire attached to /dev/ttyHS3,
 * with the reader library's Reader.FIELD holding two tags. Setup builds the UII of the main tag
 * from a Gen2 PC word plus its EPC, and selects tags either by that UII or by an EPC filter on the
 * UII bank. Reader.FIELD is static and shared, so teardown clears it after uninit and then closes
 * the wire. The tests cover init and its failure path, inventory in both normal and fast mode,
 * bank read, write, lock and kill, radio and Gen2 parameters, NXP EAS, and UII parsing.
 */
package com.ralvivan.iot.support.openapi.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.openapi.uhf.UhfI.Bank;
import com.ralvivan.stubs.device.SerialWire;
import com.uhf.api.cls.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SLR1200 UHF reader through UhfI on the S917V12 (/dev/ttyHS3), inside the device environment,
 * with two tags in the field of the reader library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UhfITest {

    private static final String TTY = "/dev/ttyHS3";
    private static final byte[] EPC = {0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 1, 0x40, 0, 0, 0, 1};
    private static final byte[] OTHER_EPC = {(byte) 0xE2, 0, 0, 0, 0, 0, 0, 2};
    private static final byte[] ACCESS = {0x12, 0x34, 0x56, 0x78};
    private static final byte[] KILL = {0x0B, 0x0A, 0x0D, 0x01};

    private final UhfI uhf = UhfI.getInstance();
    private SerialWire wire;
    private Reader.Tag tag;
    private UhfI.UII uii;

    @Before
    public void putTwoTagsInTheFieldAndInit() throws IOException {
        SystemProperties.set("pt.label", "ST-T013");
        wire = SerialWire.connect(TTY);
        // The main tag has a 4-byte TID, an 8-byte zeroed User bank, and its own access and kill
        // passwords.
        tag = new Reader.Tag(EPC, new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x05}, new byte[8], ACCESS, KILL);
        Reader.FIELD.add(tag);
        // The second tag has all-zero passwords and a zeroed User bank.
        Reader.FIELD.add(new Reader.Tag(OTHER_EPC, new byte[4], new byte[8], new byte[4], new byte[4]));
        // The PC word 0x30 0x00 puts 0x3000 >> 11 = 6 words in its length field, which matches the
        // 12-byte EPC.
        uii = UhfI.UII.getNewInstanceByBytes(concat(new byte[]{0x30, 0}, EPC), 0);
        assertTrue(uhf.init());
    }

    @After
    public void uninit() {
        // uninit comes before clearing the field and closing the wire so that it still has a port
        // to talk to.
        uhf.uninit();
        Reader.FIELD.clear();
        wire.close();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static UhfI.ST_TagFilter epcFilter(byte[] epc) {
        UhfI.ST_TagFilter f = new UhfI.ST_TagFilter();
        f.bank = Bank.UII;
        // Gen2 UII memory begins with a CRC word and a PC word, so bit 32 is the first EPC bit;
        // flen is in bits, so 8 bytes give 64.
        f.startaddr = 32;
        f.fdata = epc;
        f.flen = epc.length * 8;
        return f;
    }

    @Test
    public void initPowersTheModuleAndOpensItsPortUninitPowersOff() {
        assertTrue(uhf.isInited());
        assertTrue(SLR1200.getInstance().isPowered());

        uhf.uninit();
        assertFalse(uhf.isInited());
        assertFalse(SLR1200.getInstance().isPowered());
        // Once uninit has run, parameter calls such as getQ throw instead of returning a value.
        assertThrows(IllegalStateException.class, uhf::getQ);
    }

    @Test
    public void aFailedInitLeavesNothingPoweredOrHeld() throws IOException {
        uhf.uninit();
        // Closing the wire makes the next init fail.
        wire.close();

        assertFalse(uhf.init());
        assertFalse(SLR1200.getInstance().isPowered());
        ProductManager.DriverSet.SerialDriver farIr = ProductManager.getInstance().getDriverSet().getConfig();
        // After the failed init, the driver returned by getConfig reports no conflict, so the
        // failure left no claim behind.
        assertTrue(farIr.fetchCapabilities().isEmpty());
        farIr.closeDevice();
        uhf.uninit();

        // Reconnecting and then a successful init show that the failed attempt left nothing held.
        wire = SerialWire.connect(TTY);
        assertTrue(uhf.init());
    }

    private Set<String> inventory() throws InterruptedException {
        Set<String> epcs = ConcurrentHashMap.newKeySet();
        // The latch counts down only when an EPC is seen for the first time, so repeated reports
        // of one tag cannot end the wait before both tags are seen.
        CountDownLatch both = new CountDownLatch(2);
        assertTrue(uhf.startInventory(new UhfI.OnNewTagInventoried() {
            @Override
            public void onNewUiiReceived(UhfI.ST_TagInfo info) {
                if (epcs.add(Arrays.toString(info.getUII().getEpc().getBytes())))
                    both.countDown();
            }
        }));
        assertTrue(both.await(10, TimeUnit.SECONDS));
        uhf.stopInventory();
        return epcs;
    }

    @Test
    public void inventoryReportsEveryTagInTheFieldUntilStopped() throws InterruptedException {
        assertEquals(Set.of(Arrays.toString(EPC), Arrays.toString(OTHER_EPC)), inventory());
    }

    @Test
    public void fastModeInventoriesAsynchronously() throws InterruptedException {
        UhfI.ST_ReturnDataFilter data = new UhfI.ST_ReturnDataFilter();
        data.isRssi = true;
        // Fast mode is set with RSSI in the returned data and the PER_10 pause setting.
        uhf.enableFastMode(data, UhfI.ST_PauseTimePer.PER_10);
        assertTrue(uhf.isFastMode());

        assertEquals(2, inventory().size());
        uhf.disableFastMode();
        assertFalse(uhf.isFastMode());
    }

    @Test
    public void writesAndReadsABankOfTheTagSelected() {
        byte[] data = {1, 2, 3, 4};
        assertTrue(uhf.writeTagByUII(Bank.User, 1, data, ACCESS, uii));
        // Writing at word 1 fills bytes 2-5, so reading 3 words from word 0 gives two zero bytes
        // and then the data.
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4}, uhf.readTagByUII(Bank.User, 0, 3, ACCESS, uii));
        assertArrayEquals(new byte[4], uhf.readTag(Bank.User, 1, 2, null, epcFilter(OTHER_EPC)));
        // The filter picks the main tag by its EPC, and word 0 of its TID is E2 80.
        assertArrayEquals(new byte[]{(byte) 0xE2, (byte) 0x80}, uhf.readTag(Bank.TID, 0, 1, null, epcFilter(EPC)));
    }

    @Test
    public void writesTheEpcAndItsLengthInThePc() {
        byte[] epc = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        assertTrue(uhf.writeTagEpc(epc, ACCESS));
        // Reading 5 words from word 1 gives the PC and then the 8-byte EPC; 0x20 0x00 is 0x2000 >>
        // 11 = 4 words, the new length.
        assertArrayEquals(concat(new byte[]{0x20, 0}, epc), uhf.readTag(Bank.UII, 1, 5, ACCESS, epcFilter(epc)));
    }

    @Test
    public void aLockedBankIsWrittenOnlyWithTheAccessPassword() {
        assertTrue(uhf.lockTagByUII(UhfI.ST_LockObject.LOCK_OBJECT_BANK3, UhfI.ST_LockType.BANK3_LOCK, ACCESS, uii));

        // After the lock, a write without the access password fails.
        assertFalse(uhf.writeTagByUII(Bank.User, 0, new byte[2], null, uii));
        assertTrue(uhf.writeTagByUII(Bank.User, 0, new byte[2], ACCESS, uii));
    }

    @Test
    public void killTakesTheTagOutOfTheField() {
        // The access password is not the kill password, so this kill fails.
        assertFalse(uhf.killTagByUII(ACCESS, uii));
        assertTrue(uhf.killTagByUII(KILL, uii));
        assertFalse(Reader.FIELD.contains(tag));
        // Once the tag is killed and gone from the field, reading by its UII returns null.
        assertNull(uhf.readTagByUII(Bank.TID, 0, 1, null, uii));
    }

    @Test
    public void setsAndReadsTheRadioAndGen2Parameters() {
        UhfI.ST_AntPower power = new UhfI.ST_AntPower();
        power.readPower = 2000;
        power.writePower = 1500;
        assertTrue(uhf.setAntennaPower(power));
        assertEquals(1500, uhf.getAntennaPower().writePower);
        assertEquals(Integer.valueOf(3000), uhf.getMaxPower());

        assertTrue(uhf.setRegion(UhfI.ST_RegionConf.RG_EU));
        assertEquals(UhfI.ST_RegionConf.RG_EU, uhf.getRegion());
        UhfI.ST_HoptableData hops = new UhfI.ST_HoptableData();
        hops.htb = new int[]{865700, 866300};
        // lenhtb states how many entries of htb are used, here both of them.
        hops.lenhtb = 2;
        assertTrue(uhf.setFrequencyHoptable(hops));
        assertEquals(866300, uhf.getFrequencyHoptable().htb[1]);

        assertTrue(uhf.setSession(UhfI.ST_Session.S1));
        assertEquals(UhfI.ST_Session.S1, uhf.getSession());
        assertTrue(uhf.setQ(-1));
        assertEquals(Integer.valueOf(-1), uhf.getQ());
        assertTrue(uhf.setAntennaCheck(true));
        assertTrue(uhf.getAntennaCheck());
    }

    @Test
    public void theNxpEasBitSetOnATagMakesItAnswerTheAlarm() {
        tag.easAlarmCode = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        UhfI.ST_NXPChangeEASPara change = new UhfI.ST_NXPChangeEASPara();
        change.AccessPwd = ACCESS;
        change.isSet = 1;
        UhfI.ST_NXPEASAlarmPara alarm = new UhfI.ST_NXPEASAlarmPara();
        // Before the EAS bit is set on any tag, the alarm command returns null.
        assertNull(uhf.setCustomCmdEASAlarm(alarm, null));

        assertTrue(uhf.setCustomCmdChangeEAS(change, epcFilter(EPC)));
        // After the filtered tag gets the EAS bit, the alarm returns that tag's own code.
        assertArrayEquals(tag.easAlarmCode, uhf.setCustomCmdEASAlarm(alarm, null).EASdata);
    }

    @Test
    public void parsesAUiiByTheLengthInItsPc() {
        // Parsing starts at offset 1, and PC 0x08 0x00 gives 1 EPC word, so the UII is the 2-byte
        // PC plus the 2-byte EPC and the trailing 9 is ignored.
        UhfI.UII parsed = UhfI.UII.getNewInstanceByBytes(new byte[]{9, 0x08, 0, (byte) 0xAB, (byte) 0xCD, 9}, 1);
        assertEquals(4, parsed.getUiiLength());
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, parsed.getEpc().getBytes());
        assertArrayEquals(new byte[]{0x08, 0, (byte) 0xAB, (byte) 0xCD}, parsed.getBytes());
        // This PC announces a 12-byte EPC but only one byte follows, so parsing throws.
        assertThrows(IllegalArgumentException.class, () -> UhfI.UII.getNewInstanceByBytes(new byte[]{0x30, 0, 1}, 0));
    }
}
