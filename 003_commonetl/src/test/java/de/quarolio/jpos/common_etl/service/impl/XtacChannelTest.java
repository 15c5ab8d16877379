/*
 * Tests XtacChannel, the shared connection to the daemon that carries commands and pushes event
 * lines to registered listeners. getInstance returns the same channel until that channel is lost.
 * After a loss, every listener gets onError, and the next getInstance connects anew. Tests that
 * stop the daemon, including the silent daemon built in place of the stub, start a fresh stub
 * afterwards so later tests find one on the default ports.
 */
package de.quarolio.jpos.common_etl.service.impl;

import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_COMMAND_PORT;
import static de.quarolio.jpos.stubs.XtacDaemonStub.DEFAULT_EVENT_PORT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.quarolio.jpos.common_etl.service.CommonConst;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.XtacEvent;
import de.quarolio.jpos.common_etl.service.XtacListener;
import de.quarolio.jpos.stubs.XtacDaemonStub;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XtacChannelTest {
    private static final String VALUES = "../stubs/xtac-values.properties";
    private static XtacDaemonStub daemon;

    /**
     * Holds events and loss exceptions in the order the listener saw them, so each poll takes the
     * next one.
     */
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    private final XtacListener recorder = new XtacListener() {
        @Override
        public void fire(XtacEvent event, String... params) {
            // Ping events are dropped because the daemon sends them on its own schedule and they
            // would break the expected order.
            if (event != XtacEvent.Ping) {
                seen.add(event);
            }
        }

        @Override
        public void onError(XtacNotAvailableException ex) {
            seen.add(ex);
        }
    };

    @BeforeClass
    public static void startDaemon() throws Exception {
        daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.stop();
    }

    @Test
    public void commandsAndEventsShareOneChannel() throws Exception {
        XtacChannel channel = XtacChannel.getInstance();
        assertSame(channel, XtacChannel.getInstance());
        // The recorder is removed at the end because the channel outlives this test.
        channel.addListener(recorder);

        assertEquals("ok", channel.sendCommand(XtacCommand.OPEN_DRAWER));
        assertEquals("open", channel.sendCommand(XtacCommand.GET_DRAWER_STATE));
        // An unparsable line reaches no listener. The first event seen is the drawer opening
        // caused by OPEN_DRAWER, then the lamp event.
        daemon.event("not an event");
        daemon.event("lamp on");

        assertEquals(XtacEvent.DrawerHasBeenOpened, seen.poll(3, SECONDS));
        assertEquals(XtacEvent.LampSwitchOn, seen.poll(3, SECONDS));
        channel.removeListener(recorder);
    }

    @Test
    public void concurrentCommandsEachGetTheirOwnReply() throws Exception {
        XtacChannel channel = XtacChannel.getInstance();
        // Two threads send 300 commands each over one channel; every reply must match its own
        // command, "0042" for SHOP and "07" for SUB.
        FutureTask<Void> other = new FutureTask<>(() -> {
            for (int i = 0; i < 300; i++) {
                assertEquals("0042", channel.sendCommand(XtacCommand.SHOP));
            }
            return null;
        });
        new Thread(other).start();
        for (int i = 0; i < 300; i++) {
            assertEquals("07", channel.sendCommand(XtacCommand.SUB));
        }
        // get rethrows an assertion failure from the other thread, wrapped, so the test fails too.
        other.get();
    }

    @Test
    public void errorRepliesFailTheCommand() throws Exception {
        XtacChannel channel = XtacChannel.getInstance();
        // The stub rejects a non-numeric level and an unknown command with different error texts.
        JposException e = assertThrows(JposException.class, () -> channel.sendCommand(XtacCommand.BL_VALUE, "bright"));
        assertEquals(CommonConst.JPOS_SOCKET_ERROR, e.getErrorCode());
        assertEquals("Invalid parameters", e.getMessage());
        e = assertThrows(JposException.class, () -> channel.sendCommand(XtacCommand.LED_NFC_ON));
        assertEquals("No or invalid command", e.getMessage());
    }

    @Test
    public void lostDaemonReachesListenersAndTheNextChannelConnectsAnew() throws Exception {
        XtacChannel channel = XtacChannel.getInstance();
        // as a service's listener does when its onError closes the service
        channel.addListener(new XtacListener() {
            @Override
            public void fire(XtacEvent event, String... params) {
            }

            @Override
            public void onError(XtacNotAvailableException ex) throws JposException {
                // Removing itself while the loss is being reported must not keep the recorder
                // added after it from getting the exception.
                channel.removeListener(this);
            }
        });
        channel.addListener(recorder);
        // Stopping the daemon is how the channel gets lost.
        daemon.stop();
        assertTrue(seen.poll(3, SECONDS) instanceof XtacNotAvailableException);

        daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
        // The lost channel is not reused; the new instance connects to the restarted stub and
        // reads its stored state.
        XtacChannel next = XtacChannel.getInstance();
        assertNotSame(channel, next);
        assertEquals("close", next.sendCommand(XtacCommand.GET_DRAWER_STATE));
    }

    @Test
    public void silenceForPingTimeoutLosesTheChannel() throws Exception {
        XtacChannel.getInstance().addListener(recorder);
        // The shared channel is lost first, so the next getInstance has to connect to the sockets
        // opened below.
        daemon.stop();
        assertTrue(seen.poll(3, SECONDS) instanceof XtacNotAvailableException);

        // A daemon that answers the version check and then never sends an event line.
        try (ServerSocket commands = new ServerSocket(DEFAULT_COMMAND_PORT); ServerSocket events = new ServerSocket(DEFAULT_EVENT_PORT)) {
            new Thread(() -> {
                try (Socket client = commands.accept()) {
                    // Reads the version request, answers "1.0", then blocks on read to keep the
                    // connection open without sending anything.
                    client.getInputStream().read(new byte[100]);
                    client.getOutputStream().write("1.0".getBytes());
                    client.getInputStream().read();
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            // Timed from just before the connection, so the elapsed time covers the whole wait for
            // the ping timeout.
            long start = System.currentTimeMillis();
            XtacChannel.getInstance().addListener(recorder);
            // Polls for up to 10 s, longer than the ping timeout, so the loss has time to be
            // reported.
            assertTrue(seen.poll(10, SECONDS) instanceof XtacNotAvailableException);
            // ping_timeout of the shipped jpos.xml
            assertTrue(System.currentTimeMillis() - start >= 5000);
        }
        // Started after the try block closes both server sockets, since the stub binds the same
        // ports.
        daemon = new XtacDaemonStub(VALUES, DEFAULT_COMMAND_PORT, DEFAULT_EVENT_PORT);
    }
}
