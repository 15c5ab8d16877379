/*
 * Declares the client-facing drawer operations that Drawer implements: registering status-update
 * and direct IO listeners, driver info, the connection check, opening the drawer and waiting for
 * it to close.
 */
package de.quarolio.jpos.drawer.control;

import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateListener;

public interface DrawerControl114 extends BaseControl {
	void addDirectIOListener(DirectIOListener l);

	void addStatusUpdateListener(StatusUpdateListener l);

	List<String> driverInfo() throws JposException;

	boolean isConnected() throws JposException;

	void openDrawer() throws JposException;

	void removeDirectIOListener(DirectIOListener l);

	void removeStatusUpdateListener(StatusUpdateListener l);

	void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException;
}
