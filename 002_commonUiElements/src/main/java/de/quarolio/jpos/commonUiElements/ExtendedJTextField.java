/*
 * Text field that shows JavaPOS direct IO objects and status updates. The type number given at
 * construction decides how a status update is rendered and whether the control text must match.
 */
package de.quarolio.jpos.commonUiElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class ExtendedJTextField extends JTextField implements StatusUpdateListener, ActionListener, DirectIOListener {

	private String jposControlText;
	private int type;
	
	public  ExtendedJTextField(String jposControlText, int type) {
		this.jposControlText = jposControlText;
		this.type =type;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void directIOOccurred(DirectIOEvent e) {
		if (e.getSource().equals(jposControlText)) {
			// The object is cast to String, so direct IO events for this field carry text.
			this.setText((String) e.getObject());
		}
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		// Every status update is printed to standard output before any filtering.
		System.out.println("statusUpdateOccurred:" + e.getSource() + " type:" + this.type);
		
		// Types 4 and 5 show the source for every event, whatever the control text; the matching
		// check below then does nothing for them.
		if (this.type == 5) {
			this.setText((String) e.getSource());
		}
		if (this.type == 4) {
			this.setText((String) e.getSource());
		}
		
		if (this.type == 3) {
			// Type 3 compares the source with the control text after turning underscores into
			// spaces, so "line_display" becomes "line display". It shows any other source and
			// always returns, skipping the check below.
			if (!e.getSource().equals(jposControlText.replace("_", " "))) {
				this.setText((String) e.getSource());
			}
			return;
		}
		// Types 1 and 2 react only to matching sources: type 1 shows the raw status number, and
		// type 2 prefixes it with the current local time in the pattern below.
		if (e.getSource().equals(jposControlText)) { 
			if (this.type == 1) {
				this.setText(String.valueOf((e.getStatus())));
			}
			       
			if (this.type ==2 ) {
				String pattern = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

				String date = simpleDateFormat.format(new Date());
				this.setText(date + " new state : " + e.getStatus());
				
			}
		}
	}

}
