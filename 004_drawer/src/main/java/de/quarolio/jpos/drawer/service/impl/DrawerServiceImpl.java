package de.quarolio.jpos.drawer.service.impl;

import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.XtacEvent;
import de.quarolio.jpos.common_etl.service.XtacListener;
import de.quarolio.jpos.common_etl.service.impl.CommonServiceImpl;
import de.quarolio.jpos.common_etl.service.impl.XtacChannel;
import de.quarolio.jpos.common_etl.service.impl.XtacNotAvailableException;
import de.quarolio.jpos.drawer.control.Drawer;
import de.quarolio.jpos.drawer.loader.JposDrawerServiceFactory;
import de.quarolio.jpos.drawer.service.DrawerConst;
import de.quarolio.jpos.drawer.service.DrawerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * This service implementation layer contains the logic for the drawer device.
 * The implementation of this service is called by the jpos control.
 */
public class DrawerServiceImpl extends CommonServiceImpl implements DrawerService, DrawerConst  {
	
	private boolean CapStatus	= false;
	private boolean CapStatusMultiDrawerDetect	= false;
	private Drawer.DrawerCallbacks drawerCallbacks;
	// Set by the channel's thread and polled by waitForDrawerClose.
	private volatile boolean drawerOpened = false;
	// create syslog output instance
	private Syslog logger = new Syslog();
	private XtacListener xtacListener;
	/**
	 * This is static, so every service instance shares the one channel from
	 * XtacChannel.getInstance(). It is null until the first open.
	 */
	private static XtacChannel xtacChannel;

	/**
	 * check requirements for plugin
	 * @throws JposException if plugin is not connected
	 */
	public void checkConnection() throws JposException {

		// Needs open to have run first, since xtacChannel is set there.
		if(!xtacChannel.isConnected()) {
			logger.error("JPOSDrawer: not opened");
			throw createJposException(JPOS_DRAWER_SOCKET_NOT_OPEN,"Drawer not opened",null);
		}
	}

	/***
	 * Closes the defined jpos device. Its called by JPOS during destruction.
	 *
	 * @exception JposException with below mentioned errors. @see jpos.JposException
	 * @exception <code>JPOS_E_FAILURE</code>
	 */
	public void close() throws JposException
	{
		super.close();
	}

	/**
	 * For every exceptions cause the directIO event, that can be catched on client.
	 * @param jposErrorCode    the code for the jpos
	 * @param errorMessage the message for the jpos
	 * @param cause        the catched exception or null
	 * @return             always a JPOS Exception
	 */
	public JposException createJposException(int jposErrorCode,String errorMessage,Exception cause) throws JposException {
		// Every exception made here is first reported to DirectIO listeners as an "error" event.
		// The event carries the cause message, or the given message when cause is null. This needs
		// drawerCallbacks, which is set in open and stays null when open got callbacks of another type.
		if (drawerCallbacks != null) {
			drawerCallbacks.fireDirectIOEvent(new DirectIOEvent("error", 0, 0, cause != null ? cause.getMessage() : errorMessage));
		}
		return super.createJposException(jposErrorCode, errorMessage, cause);
	}

	/**
	 * Reads the current drawer state.
	 * @return true if the drawer is open
	 */
	
	public boolean getDrawer() throws JposException {
		checkConnection();
		// Maps the device reply to a digit: "open" gives 1 and so true, "close" gives 0 and so
		// false.
		Map<String,String> receiveMessageMap = new HashMap<String,String>(); 
		receiveMessageMap.put("open","1");
		receiveMessageMap.put("close","0");
		int result = 0;
		try {
			// Any other reply maps to null, which Integer.valueOf rejects. That case and channel
			// failures both end in the catch as JPOS_E_ILLEGAL.
			result = Integer.valueOf(receiveMessageMap.get(xtacChannel.sendCommand(XtacCommand.GET_DRAWER_STATE)));
			return result == 1;
		} catch (Exception e) {
			logger.error("JPOSDrawer: state result is not valid"+e);
			throw createJposException(JposConst.JPOS_E_ILLEGAL, "Drawer state result is not valid.", e);
		}
	}

	/**
	 * Method to check, if the service was initialized or not.
	 * If service fails, it returns a jpos exception with error code,
	 */
	public boolean isConnected() throws JposException {
		logger.debug("JPOSDrawer: driver check connection started");
		// Never returns false; a lost connection is reported only by the exception.
		if (!xtacChannel.isConnected()) throw createJposException(JPOS_DRAWER_SOCKET_NOT_OPEN,"Drawer not opened",null);
		logger.debug("JPOSDrawer: driver check connection alive");
		return true;
	}

	/**
	 * Creates the environment for access to the drawer system.
	 * The implementation of this method is required and will be used
	 * for the JPOS open call.
	 *
	 * @param logicalName Name of the device that is to be initialized.
	 * @param cb The callback object.
	 * @throws JposException all jpos exceptions
     */
	public void open(String logicalName,EventCallbacks cb) throws JposException {
		try {
			// A missing or unreadable log level is only logged, and open continues.
			Syslog.configureLogging((Integer)parsePropValue("syslog_base_log_level"));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		try {
			// The callbacks must come from the Drawer control, because the channel listener and
			// error reporting call DrawerCallbacks directly.
			drawerCallbacks = (Drawer.DrawerCallbacks)cb;
		} catch (ClassCastException cce) {
			logger.error("JPOSDrawer: Service open failed. Callback type is wrong "+cce);
			throw createJposException(JPOS_PROPERTY_NOT_FOUND,"Service open failed. Callback type is wrong",cce);
		}
		
		// Properties are checked before the channel is taken, so a bad configuration stops open
		// before any listener is registered.
		smokeTest();

		// Only these two events update the drawer state; other channel events are ignored.
		final List<XtacEvent> xtacEventList = new ArrayList<XtacEvent>();
		xtacEventList.add(XtacEvent.DrawerHasBeenClosed);
		xtacEventList.add(XtacEvent.DrawerHasBeenOpened);
		
		xtacChannel = XtacChannel.getInstance();
		xtacListener = new XtacListener() {

					@Override
					public void fire(XtacEvent event, String... params) {

						XtacEvent matchedEvent = xtacEventList.stream().filter(e -> e.equals(event)).findFirst().orElse(null);

						if (matchedEvent != null) {
							// Listeners get the status update before drawerOpened changes. The
							// event's new state is passed unchanged as the status value.
							drawerCallbacks.fireStatusUpdateEvent(
									new StatusUpdateEvent(
											"drawer_observer",
											event.getNewState()
									));
							// This update ends the polling loop in waitForDrawerClose once the new
							// state is anything but 1.
							drawerOpened = event.getNewState() == 1;
						}
					}
					@Override
					public void onError(XtacNotAvailableException ex) throws JposException {
						// A lost channel closes the service before the error is reported and
						// rethrown.
						close();
						throw createJposException(ex.getErrorCode(),ex.getMessage(),ex);
					}
				}
		;
		xtacChannel.addListener(xtacListener);
	}
	
	/**
	 * Make a drawer open
	 *
	 * @exception JposException with below mentioned errors; see also
	 *                          <code>JposException</code>
	 * @exception <code>JPOS_E_ILLEGAL</code>
	 * @exception <code>JPOS_E_FAILURE</code>
	 */
	@Override
	public void openDrawer() throws JposException {
		checkConnection();
		logger.debug("JPOSDrawer: open");
		// The open command is followed by a read of the real state. A drawer that stays closed is
		// only logged, not thrown.
		xtacChannel.sendCommand(XtacCommand.OPEN_DRAWER);
		drawerOpened = getDrawer();
		if(!drawerOpened) logger.warn("JPOSDrawer: Failed opening drawer");
	}

	/**
	 * Checks the list of mandatory properties for this service (entryInformation)
	 * and verifies related enumeration values. Its call on open event.
	 *
	 * @throws JposException all jpos exceptions
	 */
	private void smokeTest() throws JposException {
		// No property is mandatory; only the factory and service class names get defaults.
		List<PropertyDefinition> checkList = new ArrayList<PropertyDefinition>();

		Map<String,String>defaultProperties = new HashMap<String,String> ();
		defaultProperties.put("serviceInstanceFactoryClass", JposDrawerServiceFactory.class.getName());
		defaultProperties.put("serviceClass", DrawerServiceImpl.class.getName());

		super.smokeTest(checkList,defaultProperties);
	}

	/**
	 * Blocks the calling thread until the drawer is reported closed, and returns at once if it is
	 * already closed.
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
		checkConnection();

		// Read the current drawer state
		drawerOpened = getDrawer();

		// Wait for it to be closed; the state is updated by the xtac listener
		while(drawerOpened) {
			logger.debug("JPOSDrawer: Waiting for close ...");
			try {
				// Polls every 500 ms with no limit, so the call returns only after a close event
				// or fails on interrupt.
				Thread.sleep(500);
			} catch(InterruptedException e) {
				logger.error("JPOSDrawer: Waiting time interrupted");
				throw createJposException(JposConst.JPOS_E_FAILURE,"Waiting time interrupted",null);
			}
		}
		logger.debug("JPOSDrawer: closed");
	}
}
