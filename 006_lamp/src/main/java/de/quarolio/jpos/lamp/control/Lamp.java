/*
 * Provides a JavaPOS lamp control that passes lamp queries and switch calls to a LampService, and
 * delivers that service's status-update and DirectIO events to registered listeners. The service
 * arrives through setDeviceService, which casts it and enables the device. The service gets the
 * inner LampCallbacks from createEventCallbacks and fires events back through them. Both listener
 * lists are copy-on-write and are also locked on the list itself whenever listeners are added,
 * removed or notified. close releases the service and empties both lists, so a new open is needed
 * before the switch calls work again.
 */
package de.quarolio.jpos.lamp.control;

import de.quarolio.jpos.lamp.service.LampConst;
import de.quarolio.jpos.lamp.service.LampService;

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

public class Lamp extends BaseJposControl implements LampControl114, LampConst {

  /**
   * Event bridge from the service back to this control. Only status-update and DirectIO events are
   * delivered; error, output-complete and data events throw UnsupportedOperationException.
   * LampServiceImpl.open casts the callbacks it receives to this type.
   */
  public class LampCallbacks implements EventCallbacks {

    @Override
    public BaseControl getEventSource() {
      // Every event delivered through these callbacks names the enclosing Lamp as its source.
      return Lamp.this;
    }

    @Override
    public void fireErrorEvent(ErrorEvent e) {
      throw new UnsupportedOperationException("Method fireDataEvent not supported");
    }

    @Override
    public void fireOutputCompleteEvent(OutputCompleteEvent e) {
      throw new UnsupportedOperationException("Method fireDataEvent not supported");
    }

    @Override
    public void fireDataEvent(DataEvent e) {
      throw new UnsupportedOperationException("Method fireDataEvent not supported");
    }

    protected EventCallbacks createEventCallbacks() {
      return new LampCallbacks();
    }

    @Override
    public void fireStatusUpdateEvent( StatusUpdateEvent statusUpdateEvent) {
      // Locks the same list that add and remove lock, so the list cannot change during delivery.
      // Listeners run on the firing thread while the lock is held. The list is copy-on-write, so a
      // listener may remove itself during delivery.
      synchronized (statusUpdateListeners) {
        statusUpdateListeners.forEach( l -> l.statusUpdateOccurred(statusUpdateEvent));
      }
    }

    @Override
    public void fireDirectIOEvent(DirectIOEvent e) {
      // Uses the same locking as status updates, but on the DirectIO list, so adding or removing a
      // DirectIO listener waits until delivery ends.
      synchronized (directIOListeners) {
        directIOListeners.forEach( l -> l.directIOOccurred(e));
      }
    }
  }

  /**
   * Prefix handed to the service's driverInfo together with Lamp.class.
   */
  private String jposExceptionCodeNamesStartWith = "JPOS_LAMP";
  private LampService lampService;
  private List<StatusUpdateListener> statusUpdateListeners = new CopyOnWriteArrayList<>();
  /**
   * Copy-on-write like the status list, and additionally guarded by synchronizing on the list in
   * add, remove and fire.
   */
  private List<DirectIOListener> directIOListeners;

  public Lamp() {
    this.directIOListeners = new CopyOnWriteArrayList<>();
  }

  @Override
  public void addDirectIOListener(DirectIOListener listener) {
    synchronized (directIOListeners) {
      directIOListeners.add(listener);
    }
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    synchronized (statusUpdateListeners) {
      statusUpdateListeners.add(listener);
    }
  }

  /**
   * Throws JPOS_LAMP_CHECK_PROPERTY_ERROR only when no service is set, that is before a service
   * was assigned or after close.
   */
  private void checkConnection() throws JposException {
    if (lampService == null) throw new JposException(JPOS_LAMP_CHECK_PROPERTY_ERROR, "Lamp service is not available during checkConnection");
    if (!lampService.isConnected()) {
    }
  }

  /**
   * The base close runs first, then the service is closed and the listeners dropped. Nulling
   * lampService makes later switch calls fail in checkConnection with a JposException.
   */
  @Override
  public synchronized void close() throws JposException
  {
    super.close();
    lampService.close();
    directIOListeners.clear();
    statusUpdateListeners.clear();
    lampService = null;
  }

  @Override
  protected EventCallbacks createEventCallbacks() {
    // BaseJposControl hands the result of this method to the service's open. Returning
    // LampCallbacks is what lets LampServiceImpl's cast succeed.
    return new LampCallbacks();
  }

  @Override
  public List<String> driverInfo() throws JposException {
    List<String> list = new ArrayList<>();
    // If the control is not open, or no service or configuration entry exists, a one-line status
    // list is returned without asking the service.
    if (!bOpen || lampService == null || lampService.getJposEntry() == null) {
      list.add("lamp driver state : not found or not opened");
      return list;
    }
    return lampService.driverInfo(list, jposExceptionCodeNamesStartWith, Lamp.class);
  }

  @Override
  public boolean getLamp(int lightNumber) throws JposException {
    // Delegates directly, without the checkConnection guard that the switch methods use.
    return lampService.getLamp(lightNumber);
  }

  @Override
  public String getCheckHealthText() throws JposException
  {
    return super.getCheckHealthText();
  }

  @Override
  public boolean isConnected() throws JposException {
    // Unlike checkConnection, this also asks the service. LampServiceImpl throws rather than
    // returning false when its channel is down.
    if (lampService == null) throw new JposException(JPOS_LAMP_CHECK_PROPERTY_ERROR, "Lamp service is not available during isConnected");
    return lampService.isConnected();
  }

  @Override
  public void removeDirectIOListener(DirectIOListener listener) {
    synchronized (directIOListeners) {
      directIOListeners.remove(listener);
    }
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    synchronized (statusUpdateListeners) {
      statusUpdateListeners.remove(listener);
    }
  }

  @Override
  protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException
  {
    // A null service while already open with a service is ignored, so the current service stays in
    // place.
    if (bOpen && this.service != null && service == null) {
      return;
    }
    try {
      // A service that is not a LampService raises ClassCastException, which is turned into a
      // JposException. The device is enabled right after the service is assigned.
      this.lampService = (LampService) service;
      lampService.setDeviceEnabled(true);
    } catch (ClassCastException cce) {
      throw new JposException(JPOS_LAMP_CHECK_PROPERTY_ERROR,"invalid service initialization. Baseservice type is wrong");
    }
  }

  @Override
  public void switchOff(int lightNumber) throws JposException {
    checkConnection();
    lampService.switchOff(lightNumber);
  }

  @Override
  public void switchOn(int lightNumber, int blinkOnCycle, int blinkOffCycle, int color, int alarm) throws JposException {
    checkConnection();
    lampService.switchOn(lightNumber, blinkOnCycle, blinkOffCycle, color, alarm);
  }
}
