package de.quarolio.jpos.msr.service;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.common_etl.service.CommonService;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Joins the common service with the setJposEntry hook, so JposMsrServiceFactory can hand the entry
 * to the instance it creates, and Msr can cast the service passed at open to this type. A service
 * that does not implement it makes open fail with code 104.
 */
public interface MsrService extends CommonService,JposCommonServiceInstanceFactory {
	/**
	 * retrieves the state of auto-disable property
	 */
	boolean getAutoDisable() throws JposException;
	/**
	 * retrieves the state of the enable property
	 */
	boolean getEnabled() throws JposException;
	/**
	 * retrieves the time out
	 * @return the time out
	 * @throws JposException jpos
	 */
	int getTimeout() throws JposException;
	
	/**
	 * retrieves the track 1 data information msr provides this value
	 * @return string of track 1 message
	 * @throws JposException jpos
	 */
	String getTrack1Data() throws JposException;
	/**
	 * retrieves the track 2 data information msr provides this value
	 * @return string of track 2 message
	 * @throws JposException jpos
	 */
	String getTrack2Data() throws JposException;
	/**
	 * retrieves the track 3 data information msr provides this value
	 * @return string of track 3 message
	 * @throws JposException jpos response
	 */
	String getTrack3Data() throws JposException;
	/**
	 * checks whether the device is connected
	 * @return true connected false not
	 */
	boolean isConnected() throws JposException;
	/**
	 * set auto-disable to true or false
	 */
	void setAutoDisable(boolean enabled) throws JposException;
	/**
	 * enables or disables the msr device
	 */
	void setEnabled(boolean enabled) throws JposException;
	/**
	 * sets the jposentry for this instance
	 * interface of jposinstance factory
	 */
	@Override
	void setJposEntry(JposEntry jposEntry);
	/**
	 * sets the timeout on desired value
	 * @param timeout the timeout value
	 */
	void setTimeout(int timeout) throws JposException;
}
