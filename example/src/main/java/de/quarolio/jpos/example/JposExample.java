/*
 * A command-line tool that opens one JavaPOS control, runs one named call on it and prints the
 * result. create builds the control for the logical name and registers this object as its
 * listener. main parses the numbers, opens the control, runs call and closes the control even if
 * the call fails. The listeners print each event. For Msr, dataOccurred also hands the event to a
 * one-slot queue that the "swipe" call waits on. Exit codes are 0 on success, 1 on a JposException
 * and 2 on usage errors.
 */
package de.quarolio.jpos.example;

import de.quarolio.jpos.backlight.control.Backlight;
import de.quarolio.jpos.drawer.control.Drawer;
import de.quarolio.jpos.eeprom.control.EEprom;
import de.quarolio.jpos.lamp.control.Lamp;
import de.quarolio.jpos.msr.control.Msr;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import jpos.BaseJposControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * Opens one control by its logical name through JavaPOS, prints every event it fires, runs one
 * call, prints the result and closes the control.
 */
public class JposExample implements StatusUpdateListener, DirectIOListener, ErrorListener, DataListener {
    private static final String USAGE = "usage: JposExample <logicalName> <call> [numbers]\n"
            + "  Backlight get | dimming N | on | off | default [N] | info\n"
            + "  Drawer open | wait | info\n"
            + "  EEprom values | info\n"
            + "  Lamp on [BLINKON BLINKOFF] | off | get | info\n"
            + "  Msr swipe | info";

    /**
     * Holds at most one data event and links dataOccurred to the waiting "swipe" call.
     */
    private final BlockingQueue<DataEvent> dataEvents = new ArrayBlockingQueue<>(1);

    public static void main(String[] args) {
        // Needs at least a logical name and a call; the numbers are optional.
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        JposExample example = new JposExample();
        BaseJposControl control = example.create(args[0]);
        try {
            // Numbers are parsed before open, so a bad one never opens the device; a
            // NumberFormatException is an IllegalArgumentException and leads to the usage text
            // with exit code 2.
            int[] numbers = Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray();
            control.open(args[0]);
            try {
                Object result = example.call(control, args[1], numbers);
                // driverInfo results are lists of lines, each ending in a newline, so they are
                // joined with no separator.
                System.out.println("result: " + (result instanceof List ? String.join("", (List<String>) result) : result));
            } finally {
                // Closes the control even when call throws, before the outer catch reports the
                // error.
                control.close();
            }
        } catch (JposException e) {
            System.out.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | InterruptedException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(2);
        }
        // The Msr simulator window would keep the JVM running.
        System.exit(0);
    }

    /**
     * Each control gets status and DirectIO listeners; only Msr also gets error and data
     * listeners, since only it takes a swipe.
     */
    private BaseJposControl create(String logicalName) {
        switch (logicalName) {
            case "Backlight":
                Backlight backlight = new Backlight();
                backlight.addStatusUpdateListener(this);
                backlight.addDirectIOListener(this);
                return backlight;
            case "Drawer":
                Drawer drawer = new Drawer();
                drawer.addStatusUpdateListener(this);
                drawer.addDirectIOListener(this);
                return drawer;
            case "EEprom":
                EEprom eeprom = new EEprom();
                eeprom.addStatusUpdateListener(this);
                eeprom.addDirectIOListener(this);
                return eeprom;
            case "Lamp":
                Lamp lamp = new Lamp();
                lamp.addStatusUpdateListener(this);
                lamp.addDirectIOListener(this);
                return lamp;
            case "Msr":
                Msr msr = new Msr();
                msr.addStatusUpdateListener(this);
                msr.addDirectIOListener(this);
                msr.addErrorListener(this);
                msr.addDataListener(this);
                return msr;
            default:
                System.err.println("unknown logical name " + logicalName + "\n" + USAGE);
                // Never reached after System.exit, but the compiler needs a return.
                System.exit(2);
                return null;
        }
    }

    /**
     * Dispatches on the control's type and then on the call name; any call name a switch does not
     * match falls through to the exception at the end, which main reports as a usage error.
     */
    private Object call(BaseJposControl control, String call, int[] n) throws JposException, InterruptedException {
        if (control instanceof Backlight) {
            Backlight backlight = (Backlight) control;
            switch (call) {
                case "get":
                    return "on " + backlight.getBacklight() + ", dimming " + backlight.getBacklightDimming();
                case "dimming":
                    // Returns whatever setBacklightDimming returns for the first number.
                    return backlight.setBacklightDimming(n[0]);
                case "on":
                    backlight.setBacklightOn();
                    return "on";
                case "off":
                    backlight.setBacklightOff();
                    return "off";
                case "default":
                    // Without a number, "default" reads the default dimming; with one, it sets it.
                    if (n.length == 0) {
                        return backlight.getDefaultBacklightDimming();
                    }
                    backlight.setDefaultBacklightDimming(n[0]);
                    return "default " + n[0];
                case "info":
                    return backlight.driverInfo();
            }
        } else if (control instanceof Drawer) {
            Drawer drawer = (Drawer) control;
            switch (call) {
                case "open":
                    drawer.openDrawer();
                    return "opened";
                case "wait":
                    drawer.waitForDrawerClose(0, 0, 0, 0);
                    return "closed";
                case "info":
                    return drawer.driverInfo();
            }
        } else if (control instanceof EEprom) {
            EEprom eeprom = (EEprom) control;
            switch (call) {
                case "values":
                    return "\n dev " + eeprom.getDev() + "\n hostid " + eeprom.getHostId() + "\n shop " + eeprom.getShop()
                            + "\n sub " + eeprom.getSub() + "\n sernoxtac " + eeprom.getSernoXtac()
                            + "\n sernodock " + eeprom.getSernoDock() + "\n sernodockxt " + eeprom.getSernoDockXt()
                            + "\n sernocarrier " + eeprom.getSernoCarr();
                case "info":
                    return eeprom.driverInfo();
            }
        } else if (control instanceof Lamp) {
            Lamp lamp = (Lamp) control;
            switch (call) {
                case "on":
                    // Lamp 0; missing blink times default to 0, so "on 500 250" calls switchOn(0,
                    // 500, 250, 0, 0).
                    lamp.switchOn(0, n.length > 0 ? n[0] : 0, n.length > 1 ? n[1] : 0, 0, 0);
                    return "on " + lamp.getLamp(0);
                case "off":
                    lamp.switchOff(0);
                    // Reports the lamp's state read back after switching off.
                    return "on " + lamp.getLamp(0);
                case "get":
                    return "on " + lamp.getLamp(0);
                case "info":
                    return lamp.driverInfo();
            }
        } else if (control instanceof Msr) {
            Msr msr = (Msr) control;
            switch (call) {
                case "swipe":
                    System.out.println("swipe a card in the MSR Simulator window and press Send");
                    // Blocks until dataOccurred queues an event, so the tracks are read only after
                    // a swipe has arrived.
                    dataEvents.take();
                    return "\n track1 " + msr.getTrack1Data() + "\n track2 " + msr.getTrack2Data() + "\n track3 " + msr.getTrack3Data();
                case "info":
                    return msr.driverInfo();
            }
        }
        throw new IllegalArgumentException("unknown call " + call);
    }

    @Override
    public void statusUpdateOccurred(StatusUpdateEvent e) {
        System.out.println("status event " + e.getSource() + " " + e.getStatus());
    }

    @Override
    public void directIOOccurred(DirectIOEvent e) {
        System.out.println("directIO event " + e.getSource() + " " + e.getEventNumber() + " " + e.getData() + " " + e.getObject());
    }

    @Override
    public void errorOccurred(ErrorEvent e) {
        System.out.println("error event " + e.getErrorCode() + " extended " + e.getErrorCodeExtended());
    }

    @Override
    public void dataOccurred(DataEvent e) {
        // Prints the status in hex; for example, (21 << 8) + 31 prints as 0x151f.
        System.out.println("data event status 0x" + Integer.toHexString(e.getStatus()));
        // offer does not block the event thread; while the slot is full, further events are
        // dropped.
        dataEvents.offer(e);
    }
}
