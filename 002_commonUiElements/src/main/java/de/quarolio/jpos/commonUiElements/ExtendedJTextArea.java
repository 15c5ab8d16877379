/*
 * Text area that shows JavaPOS direct IO and error events, either appending to or replacing its
 * text depending on the event source.
 */
package de.quarolio.jpos.commonUiElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;

import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

public class ExtendedJTextArea extends JTextArea  implements DirectIOListener, ActionListener, ErrorListener  {
	private String jposControlText;
	private int type;
	
	public  ExtendedJTextArea(String jposControlText, int type) {
		this.jposControlText = jposControlText;
		this.type=type;
	}

	@Override
	public void directIOOccurred(DirectIOEvent e) {
		
		// Direct IO events must match the control text. A matching source that starts with "error"
		// appends the object after a "\n\r" break; any other matching source replaces the text
		// with the event data and the object.
		if (e.getSource().equals(jposControlText)) {
			if (String.valueOf(e.getSource()).startsWith("error")) {
				this.setText(this.getText() + "\n\r" + e.getObject());
			} else {
				this.setText(e.getData() +  "\n\r " + e.getObject());
			}
			
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void errorOccurred(ErrorEvent e) {
		// Error events are not filtered by source, and each one replaces the whole text with the
		// error code and source.
		this.setText(e.getErrorCode() + " "+e.getSource());	

	}

	public void setJposControlText(String jposControlText) {
		this.jposControlText = jposControlText;
		
	}

}
