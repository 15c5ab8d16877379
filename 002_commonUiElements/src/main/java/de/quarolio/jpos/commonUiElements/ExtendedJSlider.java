/*
 * Slider that moves to the status value of each JavaPOS status update whose source equals its
 * control text, passing that status to setValue unchanged.
 */
package de.quarolio.jpos.commonUiElements;

import javax.swing.JSlider;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedJSlider extends JSlider  implements  StatusUpdateListener{

	private String jposControlText;
	public ExtendedJSlider(String jposControlText) {
		this.jposControlText = jposControlText;	
	}
	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		if (e.getSource().equals(jposControlText)) {
			this.setValue(e.getStatus());
		}
	}

}
