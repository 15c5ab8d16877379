/*
 * Check box that mirrors JavaPOS status updates whose source equals its control text. A status of
 * 1 or more selects it and labels it "opened" or "on"; a lower status deselects it and labels it
 * "closed" or "off".
 */
package de.quarolio.jpos.commonUiElements;

import javax.swing.JCheckBox;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedJCheckBox extends JCheckBox implements StatusUpdateListener {

	private String jposControlText;

	public ExtendedJCheckBox(String jposControlText) {
		this.jposControlText = jposControlText;
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		if (e.getSource().equals(jposControlText)) {
			this.setOpaque(true);
			this.setSelected(e.getStatus() >= 1);
			if (jposControlText.equals("drawer_observer")) {
				this.setText(e.getStatus() >= 1 ? "opened" : "closed");
			} else {
				this.setText(e.getStatus() >= 1 ? "on" : "off");
			} 
		}
	}
}
