/*
 * Tests the Lamp control against the daemon stub, which keeps each lamp's state and reports
 * changes as events. Before each test the control is opened and lamp 0 switched off, and only then
 * are the recorders added. nextStatusEvent therefore skips the switch-off event, which may arrive
 * late. Only lamp 0 exists, so other numbers fail. Opening with callbacks that do not belong to a
 * Lamp control is rejected.
 */
package de.quarolio.jpos.lamp.control;

import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_COMMAND_PORT;
import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_EVENT_PORT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.lamp.loader.JposLampServiceFactory;
import de.quarolio.jpos.lamp.service.LampConst;
import de.quarolio.jpos.lamp.service.impl.LampServiceImpl;
import de.quarolio.jpos.stubs.XtacDaemonStub;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LampTest {
    private static XtacDaemonStub daemon;
    private final Lamp lamp = new Lamp();
    private final BlockingQueue<StatusUpdateEvent> statusEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<DirectIOEvent> directIOEvents = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startDaemon() throws Exception {
        daemon = new XtacDaemonStub("../stubs/xtac-values.properties", DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.stop();
    }

    @Before
    public void open() throws JposException {
        // Switched off before the recorders are added, so each test starts with lamp 0 off.
        lamp.open("Lamp");
        lamp.switchOff(0);
        lamp.addStatusUpdateListener(statusEvents::add);
        lamp.addDirectIOListener(directIOEvents::add);
    }

    @After
    public void close() {
        try {
            lamp.close();
        } catch (JposException alreadyClosed) {
        }
    }

    @Test
    public void opensAndCloses() throws JposException {
        assertTrue(lamp.getDeviceEnabled());
        lamp.close();
        // Once closed, switching fails with the check-property error.
        JposException e = assertThrows(JposException.class, () -> lamp.switchOff(0));
        assertEquals(LampConst.JPOS_LAMP_CHECK_PROPERTY_ERROR, e.getErrorCode());
    }

    @Test
    public void switchesSteadyOrBlinkingAndOff() throws Exception {
        // All zeros switch lamp 0 on steadily; getLamp and a status event of 1 confirm it.
        lamp.switchOn(0, 0, 0, 0, 0);
        assertTrue(lamp.getLamp(0));
        assertEquals("lamp", nextStatusEvent(1).getSource());
        lamp.switchOff(0);
        assertFalse(lamp.getLamp(0));
        // blinking sends both cycles: "lamp 0 on 5" alone would get error2
        lamp.switchOn(0, 5, 7, 0, 0);
        // The stub reports the blinking lamp as on.
        assertEquals("on", daemon.answer("lamp 0"));
    }

    @Test
    public void openRejectsCallbacksOfAnotherControl() throws JposException {
        // A service built directly from the registry entry, so open can be given callbacks that
        // are not a Lamp control's own.
        LampServiceImpl service = (LampServiceImpl) new JposLampServiceFactory().createInstance("Lamp",
                JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Lamp"));
        // A proxy whose methods all return null stands in for callbacks of another control.
        EventCallbacks other = (EventCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventCallbacks.class}, (proxy, method, args) -> null);
        JposException e = assertThrows(JposException.class, () -> service.open("Lamp", other));
        assertEquals(90000, e.getErrorCode());
    }

    @Test
    public void onlyLampZeroExists() throws Exception {
        // Lamp 1 fails with the number-not-exist code and also fires an "error" DirectIO event.
        JposException e = assertThrows(JposException.class, () -> lamp.switchOn(1, 0, 0, 0, 0));
        assertEquals(LampConst.JPOS_LAMP_NUMBER_NOT_EXIST, e.getErrorCode());
        assertEquals("error", directIOEvents.poll(3, SECONDS).getSource());
        assertThrows(JposException.class, () -> lamp.switchOff(1));
        assertThrows(JposException.class, () -> lamp.getLamp(1));
        // Lamp 0 stays off after the failed calls.
        assertEquals("off", daemon.answer("lamp 0"));
    }

    @Test
    public void daemonEventsReachStatusListeners() throws Exception {
        assertTrue(lamp.isConnected());
        assertTrue(lamp.driverInfo().contains("logicalName : Lamp\n"));
        // An event raised by the daemon alone, with no command, reaches the status listeners.
        daemon.event("lamp on");
        assertEquals("lamp", nextStatusEvent(1).getSource());
    }

    /**
     * Skips the daemon's event for the switchOff in open(), which may come after the listener.
     */
    private StatusUpdateEvent nextStatusEvent(int status) throws InterruptedException {
        // Each poll waits up to 3 s. Events with another status are dropped until one matches.
        StatusUpdateEvent e;
        do {
            e = statusEvents.poll(3, SECONDS);
        } while (e.getStatus() != status);
        return e;
    }
}
