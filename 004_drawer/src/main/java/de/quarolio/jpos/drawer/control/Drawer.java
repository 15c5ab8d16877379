package de.quarolio.jpos.drawer.control;

import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.drawer.service.DrawerConst;
import de.quarolio.jpos.drawer.service.DrawerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.BaseJposControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * This JposControl provides a way to communicate with the underlying service
 * and offers following methods and properties to access the service for clients.
 */
public class Drawer extends BaseJposControl implements DrawerControl114, DrawerConst {

	/**
	 * Both listener lists are guarded by synchronizing on the list itself; adding, removing and
	 * dispatching all take that lock.
	 */
	private	List<StatusUpdateListener>	statusUpdateListeners;

	private List<DirectIOListener> directIOListeners;

	private	DrawerService	drawerService;

	// create syslog output instance
	private Syslog logger = new Syslog();
	
	/**
	 * Forwards the events of the service to the registered listeners.
	 */

	public class DrawerCallbacks implements  EventCallbacks {

		protected EventCallbacks createEventCallbacks(){
			return new DrawerCallbacks();
		}

		/**
		 * The drawer service must only fire DirectIO and status update events; the other event
		 * kinds throw here.
		 */
		public void fireDataEvent(DataEvent e) {
			throw new UnsupportedOperationException("Method fireDataEvent not supported");
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				// Listeners run while the list lock is held. The list is copy-on-write, so a
				// listener may add or remove listeners of this type during dispatch.
				directIOListeners.forEach(l -> l.directIOOccurred(e));
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			throw new UnsupportedOperationException("Method fireErrorEvent not supported");
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			throw new UnsupportedOperationException("Method fireOutputCompleteEvent not supported");
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(e));
			}
		}

		public BaseControl getEventSource() {
			// Events carry the outer Drawer as their source, not this callback object.
			return Drawer.this;
		}
	};


	/**
	 * Create a new Drawer JPos Control
	 */
	public Drawer() {
		// The lists are created here rather than lazily because the callbacks and listener methods
		// lock on them and need a non-null monitor.
		statusUpdateListeners = new CopyOnWriteArrayList<StatusUpdateListener>();
		directIOListeners = new CopyOnWriteArrayList<DirectIOListener>();
	}

	/**
	 * Add a direct IO Listener and call this one, if a directIOEvent fires
	 * 
	 * @param l The listener, which want to catch and process direct IO events.
	 */
	@Override
	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.add(l);
		}
	}
	
	/**
	 * Add a status update listener and call this one, 
	 * if an status update event fires
	 * 
	 * @param l The listener, which want to catch and process status update events.
	 */
	@Override
	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.add(l);
		}
	}

	/**
	 * Smoke test, if service was initialized and/or available.
	 * @throws JposException general
	 */
	private void checkConnection() throws JposException {
		// Service itself should be there
		if(drawerService != null) {
			// The result is ignored. This relies on isConnected throwing when the connection is
			// down, as the service implementation does.
			drawerService.isConnected();
		} else {
			logger.error("JPOSDrawer: service is not available during checkConnection");
			// A null service means no service has been set yet or close has already run.
			throw new JposException(JPOS_DRAWER_CHECK_PROPERTY_ERROR,"DRAWER service is not available during checkConnection");
		}
	}

	/**
	 * Closes the defined jpos device. Its called by JPOS during destruction.
	 * 
	 * @exception JposException with below mentioned errors. @see jpos.JposException
	 * @exception <code>JPOS_E_FAILURE</code>
	 */
	@Override 
	public synchronized void close() throws JposException {
		super.close();

		// After the service closes, the listeners are cleared and the service is dropped. Later
		// calls then fail in checkConnection instead of reaching a closed service.
		drawerService.close();
		directIOListeners.clear();
		statusUpdateListeners.clear();
		drawerService = null;
	}

	/***
	 * Implements the BaseJposControl method to create the callback mechanism.
	 */
	protected EventCallbacks createEventCallbacks(){
		return new DrawerCallbacks();
	}

	/**
	 * Return a list of strings indicating driver information. The content is
	 * service specific. If the driver is not found or not opened, the list
	 * contains a single state line.
	 * 
	 * @return Returns the list of driver strings.
	 */
	@Override
	public List<String> driverInfo() throws JposException {
		List<String> list = new ArrayList<String>();
		
		// Without an open control and a configured service entry, only this one state line is
		// returned.
		if(!bOpen || drawerService == null || drawerService.getJposEntry() == null) {
			list.add("drawer driver state : not found or not opened");
		} else {
			return drawerService.driverInfo(list,"JPOS_DRAWER",Drawer.class);
		}
		return list;
	}

	/**
	 * Return information about the health of the device.
	 * 
	 */
	@Override
	public String getCheckHealthText() throws JposException {
		return super.getCheckHealthText();
	}

	/**
	 * Checks the connected of the service that implements this jpos control.
	 * 
	 * @exception JposException with below error codes.
	 * @exception <code>JPOS_E_ILLEGAL</code>
	 * @exception <code>JPOS_E_FAILURE</code>
	 */
	@Override
	public boolean isConnected() throws JposException {
		if(drawerService == null) {
			throw new JposException(JPOS_DRAWER_CHECK_PROPERTY_ERROR,"DRAWER service is not available during isConnected");
		}
		return drawerService.isConnected();
	}

	/**
	 * Opens the cash drawer.
	 * Checks the connected state of the service that implements this jpos control.
	 * 
	 * @exception JposException with below error codes.
	 * @exception <code>JPOS_E_ILLEGAL</code>
	 * @exception <code>JPOS_E_FAILURE</code>
	 */
	@Override
	public void openDrawer() throws JposException {
		// Fails with JPOS_DRAWER_CHECK_PROPERTY_ERROR before open or after close, when no service
		// is set.
		checkConnection();
		drawerService.openDrawer();
	}

	/**
	 * Remove a {@link DirectIOListener}.
	 * 
	 * @param l The listener which is to remove.
	 */
	@Override
	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.remove(l);
		}
	}
	
	/**
	 * Remove a {@link StatusUpdateListener}.
	 * 
	 * @param l he listener which is to remove.
	 */
	@Override
	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.remove(l);
		}
	}

	/**
	 * Sets the device service.
	 * This method is called during the open call in order to inform the Control
	 * about which device service class it is to use.
	 * If the control is open and already has a service, a null service is ignored.
	 * 
	 * @param service The object that implements the jpos service
	 * @param nServiceVersion The version of the service
	 */
	@Override 
	protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
		// Do not allow to reset the service, if we already
		// have one
		if (!bOpen || this.service == null || service != null) {
			// Reached unless the control is open, already holds a service and is given null; in
			// that case the current service is kept.
			try {
				drawerService = (DrawerService) service;
				// The device is enabled as soon as the service is assigned, so callers do not
				// enable it separately.
				drawerService.setDeviceEnabled(true);
			} catch (ClassCastException cce) {
				logger.error("JPOSDrawer: service initialization. Baseservice type is wrong");
				// A service of another type is reported with the drawer property error code, not
				// as a ClassCastException.
				throw new JposException(JPOS_DRAWER_CHECK_PROPERTY_ERROR,"Invalid service initialization. Baseservice type is wrong");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.quarolio.jpos.drawer.control.DrawerControl114#waitForDrawerClose(int, int, int, int)
	 */
	@Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
		checkConnection();
		drawerService.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
	}
}
