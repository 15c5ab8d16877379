/*
 * Radio button, disabled when created, that selects or deselects itself from JavaPOS direct IO
 * events whose source equals its control text. It matches the event object's text against its list
 * of enable texts, with different rules for drawer and lamp sources.
 */
package de.quarolio.jpos.commonUiElements;

import java.util.List;

import javax.swing.JRadioButton;

import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedJRadioButton extends JRadioButton implements StatusUpdateListener, DirectIOListener {

	private List<String> enableTexts;
	private String jposControlText;

	public ExtendedJRadioButton(String name, List<String> enableTexts, String jposControlText) {
		this.jposControlText = jposControlText;
		this.setText(name);
		this.enableTexts = enableTexts;
		this.setEnabled(false);
	}

	@Override
	public void directIOOccurred(DirectIOEvent e) {
		if (e.getSource().equals(jposControlText)) {
			String status = String.valueOf(e.getObject());

			if (String.valueOf(e.getSource()).startsWith("drawer")) {

				// For a drawer source, the button is selected when the whole status contains any
				// enable text, so "opened" with ["open"] selects it.
				if (enableTexts.stream().anyMatch(status::contains)) {

					this.setSelected(true);
				} else {
					this.setSelected(false);
				}

			}
			if (String.valueOf(e.getSource()).startsWith("lamp")) {
				// For a lamp source, each checked token is tested for containing an enable text.
				// The second token counts only when there are exactly two, so "red blink" with
				// ["blink"] selects the button, while "a b blink" does not.
				if (enableTexts.stream().anyMatch(status.split(" ")[0]::contains)
						|| (status.split(" ").length == 2 && enableTexts.stream().anyMatch(status.split(" ")[1]::contains))) {

					this.setSelected(true);
				} else {
					this.setSelected(false);
				}

			}
		}
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		if (e.getSource().equals(jposControlText)) {

		}
	}

}
