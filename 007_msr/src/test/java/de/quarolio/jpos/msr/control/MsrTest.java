/*
 * JUnit tests that drive the Msr control through its simulator window. The window is found once,
 * and the tests click its buttons and check the events and track data that come back. One static
 * control and four event queues are shared by every test. The @Before method re-enables the
 * control and empties the queues, so each test starts from the same state whatever order the tests
 * run in.
 */
package de.quarolio.jpos.msr.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.msr.service.impl.MsrMainDialog;

import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped jpos.xml opens the Msr in simulator mode, so these tests need a display.
 */
public class MsrTest {
    /**
     * Shared by every test; it is opened once in open and closed once in close.
     */
    private static final Msr msr = new Msr();
    /**
     * Unbounded queues fed by the listeners, so tests can poll events in firing order after a
     * click; poll returns null when nothing came.
     */
    private static final BlockingQueue<DataEvent> dataEvents = new LinkedBlockingQueue<>();
    private static final BlockingQueue<ErrorEvent> errorEvents = new LinkedBlockingQueue<>();
    private static final BlockingQueue<DirectIOEvent> directIOEvents = new LinkedBlockingQueue<>();
    private static final BlockingQueue<StatusUpdateEvent> statusEvents = new LinkedBlockingQueue<>();
    /**
     * The simulator dialog opened by msr.open, found in open by its type among all frames.
     */
    private static MsrMainDialog window;

    @BeforeClass
    public static void open() throws JposException {
        // Listeners are added before open so that events fired during open also reach the queues.
        msr.addDataListener(dataEvents::add);
        msr.addErrorListener(errorEvents::add);
        msr.addDirectIOListener(directIOEvents::add);
        msr.addStatusUpdateListener(statusEvents::add);
        msr.open("Msr");
        // get() throws when no MsrMainDialog frame exists, which fails the whole class before any
        // test runs.
        window = (MsrMainDialog) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MsrMainDialog).findFirst().get();
    }

    @AfterClass
    public static void close() throws JposException {
        msr.close();
        // Disposes every frame, including the window that driverInfoAndClose opens through its
        // second control.
        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
    }

    @Before
    public void enable() throws JposException {
        // Tests switch off enabled and autoDisable, so both are restored here, and every queue is
        // cleared so events from earlier tests or from enabling are not seen.
        msr.setEnabled(true);
        msr.setAutoDisable(true);
        dataEvents.clear();
        errorEvents.clear();
        directIOEvents.clear();
        statusEvents.clear();
    }

    @Test
    public void simulatorModeShowsItsWindow() {
        assertTrue(window.isShowing());
        assertEquals("MSR Simulator", window.getTitle());
    }

    @Test
    public void sendDeliversTheTypedTracksAndDisables() throws JposException {
        // Track 1 is 31 characters long, track 2 is 21, and track 3 is empty.
        window.getTextTrack1().setText("B4111111111111111^DOE/JOHN^2512");
        window.getTextTrack2().setText("4111111111111111=2512");
        window.getTextTrack3().setText("");
        window.getButtonOK().doClick();

        // The status packs one length per byte, track 1 in the low byte: (21 << 8) + 31 = 0x151f,
        // and track 3 adds 0.
        assertEquals((21 << 8) + 31, dataEvents.poll().getStatus());
        assertEquals("B4111111111111111^DOE/JOHN^2512", msr.getTrack1Data());
        assertEquals("4111111111111111=2512", msr.getTrack2Data());
        assertEquals("", msr.getTrack3Data());
        assertFalse(msr.getEnabled());
        // Reduces the queue to its last element, the newest status event, which should report the
        // auto-disable.
        StatusUpdateEvent last = statusEvents.stream().reduce((a, b) -> b).get();
        assertEquals("msr_enable", last.getSource());
        assertEquals(0, last.getStatus());
        // Re-enabling after auto-disable must work again.
        msr.setEnabled(true);
        assertTrue(msr.getEnabled());
    }

    @Test
    public void errorButtonsRaiseTheirErrors() {
        // The order of the buttons fixes the expected codes: no start sentinel for tracks 1 to 3
        // gives 201 to 203, no end sentinel gives 204 to 206, and a decode error gives 207 to 209.
        JButton[] buttons = {
            window.getButtonErrorTrack1NoStartSentinel(), window.getButtonErrorTrack2NoStartSentinel(), window.getButtonErrorTrack3NoStartSentinel(),
            window.getButtonErrorTrack1NoEndSentinel(), window.getButtonErrorTrack2NoEndSentinel(), window.getButtonErrorTrack3NoEndSentinel(),
            window.getButtonErrorTrack1Decode(), window.getButtonErrorTrack2Decode(), window.getButtonErrorTrack3Decode()};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].doClick();
            assertEquals(201 + i, errorEvents.poll().getErrorCodeExtended());
            // Only the decode buttons (i from 6) fire an extra "trackread" DirectIO event, and it
            // comes before the "msr" one.
            if (i >= 6) {
                assertEquals("trackread", directIOEvents.poll().getSource());
            }
            assertEquals("msr", directIOEvents.poll().getSource());
        }
        // No error button may produce a data event.
        assertNull(dataEvents.poll());
    }

    @Test
    public void propertiesAndSwipesWhileDisabled() throws JposException {
        msr.setAutoDisable(false);
        assertFalse(msr.getAutoDisable());
        // With autoDisable off, a swipe leaves the control enabled.
        window.getButtonOK().doClick();
        assertTrue(msr.getEnabled());
        msr.setEnabled(false);
        // A swipe while disabled must not deliver data, so only the first click's event is
        // counted.
        window.getButtonOK().doClick();
        assertEquals(1, dataEvents.size());
        msr.setTimeout(250);
        assertEquals(250, msr.getTimeout());
    }

    @Test
    public void driverInfoAndClose() throws JposException {
        Msr other = new Msr();
        other.open("Msr");
        // driverInfo returns lines that each end in a newline, which is why the whole line is
        // matched.
        assertTrue(other.driverInfo().contains("mode_simulator : true\n"));
        other.close();
        // After close, driverInfo keeps a single explanatory first line instead of failing.
        assertEquals("msr driver state : not found or not opened", other.driverInfo().get(0));

        // an application that adds its data listener at each open gets each swipe once
        BlockingQueue<DataEvent> otherData = new LinkedBlockingQueue<>();
        for (int open = 0; open < 2; open++) {
            other.addDataListener(otherData::add);
            // The first pass is closed again and the second stays open, so the listener is added
            // twice across one close.
            other.open("Msr");
            if (open == 0) {
                other.close();
            }
        }
        // The class's own window is also showing, so the last showing MsrMainDialog in the
        // getFrames list is taken as this control's window.
        MsrMainDialog otherWindow = (MsrMainDialog) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MsrMainDialog && f.isShowing()).reduce((a, b) -> b).get();
        otherWindow.getButtonOK().doClick();
        // Exactly one event is expected even though addDataListener ran twice.
        assertEquals(1, otherData.size());
        other.close();
    }
}
