/*
 * Tests the EEprom control, whose getters ask the daemon stub for the values stored in the stub's
 * properties file. Reading that same file in the test gives the expected values. The control is
 * opened before and closed after each test. One test waits for the channel loss through its own
 * listener and then expects getters to fail.
 */
package de.quarolio.jpos.eeprom.control;

import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_COMMAND_PORT;
import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_EVENT_PORT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.common_etl.service.XtacEvent;
import de.quarolio.jpos.common_etl.service.XtacListener;
import de.quarolio.jpos.common_etl.service.impl.XtacChannel;
import de.quarolio.jpos.common_etl.service.impl.XtacNotAvailableException;
import de.quarolio.jpos.eeprom.service.EEpromConst;
import de.quarolio.jpos.stubs.XtacDaemonStub;

import java.io.FileReader;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import jpos.JposException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EEpromTest {
    private static final String VALUES = "../stubs/xtac-values.properties";
    private static XtacDaemonStub daemon;
    private final EEprom eeprom = new EEprom();

    @BeforeClass
    public static void startDaemon() throws Exception {
        daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.stop();
    }

    @Before
    public void open() throws JposException {
        eeprom.open("EEprom");
    }

    @After
    public void close() {
        try {
            eeprom.close();
        } catch (JposException alreadyClosed) {
        }
    }

    /**
     * After close, getters fail with the check-property error.
     */
    @Test
    public void opensAndCloses() throws JposException {
        assertTrue(eeprom.getDeviceEnabled());
        eeprom.close();
        JposException e = assertThrows(JposException.class, eeprom::getDev);
        assertEquals(EEpromConst.JPOS_EPROM_CHECK_PROPERTY_ERROR, e.getErrorCode());
    }

    @Test
    public void gettersReturnTheTerminalsStoredValues() throws Exception {
        // The stub serves this file, so both sides agree on the values.
        Properties stored = new Properties();
        try (FileReader reader = new FileReader(VALUES)) {
            stored.load(reader);
        }
        assertEquals(stored.getProperty("dev"), eeprom.getDev());
        assertEquals(stored.getProperty("hostid"), eeprom.getHostId());
        assertEquals(stored.getProperty("shop"), eeprom.getShop());
        assertEquals(stored.getProperty("sub"), eeprom.getSub());
        assertEquals(stored.getProperty("sernoxtac"), eeprom.getSernoXtac());
        assertEquals(stored.getProperty("sernodock"), eeprom.getSernoDock());
        assertEquals(stored.getProperty("sernodockxt"), eeprom.getSernoDockXt());
        // The getters' names differ from their keys: getHostId reads "hostid", and getSernoCarr
        // reads "sernocarrier".
        assertEquals(stored.getProperty("sernocarrier"), eeprom.getSernoCarr());
    }

    @Test
    public void gettersFailOnceTheChannelIsLost() throws Exception {
        // The latch makes the getter below run only after the channel has reported the loss;
        // without it the call could still succeed.
        CountDownLatch lost = new CountDownLatch(1);
        XtacChannel.getInstance().addListener(new XtacListener() {
            @Override
            public void fire(XtacEvent event, String... params) {
            }

            @Override
            public void onError(XtacNotAvailableException ex) {
                lost.countDown();
            }
        });
        daemon.stop();
        assertTrue(lost.await(3, SECONDS));
        // Once the channel is lost, getters fail with the socket-not-open code.
        JposException e = assertThrows(JposException.class, eeprom::getShop);
        assertEquals(EEpromConst.JPOS_EPROM_SOCKET_NOT_OPEN, e.getErrorCode());
        // Restarted so later tests find a daemon.
        daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
    }

    @Test
    public void driverInfoListsTheEntry() throws JposException {
        // driverInfo lists the entry's properties, including the service class, as "key :
        // value\n".
        assertTrue(eeprom.driverInfo().contains("serviceClass : de.quarolio.jpos.eeprom.service.impl.EEpromServiceImpl\n"));
    }
}
