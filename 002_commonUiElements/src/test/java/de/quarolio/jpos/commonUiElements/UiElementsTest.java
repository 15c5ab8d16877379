/*
 * Tests the Swing helpers that build widgets and the Extended* widgets that act as JavaPOS event
 * listeners. Each listening widget is given a source name when it is built and mostly reacts only
 * to events from that source. What it shows depends on its kind and, for text fields, on a type
 * number. The tests feed events straight into the listener methods and check the text, value or
 * selection that results.
 */
package de.quarolio.jpos.commonUiElements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;

import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

public class UiElementsTest {
    private final CommonUIElements ui = new CommonUIElements();

    @Test
    public void commonElementsShareTheDefaultFont() {
        // One font object of size 20 is shared by reference, not copied, by every label and button
        // the helper builds.
        Font font = ui.getDefaultFont();
        assertEquals(20, font.getSize());
        JLabel label = ui.createLabel("Drawer");
        assertEquals("Drawer", label.getText());
        assertSame(font, label.getFont());
        // A null tooltip leaves the button with no tooltip at all.
        JButton button = ui.createButton("Open", null);
        assertNull(button.getToolTipText());
        assertSame(font, button.getFont());
        // The first argument is the field's starting text; the check box starts unselected.
        assertEquals("closed", ui.createTextField("closed", "drawer_observer", 1).getText());
        assertFalse(ui.createCheckBox("Lamp", "lamp state", "lamp").isSelected());

        // The driver-info area is built once; later calls and getInfoPane return the same
        // instance.
        assertSame(ui.createTextAreaForDriverInformation(), ui.createTextAreaForDriverInformation());
        assertSame(ui.getInfoPane(), ui.createTextAreaForDriverInformation());
        // The error area has to be created before getTextAreaForShowErrorMessage has one to
        // return.
        ui.createTextAreaForShowErrorMessage();
        // Error messages are appended, each after "\n\r", so even the first starts with that pair.
        ui.getTextAreaForShowErrorMessage().directIOOccurred(new DirectIOEvent("error", 0, 0, "lost"));
        assertEquals("\n\rlost", ui.getTextAreaForShowErrorMessage().getText());

        // Arguments go in the order x, y, height, width: here the height is 1 and the width 3.
        GridBagConstraints c = ui.prepareGridBagConstraints(0, 2, 1, 3);
        assertEquals(0, c.gridx);
        assertEquals(2, c.gridy);
        assertEquals(1, c.gridheight);
        assertEquals(3, c.gridwidth);
    }

    @Test
    public void checkBoxShowsOnOffOrOpenedClosed() {
        // A "lamp" box shows on or off and selects itself from the status. Events from any other
        // source leave it unchanged.
        ExtendedJCheckBox lamp = new ExtendedJCheckBox("lamp");
        lamp.statusUpdateOccurred(new StatusUpdateEvent("lamp", 1));
        assertTrue(lamp.isSelected());
        assertEquals("on", lamp.getText());
        lamp.statusUpdateOccurred(new StatusUpdateEvent("drawer_observer", 0));
        assertTrue(lamp.isSelected());
        lamp.statusUpdateOccurred(new StatusUpdateEvent("lamp", 0));
        assertEquals("off", lamp.getText());

        // With the drawer_observer source, the same box reads opened or closed instead of on or
        // off.
        ExtendedJCheckBox drawer = new ExtendedJCheckBox("drawer_observer");
        drawer.statusUpdateOccurred(new StatusUpdateEvent("drawer_observer", 1));
        assertEquals("opened", drawer.getText());
        drawer.statusUpdateOccurred(new StatusUpdateEvent("drawer_observer", 0));
        assertEquals("closed", drawer.getText());
        assertFalse(drawer.isSelected());
    }

    @Test
    public void sliderAndProgressBarFollowTheirSource() {
        // The slider takes the status of its own source as its value; the lamp event is ignored.
        ExtendedJSlider slider = new ExtendedJSlider("brightness_value");
        slider.statusUpdateOccurred(new StatusUpdateEvent("brightness_value", 7));
        slider.statusUpdateOccurred(new StatusUpdateEvent("lamp", 1));
        assertEquals(7, slider.getValue());

        // The bar parses the DirectIO object as an integer. With value 45 its string reads
        // "4(45)".
        ExtendedJProgressBar bar = new ExtendedJProgressBar("level", 0, 100);
        bar.directIOOccurred(new DirectIOEvent("level", 0, 0, "45"));
        assertEquals(45, bar.getValue());
        assertEquals("4(45)", bar.getString());
        // A non-numeric object and a foreign source both leave the value at 45.
        bar.directIOOccurred(new DirectIOEvent("level", 0, 0, "high"));
        bar.directIOOccurred(new DirectIOEvent("other", 0, 0, "90"));
        assertEquals(45, bar.getValue());
    }

    @Test
    public void textFieldShowsWhatItsTypeSelects() {
        // Type 1 shows the bare status of its own source; the drawer event that follows is
        // ignored.
        ExtendedJTextField status = new ExtendedJTextField("lamp", 1);
        status.statusUpdateOccurred(new StatusUpdateEvent("lamp", 1));
        status.statusUpdateOccurred(new StatusUpdateEvent("drawer_observer", 0));
        assertEquals("1", status.getText());

        // Type 2 prefixes the status with a "yyyy-MM-dd HH:mm:ss" timestamp and "new state : ".
        ExtendedJTextField stamped = new ExtendedJTextField("lamp", 2);
        stamped.statusUpdateOccurred(new StatusUpdateEvent("lamp", 0));
        assertTrue(stamped.getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d new state : 0"));

        // Type 3, built for drawer_observer, shows the source name of the lamp event. The
        // following "drawer observer" event leaves that text in place.
        ExtendedJTextField others = new ExtendedJTextField("drawer_observer", 3);
        others.statusUpdateOccurred(new StatusUpdateEvent("lamp", 1));
        others.statusUpdateOccurred(new StatusUpdateEvent("drawer observer", 1));
        assertEquals("lamp", others.getText());

        // Types 4 and 5 show the source name of any event, even one from a source they were not
        // built for.
        for (int type : new int[] {4, 5}) {
            ExtendedJTextField any = new ExtendedJTextField("lamp", type);
            any.statusUpdateOccurred(new StatusUpdateEvent("msr_enable", 0));
            assertEquals("msr_enable", any.getText());
        }

        // A DirectIO event from the field's own source replaces its text with the object; "error"
        // events are ignored here.
        status.directIOOccurred(new DirectIOEvent("lamp", 0, 0, "lamp on"));
        status.directIOOccurred(new DirectIOEvent("error", 0, 0, "lost"));
        assertEquals("lamp on", status.getText());
    }

    @Test
    public void textAreaAppendsErrorsAndReplacesOthers() {
        // Error areas append and skip other sources.
        ExtendedJTextArea errors = new ExtendedJTextArea("error", 0);
        errors.directIOOccurred(new DirectIOEvent("error", 0, 0, "first"));
        errors.directIOOccurred(new DirectIOEvent("error", 0, 0, "second"));
        errors.directIOOccurred(new DirectIOEvent("msr", 0, 0, "ignored"));
        assertEquals("\n\rfirst\n\rsecond", errors.getText());

        // Other areas replace their text: the data field (4), then "\n\r ", then the object.
        ExtendedJTextArea msr = new ExtendedJTextArea("msr", 0);
        msr.directIOOccurred(new DirectIOEvent("msr", 0, 3, "first"));
        msr.directIOOccurred(new DirectIOEvent("msr", 0, 4, "second"));
        assertEquals("4\n\r second", msr.getText());
        // An ErrorEvent turns into its error code followed by its source name.
        msr.errorOccurred(new ErrorEvent("reader", 111, 207, 3, 0));
        assertEquals("111 reader", msr.getText());
    }

    @Test
    public void radioButtonAndComboBoxFollowTheirEvents() {
        // A radio button is selected when its source's DirectIO object names one of its words, and
        // cleared by any other object from that source.
        ExtendedJRadioButton drawer = new ExtendedJRadioButton("open", Arrays.asList("open"), "drawer");
        drawer.directIOOccurred(new DirectIOEvent("drawer", 0, 0, "drawer open"));
        assertTrue(drawer.isSelected());
        drawer.directIOOccurred(new DirectIOEvent("drawer", 0, 0, "drawer close"));
        assertFalse(drawer.isSelected());

        ExtendedJRadioButton red = new ExtendedJRadioButton("red", Arrays.asList("red"), "lamp");
        red.directIOOccurred(new DirectIOEvent("lamp", 0, 0, "lamp red"));
        assertTrue(red.isSelected());
        red.directIOOccurred(new DirectIOEvent("lamp", 0, 0, "lamp off"));
        assertFalse(red.isSelected());
        // The word counts anywhere in the object, so "red blink fast" selects too.
        red.directIOOccurred(new DirectIOEvent("lamp", 0, 0, "red blink fast"));
        assertTrue(red.isSelected());
        // A foreign source does not clear the selection.
        red.directIOOccurred(new DirectIOEvent("drawer", 0, 0, "lamp off"));
        assertTrue(red.isSelected());

        // The "ab" event fills the box with bytes, and the lamp event adds nothing, leaving two
        // items with byte 'b' second.
        ExtendedJComboBox bytes = new ExtendedJComboBox("lamp", 0);
        bytes.statusUpdateOccurred(new StatusUpdateEvent("ab", 0));
        bytes.statusUpdateOccurred(new StatusUpdateEvent("lamp", 0));
        assertEquals(2, bytes.getItemCount());
        assertEquals((byte) 'b', bytes.getItemAt(1));
    }
}
