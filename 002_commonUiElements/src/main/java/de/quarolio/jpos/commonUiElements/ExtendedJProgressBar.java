/*
 * Progress bar that takes its value from JavaPOS direct IO events matching its control text,
 * parsing the event object as an integer between the given minimum and maximum.
 */
package de.quarolio.jpos.commonUiElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;

import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;

public class ExtendedJProgressBar extends JProgressBar implements DirectIOListener, ActionListener {

	private String jposControlText;
	private int type;

	public ExtendedJProgressBar(String jposControlText, int min, int max) {
		this.jposControlText = jposControlText;
		this.type = type;
		this.setMinimum(min);
		this.setMaximum(max);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void directIOOccurred(DirectIOEvent e) {

		if (e.getSource().equals(jposControlText) ) {
			// If the object is not numeric, the first parse throws, and the value and string stay
			// as they were.
			try {
				this.setValue(Integer.parseInt((String) e.getObject()));
				// The value is scaled to tenths of the maximum by integer division. With maximum
				// 100, object "50" gives 5 and the string "5(50)", while "5" gives 0 and just "0".
				int currentValue = (Integer.parseInt((String) e.getObject()) * 10) / this.getMaximum();
				this.setString(currentValue + (currentValue == 0 ? "" : "(" + e.getObject() + ")"));
			} catch (NumberFormatException ex) {
			}

		}
	}

	public void setJposControlText(String jposControlText) {
		this.jposControlText = jposControlText;

	}

}
