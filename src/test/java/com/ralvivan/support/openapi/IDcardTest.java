/*
 * Drives the IDcard API on the ST908V20 (pt.label "ST-T007") with an IdCardModule connected to the
 * line the ID card driver's port resolves to, so each read goes over that line to a module whose
 * card the test lays or takes away. init claims and powers the reader through the laser-meter
 * driver and cgp_on, and uninit gives it back. readCard returns an IDCardResult whose error tells
 * whether a card was found and selected. Teardown always calls uninit and closes the module, so
 * each test claims afresh.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.stubs.idcard.IdCardModule;
import com.ralvivan.stubs.idcard.IdCardModule.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The ID card reader on the ST908V20 (its line is /dev/ttyHSL1, its power cgp_on), with the card
 * reader's stand-in on that line, inside stubs/terminal-env.
 */
@RunWith(RobolectricTestRunner.class)
public class IDcardTest {

    /**
     * 1024 zero bytes used as every card's photo; the decoded head image comes out 102 by 126
     * pixels.
     */
    private static final byte[] PHOTO = new byte[1024];

    private DriverSet drivers;
    private IdCardModule module;
    private IDcard reader;

    @Before
    public void putTheReaderOnTheSt908V20() throws IOException {
        SystemProperties.set("pt.label", "ST-T007");
        drivers = ProductManager.getInstance().getDriverSet();
        reader = IDcard.getInstance();
        // The module is connected to whatever path the product's driver reports rather than a
        // fixed tty, so it always sits on the line the reader uses.
        module = IdCardModule.connect(drivers.getLaserMeterDriver().getPort().getPath());
    }

    @After
    public void closeAll() {
        // The first test has already called uninit, so a repeated uninit must not throw.
        reader.uninit();
        module.close();
    }

    /**
     * The gender code "1" and the ethnic code "01" come back from readCard as the text 男 and 汉.
     */
    private static Card residentCard() {
        return Card.resident("张三", "1", "01", "19900102", "北京市东城区景山前街4号", "110101199001020011",
                "北京市公安局东城分局", "20200101", "20400101", PHOTO);
    }

    @Test
    public void openClaimsAndPowersTheReaderAndCloseGivesItBack() throws IOException {
        assertTrue(reader.init());
        assertTrue(drivers.getLaserMeterDriver().isPowered());
        assertEquals("1", new String(Files.readAllBytes(new File("/sys/cgp_ctrl/cgp_on").toPath())));

        reader.uninit();
        assertFalse(drivers.getLaserMeterDriver().isPowered());
        assertEquals("0", new String(Files.readAllBytes(new File("/sys/cgp_ctrl/cgp_on").toPath())));
        // After uninit, readCard returns null rather than a result with an error.
        assertNull(reader.readCard());
    }

    @Test
    public void withoutACardFindFailsAndALaidCardIsFoundAndSelected() {
        assertTrue(reader.init());

        IDcard.IDCardResult result = reader.readCard();
        // With no card laid, the find step fails and no card info is given; a card laid while the
        // reader is still open is found on the next read.
        assertEquals(IDcard.Error.err_find_card_error, result.getError());
        assertNull(result.getCardInfo());

        module.setCard(residentCard());
        assertEquals(IDcard.Error.success, reader.readCard().getError());
    }

    @Test
    public void aResidentCardReadsAsItsTextFieldsAndPhoto() {
        module.setCard(residentCard());
        assertTrue(reader.init());

        IDcard.IDCardResult result = reader.readCard();
        assertEquals(IDcard.Error.success, result.getError());
        IDcard.IdentityCard card = result.getCardInfo();
        assertEquals("张三", card.name);
        assertEquals("男", card.gender);
        assertEquals("汉", card.ehtnic);
        assertEquals("19900102", card.birthday);
        assertEquals("北京市东城区景山前街4号", card.address);
        assertEquals("110101199001020011", card.number);
        assertEquals("北京市公安局东城分局", card.signedBy);
        assertEquals("20200101", card.startDate);
        assertEquals("20400101", card.endDate);
        // The head image is decoded from the card's photo bytes into a bitmap of 102 by 126.
        assertEquals(102, card.headIcon.getWidth());
        assertEquals(126, card.headIcon.getHeight());
    }

    @Test
    public void aForeignResidentCardNamesItsNationality() {
        module.setCard(Card.foreignResident("SMITH, JOHN", "1", "USA110090010112", "USA", "约翰", "20200101",
                "20300101", "19800101", "01", "1100", PHOTO));
        assertTrue(reader.init());

        IDcard.IDCardResult result = reader.readCard();
        assertEquals(IDcard.Error.success, result.getError());
        IDcard.IdentityCard card = result.getCardInfo();
        // For the foreign card, the Latin name goes to enname and the Chinese one to name. The
        // nationality "USA" comes back as "USA/美国" in the ehtnic field, and type reads "I".
        assertEquals("SMITH, JOHN", card.enname);
        assertEquals("约翰", card.name);
        assertEquals("男", card.gender);
        assertEquals("USA/美国", card.ehtnic);
        assertEquals("USA110090010112", card.number);
        assertEquals("19800101", card.birthday);
        assertEquals("20300101", card.endDate);
        assertEquals("I", card.type);
    }

    @Test
    public void openIsRefusedWhileAConflictingFunctionHoldsItsPowerAndACardTakenAwayIsNotRead() {
        // The RFID driver's fetchCapabilities finds nothing in its way and holds power that the ID
        // card needs, so init is refused and the reader stays unpowered until closeDevice in the
        // finally block.
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        assertTrue(uhf.fetchCapabilities().isEmpty());
        try {
            assertFalse(reader.init());
            assertFalse(drivers.getLaserMeterDriver().isPowered());
        } finally {
            uhf.closeDevice();
        }

        module.setCard(residentCard());
        assertTrue(reader.init());
        // A second init while the reader is open returns false, and reads keep working.
        assertFalse(reader.init());
        assertEquals(IDcard.Error.success, reader.readCard().getError());
        // Once the card is taken away, the next read fails at the find step.
        module.setCard(null);
        assertEquals(IDcard.Error.err_find_card_error, reader.readCard().getError());
    }
}
