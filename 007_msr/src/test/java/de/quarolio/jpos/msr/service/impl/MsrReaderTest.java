/*
 * Tests the Msr service in reader mode without a reader attached. Each test builds its service
 * from the registry's "Msr" entry with the simulator switched off, and open is expected to fail.
 * Swipe messages in the reader's raw layout are then pushed into the service's callback. The tests
 * check how that callback splits tracks, strips sentinels, and maps malformed input to extended
 * error codes. Events reach the queues through an Msr control whose callbacks were handed to the
 * service.
 */
package de.quarolio.jpos.msr.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import de.quarolio.jpos.msr.control.Msr;
import de.quarolio.jpos.msr.loader.JposMsrServiceFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;

import org.junit.Before;
import org.junit.Test;

/**
 * Reader mode on a machine without a USB reader: open fails, and the swipes that the reader
 * thread would hand on are given to the service's callback directly.
 */
public class MsrReaderTest {
    private final BlockingQueue<DataEvent> dataEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<ErrorEvent> errorEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<DirectIOEvent> directIOEvents = new LinkedBlockingQueue<>();
    private MsrServiceImpl service;

    @Before
    public void openWithoutReader() throws JposException {
        // Takes the registry entry through its copy(), then sets mode_simulator to false so the
        // factory builds a service in reader mode.
        JposEntry entry = ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Msr")).copy();
        entry.modifyPropertyValue("mode_simulator", Boolean.FALSE);
        // This Msr is never opened itself; it only supplies listeners and the callbacks object
        // passed to the service.
        Msr msr = new Msr();
        msr.addDataListener(dataEvents::add);
        msr.addErrorListener(errorEvents::add);
        msr.addDirectIOListener(directIOEvents::add);
        // The service is created through the factory directly, so the test holds the
        // MsrServiceImpl instance and can reach its inner Callback.
        service = (MsrServiceImpl) new JposMsrServiceFactory().createInstance("Msr", entry);
        // msr.new MsrCallbacks() binds the callbacks to this msr, so the service's events land in
        // the queues above.
        assertThrows(JposException.class, () -> service.open("Msr", msr.new MsrCallbacks()));
    }

    @Test
    public void openFailsWithAnErrorEvent() {
        assertFalse(errorEvents.isEmpty());
    }

    @Test
    public void swipesAreParsedFromTheReadersLayout() throws JposException {
        // Clears the error from the failed open so that later polls see only swipe errors.
        errorEvents.clear();
        service.setEnabled(true);
        // An inner instance bound to this service, standing in for the reader thread that never
        // started.
        MsrServiceImpl.Callback reader = service.new Callback();

        reader.stateChanged(swipe(0, "%B4111^DOE/JOHN^2512?", ";4111=2512?", "+9912?"));
        // The status packs the raw lengths from the header, sentinels included: track 3 "+9912?"
        // is 6, track 2 is 11, and track 1 is 21.
        assertEquals((6 << 16) + (11 << 8) + 21, dataEvents.poll().getStatus());
        // The stored track data has the start and end sentinels removed.
        assertEquals("B4111^DOE/JOHN^2512", service.getTrack1Data());
        assertEquals("4111=2512", service.getTrack2Data());
        assertEquals("9912", service.getTrack3Data());

        // A swipe with all three tracks empty gives 111.
        reader.stateChanged(swipe(0, "", "", ""));
        assertEquals(111, errorEvents.poll().getErrorCodeExtended());
        // Track 2 without its ';' start sentinel gives 202.
        reader.stateChanged(swipe(0, "", "4111=2512?", ""));
        assertEquals(202, errorEvents.poll().getErrorCodeExtended());
        // Track 1 without its '?' end sentinel gives 204.
        reader.stateChanged(swipe(0, "%B4111", "", ""));
        assertEquals(204, errorEvents.poll().getErrorCodeExtended());
        directIOEvents.clear();
        // Bit 0 set in track 1's status byte gives a decode error 207, with a "trackread" DirectIO
        // event.
        reader.stateChanged(swipe(1, "%B4111?", "", ""));
        assertEquals(207, errorEvents.poll().getErrorCodeExtended());
        assertEquals("trackread", directIOEvents.poll().getSource());
        assertEquals(null, dataEvents.poll());
    }

    /**
     * Status byte of track 1 (bit 0: decode error), of tracks 2 and 3, the three lengths, the
     * encode type, then each track in a 110-character slot.
     */
    private static String swipe(int track1Status, String track1, String track2, String track3) {
        StringBuilder message = new StringBuilder();
        // Each header value is written as one char; the status bytes of tracks 2 and 3 are always
        // 0 here.
        message.append((char) track1Status).append((char) 0).append((char) 0);
        message.append((char) track1.length()).append((char) track2.length()).append((char) track3.length()).append((char) 1);
        for (String track : new String[] {track1, track2, track3}) {
            // Each track is padded with spaces to 110 characters; for example, a 21-character
            // track gets 89 spaces, while its header length still says 21.
            message.append(String.format("%-110s", track));
        }
        return message.toString();
    }
}
