package de.quarolio.jpos.drawer.service;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.common_etl.service.CommonService;

import jpos.JposException;

/**
 * This service layer contains the logic for the drawer device.
 * The implementation of this service is called by the jpos control.
 *
 */

public interface DrawerService extends CommonService,JposCommonServiceInstanceFactory {

	/**
	 * Returns true when the drawer is open; the implementation asks the device for its current
	 * state.
	 */
	boolean getDrawer() throws JposException;

	void openDrawer() throws JposException;

	void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException;
}
