/*
 * Button group registered for JavaPOS status updates that keeps the control text it compares event
 * sources against.
 */
package de.quarolio.jpos.commonUiElements;

import javax.swing.ButtonGroup;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedRadibuttonGroup extends ButtonGroup  implements StatusUpdateListener {
	
	private String jposControlText;

	public  ExtendedRadibuttonGroup(String jposControlText) {
		this.jposControlText = jposControlText;
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		if (e.getSource().equals(jposControlText)) {
			
		}
	}

}
