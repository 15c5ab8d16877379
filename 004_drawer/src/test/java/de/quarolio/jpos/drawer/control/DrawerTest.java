/*
 * Tests the Drawer control against the daemon stub. Before each open, the stub gets a "drawer
 * close" event so every test starts with the drawer closed. That close may still reach the
 * recorder after open, and the event test skips it. The status and DirectIO queues let the tests
 * wait up to three seconds for events fired on the channel's thread.
 */
package de.quarolio.jpos.drawer.control;

import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_COMMAND_PORT;
import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_EVENT_PORT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.drawer.service.DrawerConst;
import de.quarolio.jpos.stubs.XtacDaemonStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrawerTest {
    private static final String VALUES = "../stubs/xtac-values.properties";
    private static XtacDaemonStub daemon;
    private final Drawer drawer = new Drawer();
    /**
     * Blocking queues because the events arrive on another thread and poll can wait for them.
     */
    private final BlockingQueue<StatusUpdateEvent> statusEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<DirectIOEvent> directIOEvents = new LinkedBlockingQueue<>();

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
        // Sent before open so the stub's drawer state is closed whatever an earlier test left
        // behind.
        daemon.event("drawer close");
        drawer.addStatusUpdateListener(statusEvents::add);
        drawer.addDirectIOListener(directIOEvents::add);
        drawer.open("Drawer");
    }

    @After
    public void close() {
        try {
            drawer.close();
        } catch (JposException alreadyClosed) {
        }
    }

    @Test
    public void opensAndCloses() throws JposException {
        assertTrue(drawer.getDeviceEnabled());
        drawer.close();
        // After close, commands and isConnected alike fail with the check-property error.
        JposException e = assertThrows(JposException.class, drawer::openDrawer);
        assertEquals(DrawerConst.JPOS_DRAWER_CHECK_PROPERTY_ERROR, e.getErrorCode());
        e = assertThrows(JposException.class, drawer::isConnected);
        assertEquals(DrawerConst.JPOS_DRAWER_CHECK_PROPERTY_ERROR, e.getErrorCode());
    }

    @Test
    public void openDrawerOpensIt() throws JposException {
        drawer.openDrawer();
        // Reading the stub's own state confirms that the command reached the daemon.
        assertEquals("open", daemon.answer("drawer"));
    }

    @Test
    public void waitForDrawerCloseBlocksUntilTheDaemonReportsIt() throws Exception {
        // With the drawer closed, the wait returns at once.
        drawer.waitForDrawerClose(0, 0, 0, 0);
        drawer.openDrawer();
        // After opening, the wait must block: the thread is still alive after 1.5 s, and it ends
        // within 3 s of the close event.
        Thread waiting = new Thread(() -> {
            try {
                drawer.waitForDrawerClose(0, 0, 0, 0);
            } catch (JposException e) {
                throw new IllegalStateException(e);
            }
        });
        waiting.start();
        waiting.join(1500);
        assertTrue(waiting.isAlive());
        daemon.event("drawer close");
        waiting.join(3000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void daemonEventsReachStatusListeners() throws Exception {
        // A status of 1 marks the open event, and 0 the close event.
        daemon.event("drawer open");
        StatusUpdateEvent e;
        // skips the close that open() sent before this drawer was listening
        do {
            e = statusEvents.poll(3, SECONDS);
        } while (e.getStatus() == 0);
        assertEquals("drawer_observer", e.getSource());
        daemon.event("drawer close");
        assertEquals(0, statusEvents.poll(3, SECONDS).getStatus());
    }

    @Test
    public void lostChannelClosesTheServiceWithAnErrorEvent() throws Exception {
        assertTrue(drawer.isConnected());
        assertTrue(drawer.driverInfo().contains("logicalName : Drawer\n"));
        // Losing the daemon makes the service report an "error" DirectIO event and disable itself;
        // the finally restarts the stub for later tests.
        daemon.stop();
        try {
            DirectIOEvent e = directIOEvents.poll(3, SECONDS);
            assertEquals("error", e.getSource());
            assertFalse(drawer.getDeviceEnabled());
        } finally {
            daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
        }
    }
}
