package de.quarolio.jpos.msr.control;

import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

/**
 * msr control interface including the extended methods
 */
public interface MsrControl114 extends BaseControl {

	/**
	 * Only these three adds are declared here, with removal only for status update. Data listeners
	 * and the other removals are reached through Msr itself, which keeps one list per event kind.
	 */
	void addDirectIOListener(DirectIOListener l);

	void addStatusUpdateListener(StatusUpdateListener l);

	void addErrorListener(ErrorListener l);
	/**
	 * retrieve message of msr internal state driverinfo
	 * @return lines describing the driver state
	 * @throws JposException jpos
	 */
	List<String> driverInfo() throws JposException;
	/**
	 * retrieves the value of the AutoDisable property.
	 *
	 * @return true if auto disable is enabled else false
	 */
	boolean getAutoDisable() throws JposException;

	/**
	 * retrieves the value of the Enabled property of the msr
	 *
	 * @return true if msr is enabled else false
	 */
	boolean getEnabled()throws JposException;
	/**
	 * retrieves the value of the timeout property
	 * @return time out in integer
	 * @throws JposException Jpos
	 */
	int getTimeout() throws JposException;
	void removeStatusUpdateListener(StatusUpdateListener l);

	/**
	 * Sets the AutoDisable property
	 *
	 * @param enabled
	 *            true if MSR enables auto disable feature, false if it disables
	 *            it.
	 */
	void setAutoDisable(boolean enabled) throws JposException;

	/**
	 * Sets the Enabled property
	 *
	 * @param enable
	 *            true to enable the msr, false to disable it.
	 */
	void setEnabled(boolean enable) throws JposException;
	/**
	 * sets the Timeout property
	 *
	 * @param timeout
	 *            timeout integer set the timeout value
	 */
	void setTimeout(int timeout) throws JposException;
	/**
	 * @return string of message decoded by track 1 symbology 
	 */
	String getTrack1Data() throws JposException;
	/**
	 * @return string of message decoded by track 2 symbology 
	 */
	
	String getTrack2Data() throws JposException;
	/**
	 * @return string of message decoded by track 3 symbology 
	 */
	String getTrack3Data() throws JposException;
}
