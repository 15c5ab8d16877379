/*
 * Msr is the JavaPOS control for a magnetic stripe reader. It sends every property read and write
 * straight to an MsrService. The superclass supplies that service through setDeviceService at
 * open, and close releases it, so property calls work only between open and close. Events fired by
 * the service reach the control's listeners through MsrCallbacks, with one copy-on-write list per
 * event kind, each guarded by its own lock.
 */
package de.quarolio.jpos.msr.control;

import de.quarolio.jpos.msr.service.MsrConst;
import de.quarolio.jpos.msr.service.MsrService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.BaseJposControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * implementation of msr control
 */
public class Msr extends BaseJposControl implements MsrControl114, MsrConst {

	/**
	 * Passed to the service as its event sink. Each fire method holds the lock of its listener
	 * list while notifying, so listeners run in registration order and another thread cannot add
	 * or remove a listener of that kind meanwhile. The lists are copy-on-write, so a listener may
	 * change the same list from inside its callback.
	 */
	public class MsrCallbacks implements EventCallbacks {
		protected EventCallbacks createEventCallbacks() {
			return new MsrCallbacks();
		}

		@Override
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				dataListeners.forEach(l -> l.dataOccurred(e));
			}
		}
	
		@Override
		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				directIOListeners.forEach(l -> l.directIOOccurred(e));
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				errorListeners.forEach(l -> l.errorOccurred(e));
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			// There is no listener list for output-complete events, so a service firing one gets
			// an unchecked exception on its own calling thread.
			throw new UnsupportedOperationException("Method fireOutputCompleteEvent not supported");
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(e));
			}
		}

		@Override
		public BaseControl getEventSource() {
			// Listeners see the outer Msr control as the source of every event, not the callback
			// object.
			return Msr.this;
		}

	}

	private String jposExceptionCodeNamesStartWith = "JPOS_MSR";
	/**
	 * This is null before setDeviceService runs and again after close; every property getter and
	 * setter dereferences it without a check.
	 */
	private MsrService msrService;

	protected List<DirectIOListener> directIOListeners;

	protected List<DataListener> dataListeners;
	protected List<ErrorListener> errorListeners;
	/**
	 * This list is created at its declaration while the other three are created in the
	 * constructor; all four are copy-on-write so the fire methods can iterate them safely.
	 */
	protected List<StatusUpdateListener> statusUpdateListeners = new CopyOnWriteArrayList<StatusUpdateListener>();

	public Msr() {
		dataListeners = new CopyOnWriteArrayList<DataListener>();
		directIOListeners = new CopyOnWriteArrayList<DirectIOListener>();
		errorListeners = new CopyOnWriteArrayList<ErrorListener>();
	}

	public void addDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.add(l);
		}
	}

	public void removeDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.remove(l);
		}
	}

	@Override
	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.add(l);
		}
	}

	@Override
	public void addErrorListener(jpos.events.ErrorListener l) {
		synchronized (errorListeners) {
			errorListeners.add(l);
		}
	}

	@Override
	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.add(l);
		}
	}

	/**
	 * checks connection , internally if the peer is reachable
	 * 
	 * @throws JposException
	 *             passes exception if failed
	 */
	private void checkConnection() throws JposException {
		// The explicit null check turns a missing service into JPOS_E_NOSERVICE instead of a
		// NullPointerException.
		if (msrService == null) {
			throw new JposException(JPOS_E_NOSERVICE, "MSR service is not available during checkConnection");
		} else {
			msrService.isConnected();
		}
	}

	@Override
	public synchronized void close() throws JposException {
		// The base class closes first, then the service, and then the listener lists are emptied
		// so that no listener is notified after close.
		super.close();
		msrService.close();
		dataListeners.clear();
		directIOListeners.clear();
		statusUpdateListeners.clear();
		errorListeners.clear();
		// After this, property calls fail until the control is opened again.
		msrService = null;

	}

	@Override
	protected EventCallbacks createEventCallbacks() {
		return new MsrCallbacks();
	}

	/**
	 * collects driverinfo
	 */
	@Override
	public List<String> driverInfo() throws JposException {
		List<String> list = new ArrayList<String>();

		// The service builds the report only when all three conditions hold. Otherwise the caller
		// gets a one-line list, so an unopened control still returns something.
		if (this.bOpen && msrService != null && msrService.getJposEntry() != null) {
			return this.msrService.driverInfo(list, "JPOS_MSR", Msr.class);
		} else {
			list.add("msr driver state : not found or not opened");
		}
		return list;
	}
	@Override
	public boolean getAutoDisable() throws JposException {
		// Like the other getters and setters below, this passes straight through and needs an
		// opened control.
		return msrService.getAutoDisable();
	}

	@Override
	public boolean getEnabled() throws JposException {
		return msrService.getEnabled();
	}
	
	@Override
	public int getTimeout() throws JposException {
		return msrService.getTimeout();
	}
	
	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.remove(l);
		}
	}

	public void removeErrorListener(ErrorListener l) {
		synchronized (errorListeners) {
			errorListeners.remove(l);
		}
	}

	@Override
	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.remove(l);
		}
	}
	
	@Override
	public void setAutoDisable(boolean enabled) throws JposException {
		msrService.setAutoDisable(enabled);
		
	}
	@Override
	protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
		/*
		 * initialize protected jpos fields, called by superclass at open().
		 * an already opened control with a service is not reset by a null
		 * service.
		 */
		if (bOpen && this.service != null && service == null) {
			return;
		}

		try {
			// A service of the wrong type fails this cast, and the ClassCastException is rethrown
			// as JposException with JPOS_E_NOSERVICE.
			this.msrService = (MsrService) service;
			// The device is enabled here as part of open, before the caller gets the control back.
			this.msrService.setDeviceEnabled(true);
		} catch (ClassCastException cce) {
			throw new JposException(JPOS_E_NOSERVICE,
					"invalid service initialization. Baseservice type is wrong");
		}

	}
	@Override
	public void setEnabled(boolean enable) throws JposException {
		msrService.setEnabled(enable);	
	}

	@Override
	public void setTimeout(int timeout) throws JposException {
		msrService.setTimeout(timeout);
		
	}
	
	/**
	 * Track data is whatever the service currently holds; the control keeps no copy of its own.
	 */
	@Override
	public String getTrack1Data() throws JposException {
		return msrService.getTrack1Data();
	}
	@Override
	public String getTrack2Data() throws JposException {
		return msrService.getTrack2Data();
	}
	@Override
	public String getTrack3Data() throws JposException {
		return msrService.getTrack3Data();
	}

}
