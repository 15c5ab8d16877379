/*
 * A Swing window that shows the Drawer and Lamp controls through the shared UI elements. State
 * check boxes are registered as status listeners and the error area as a DirectIO listener. All of
 * these listeners are added before the controls open, so events from open are shown too. Driver
 * information is filled in after open, buttons run control calls and show any JposException in the
 * error area, and closing the window closes both controls and ends the JVM.
 */
package de.quarolio.jpos.example;

import de.quarolio.jpos.commonUiElements.CommonUIElements;
import de.quarolio.jpos.commonUiElements.ExtendedJCheckBox;
import de.quarolio.jpos.commonUiElements.ExtendedJTextArea;
import de.quarolio.jpos.drawer.control.Drawer;
import de.quarolio.jpos.lamp.control.Lamp;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

import jpos.JposException;

/**
 * A test window built from CommonUIElements and wired to the Drawer and Lamp controls.
 */
public class UiExample {
    /**
     * Like Runnable but allowed to throw JposException, so method references such as
     * drawer::openDrawer fit.
     */
    interface Action {
        void run() throws JposException;
    }

    public static void main(String[] args) throws JposException {
        CommonUIElements ui = new CommonUIElements();
        Drawer drawer = new Drawer();
        Lamp lamp = new Lamp();

        ExtendedJCheckBox drawerState = ui.createCheckBox("closed", "Drawer state", "drawer_observer");
        ExtendedJCheckBox lampState = ui.createCheckBox("off", "Lamp state", "lamp");
        // createCheckBox makes a box too narrow for its text.
        drawerState.setPreferredSize(new Dimension(150, 25));
        lampState.setPreferredSize(new Dimension(150, 25));
        // The check boxes are added as status listeners of the controls.
        drawer.addStatusUpdateListener(drawerState);
        lamp.addStatusUpdateListener(lampState);

        JFrame frame = new JFrame("JavaPOS UI elements");
        frame.setLayout(new GridBagLayout());
        // The error area is created here and fetched on the next line, before open, so DirectIO
        // events fired during open are shown.
        frame.add(ui.createTextAreaForShowErrorMessage(), ui.prepareGridBagConstraints(0, 3, 1, 4));
        ExtendedJTextArea errors = ui.getTextAreaForShowErrorMessage();
        drawer.addDirectIOListener(errors);
        lamp.addDirectIOListener(errors);

        // Both controls must be open before driverInfo is read below.
        drawer.open("Drawer");
        lamp.open("Lamp");
        frame.add(ui.createTextAreaForDriverInformation(), ui.prepareGridBagConstraints(0, 2, 1, 4));
        // Each driverInfo line ends in a newline, so the lines are joined with no separator.
        ui.getTextAreaForDriverInformation().setText(String.join("", drawer.driverInfo()) + String.join("", lamp.driverInfo()));

        frame.add(ui.createLabel("Drawer"), ui.prepareGridBagConstraints(0, 0, 1, 1));
        frame.add(drawerState, ui.prepareGridBagConstraints(1, 0, 1, 1));
        frame.add(button(ui, "Open", errors, drawer::openDrawer), ui.prepareGridBagConstraints(2, 0, 1, 1));
        frame.add(ui.createLabel("Lamp"), ui.prepareGridBagConstraints(0, 1, 1, 1));
        frame.add(lampState, ui.prepareGridBagConstraints(1, 1, 1, 1));
        // Lamp 0, with zeros for the other switchOn arguments.
        frame.add(button(ui, "On", errors, () -> lamp.switchOn(0, 0, 0, 0, 0)), ui.prepareGridBagConstraints(2, 1, 1, 1));
        frame.add(button(ui, "Off", errors, () -> lamp.switchOff(0)), ui.prepareGridBagConstraints(3, 1, 1, 1));

        // DISPOSE_ON_CLOSE makes windowClosed fire, where both controls are closed before exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    // Both closes share one try, so lamp.close is skipped when drawer.close
                    // throws.
                    drawer.close();
                    lamp.close();
                } catch (JposException ex) {
                    System.err.println("close failed: " + ex.getMessage());
                }
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Builds a button whose action's JposException is written to the error area, with its code and
     * message, instead of escaping onto the event thread.
     */
    private static JButton button(CommonUIElements ui, String title, ExtendedJTextArea errors, Action action) {
        JButton button = ui.createButton(title, null);
        button.addActionListener(e -> {
            try {
                action.run();
            } catch (JposException ex) {
                errors.append("\n" + ex.getErrorCode() + " " + ex.getMessage());
            }
        });
        return button;
    }
}
