/*
 * Combo box registered for JavaPOS status updates that rebuilds its item list from the event
 * source string.
 */
package de.quarolio.jpos.commonUiElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedJComboBox extends JComboBox implements  StatusUpdateListener, ActionListener {
	

	private String jposControlText;
	private int type;
	
	
	
	public  ExtendedJComboBox(String jposControlText, int type) {
		this.jposControlText = jposControlText;
		this.type=type;
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		// This acts only when the source differs from the control text. The source is cast to
		// String, and each of its bytes becomes one boxed Byte item, so a three-byte string yields
		// three entries.
		if (!e.getSource().equals(jposControlText)) {
			this.removeAllItems();
			byte[] bytes = ((String) e.getSource()).getBytes();
			for (int i=0; i<bytes.length;i++) {
				this.addItem(bytes[i]);
			}
		}
	}

	
}
