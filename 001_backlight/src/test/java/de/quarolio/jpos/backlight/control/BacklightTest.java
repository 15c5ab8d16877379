/*
 * Tests the Backlight control against an XtacDaemonStub that stands in for the daemon and holds
 * the raw levels under the commands bl and bldefault. The test both sets and reads those levels by
 * calling the stub's answer directly. Before each test, open() writes known levels, registers the
 * status and DirectIO recorders, and only then opens the control, so every event the control fires
 * is recorded. The checks cover how the 0..10 dimming steps map to and from raw levels, the on/off
 * writes, range errors, the fallback when a level cannot be read, and the checks open() makes on
 * the configuration entry.
 */
package de.quarolio.jpos.backlight.control;

import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_COMMAND_PORT;
import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_EVENT_PORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.backlight.loader.JposBacklightServiceFactory;
import de.quarolio.jpos.backlight.service.BacklightConst;
import de.quarolio.jpos.backlight.service.impl.BacklightServiceImpl;
import de.quarolio.jpos.common_etl.service.CommonConst;
import de.quarolio.jpos.stubs.XtacDaemonStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BacklightTest {
    private static XtacDaemonStub daemon;
    /**
     * Static because the anonymous stub reads it, and volatile so a value set on the test thread
     * is seen on whichever thread the stub runs answer.
     */
    private static volatile boolean unreadableLevels;
    private final Backlight backlight = new Backlight();
    /**
     * Copy-on-write lists let events appended from the control's callbacks be read by the test
     * while more may still arrive.
     */
    private final List<StatusUpdateEvent> statusEvents = new CopyOnWriteArrayList<>();
    private final List<DirectIOEvent> directIOEvents = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startDaemon() throws Exception {
        // Only reads of exactly "bl" or "bldefault" get "unknown", and only while the flag is set;
        // writes such as "bl 150" still reach the stub's own answer.
        daemon = new XtacDaemonStub("../stubs/xtac-values.properties", DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT) {
            @Override
            public synchronized String answer(String command) {
                // a daemon that replies to the level reads with text that is not a number
                return unreadableLevels && command.matches("bl|bldefault") ? "unknown" : super.answer(command);
            }
        };
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.stop();
    }

    @Before
    public void open() throws JposException {
        // raw levels of 255 (blmax): 150 is step 6 of 10, 127 step 4
        daemon.answer("bl 150");
        daemon.answer("bldefault 127");
        // Registered before open so that events fired while opening are recorded too.
        backlight.addStatusUpdateListener(statusEvents::add);
        backlight.addDirectIOListener(directIOEvents::add);
        backlight.open("Backlight");
    }

    @After
    public void close() {
        // Some tests close the control themselves, so the second close here may throw and is
        // ignored.
        try {
            backlight.close();
        } catch (JposException alreadyClosed) {
        }
    }

    @Test
    public void opensOnTheDaemonsMaximumAndCloses() throws JposException {
        assertEquals(6, backlight.getBacklightDimming());
        backlight.close();
        // Once closed, even isConnected fails with the check-property error instead of returning
        // false.
        JposException e = assertThrows(JposException.class, backlight::isConnected);
        assertEquals(BacklightConst.JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR, e.getErrorCode());
    }

    @Test
    public void dimmingIsTheRawLevelInSteps() throws JposException {
        assertEquals(6, backlight.getBacklightDimming());
        // The test changes the level behind the control's back; the next read reflects it as step
        // 2.
        daemon.answer("bl 60");
        assertEquals(2, backlight.getBacklightDimming());
        // The first recorded event comes from the earlier read and still carries step 6, not the
        // later step 2.
        assertEquals("brightness_value", statusEvents.get(0).getSource());
        assertEquals(6, statusEvents.get(0).getStatus());
    }

    @Test
    public void setDimmingStoresStepsAsRawLevelAndReportsIt() throws JposException {
        // The set returns the step it stored, and the stub now holds raw 100 for step 4.
        assertEquals(4, backlight.setBacklightDimming(4));
        assertEquals("100", daemon.answer("bl"));
        StatusUpdateEvent last = statusEvents.get(statusEvents.size() - 1);
        assertEquals("brightness_value", last.getSource());
        assertEquals(4, last.getStatus());
    }

    /**
     * No getter runs in this test, so the only events are the ones from the two sets. A listener
     * that removes itself while being notified must not stop the recorder from getting both
     * events.
     */
    @Test
    public void aListenerMayRemoveItselfWhileNotified() throws JposException {
        backlight.addStatusUpdateListener(new StatusUpdateListener() {
            @Override
            public void statusUpdateOccurred(StatusUpdateEvent e) {
                backlight.removeStatusUpdateListener(this);
            }
        });
        backlight.setBacklightDimming(4);
        backlight.setBacklightDimming(5);
        assertEquals(2, statusEvents.size());
    }

    @Test
    public void onRestoresTheDefaultLevelAndOffWritesZero() throws JposException {
        // Switching off writes raw 0 and switching on restores the default step 4, which was read
        // from bldefault 127. On writes it back as raw 100, the same value setBacklightDimming(4)
        // writes.
        backlight.setBacklightOff();
        assertEquals("0", daemon.answer("bl"));
        assertFalse(backlight.getBacklight());
        backlight.setBacklightOn();
        assertEquals("100", daemon.answer("bl"));
        assertTrue(backlight.getBacklight());
    }

    @Test
    public void defaultDimmingIsStoredWithinItsRange() throws JposException {
        assertEquals(4, backlight.getDefaultBacklightDimming());
        // Steps 0 to 10 are accepted; -1 and 11 below are each rejected with their own error code.
        backlight.setDefaultBacklightDimming(5);
        assertEquals(5, backlight.getDefaultBacklightDimming());

        JposException e = assertThrows(JposException.class, () -> backlight.setDefaultBacklightDimming(-1));
        assertEquals(BacklightConst.JPOS_BACKLIGHT_VALUE_TOO_SMALL, e.getErrorCode());
        e = assertThrows(JposException.class, () -> backlight.setDefaultBacklightDimming(11));
        assertEquals(BacklightConst.JPOS_BACKLIGHT_VALUE_TOO_BIG, e.getErrorCode());
        // Each rejected value also fires one DirectIO event, and the second event has the source
        // "error".
        assertEquals(2, directIOEvents.size());
        assertEquals("error", directIOEvents.get(1).getSource());
        // The stub still holds raw 128, the value stored for step 5, so neither rejected value
        // reached the daemon.
        assertEquals("128", daemon.answer("bldefault"));
    }

    @Test
    public void unreadableLevelsFallBackToTheDefaultDimming() throws JposException {
        // The static flag outlives this test, so the finally below must clear it or later tests
        // would read "unknown" too.
        unreadableLevels = true;
        try {
            // Each unreadable level falls back to the constant default. getBacklight then still
            // reports on, and the last status event carries that default.
            assertEquals(BacklightConst.BACKLIGHT_DIMMING_DEFAULT, backlight.getDefaultBacklightDimming());
            assertTrue(backlight.getBacklight());
            assertEquals(BacklightConst.BACKLIGHT_DIMMING_DEFAULT, statusEvents.get(statusEvents.size() - 1).getStatus());
        } finally {
            unreadableLevels = false;
        }
    }

    @Test
    public void reportsConnectionAndDriverInfo() throws JposException {
        assertTrue(backlight.isConnected());
        List<String> info = backlight.driverInfo();
        // driverInfo returns one "key : value\n" string for each entry property, including the
        // configured maximum of 10 steps.
        assertTrue(info.contains("BACKLIGHT_DIMMING_MAX : 10\n"));
        assertTrue(info.contains("logicalName : Backlight\n"));
    }

    @Test
    public void openNeedsEveryRequiredPropertyItsClassNamesAndVersion1014000() throws JposException {
        // This is the registry's own entry, so each change below is undone in a finally to keep it
        // intact for the other tests.
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Backlight");
        Object max = entry.removeProperty("BACKLIGHT_DIMMING_MAX");
        try {
            // A fresh control is opened because the one from open() is already open.
            JposException e = assertThrows(JposException.class, () -> new Backlight().open("Backlight"));
            assertEquals(CommonConst.JPOS_PROPERTY_NOT_FOUND, e.getErrorCode());
        } finally {
            entry.addProperty("BACKLIGHT_DIMMING_MAX", max);
        }
        // A copy is changed so the registry entry keeps its own factory class name. A service
        // opened with another control's factory name fails as if a property were missing.
        JposEntry otherFactory = ((SimpleEntry) entry).copy();
        otherFactory.modifyPropertyValue("serviceInstanceFactoryClass", "de.quarolio.jpos.lamp.loader.JposLampServiceFactory");
        BacklightServiceImpl service = (BacklightServiceImpl) new JposBacklightServiceFactory().createInstance("Backlight", otherFactory);
        // The inner BacklightCallbacks instance is the kind of callbacks the service expects, so
        // only the wrong factory name makes open fail.
        JposException wrongName = assertThrows(JposException.class, () -> service.open("Backlight", backlight.new BacklightCallbacks()));
        assertEquals(CommonConst.JPOS_PROPERTY_NOT_FOUND, wrongName.getErrorCode());

        // Any jposVersion other than 1014000, here 1013000, makes open fail with the
        // illegal-version-combination code.
        entry.modifyPropertyValue("jposVersion", "1013000");
        try {
            JposException e = assertThrows(JposException.class, () -> new Backlight().open("Backlight"));
            assertEquals(CommonConst.JPOS_ILLEGAL_VERSION_COMBINATION, e.getErrorCode());
        } finally {
            entry.modifyPropertyValue("jposVersion", "1014000");
        }
    }
}
