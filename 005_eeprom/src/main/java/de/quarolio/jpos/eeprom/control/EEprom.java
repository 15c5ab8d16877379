/*
 * Client-side control for a device that reports host configuration values. Each getter checks that
 * a service is attached and connected, then forwards the call to the EEpromService set by
 * setDeviceService. The direct-IO and status-update listener lists live here and are changed
 * through the add and remove methods. The inner EpromCallbacks class is handed to the service and
 * delivers events to these lists under the same list locks. close releases the service and empties
 * both lists, after which every getter fails in checkConnection until a new service is set.
 */
package de.quarolio.jpos.eeprom.control;

import de.quarolio.jpos.eeprom.service.EEpromConst;
import de.quarolio.jpos.eeprom.service.EEpromService;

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

public class EEprom extends BaseJposControl implements EEpromControl114, EEpromConst {

  private EEpromService epromService;

  /**
   * Both lists are created here because the add, remove and fire methods use them without null
   * checks from construction on.
   */
  public EEprom() {
    this.directIOListeners = new CopyOnWriteArrayList<>();
    this.statusUpdateListeners = new CopyOnWriteArrayList<>();
  }

  @Override
  public void addDirectIOListener(DirectIOListener directIOListener) {
    synchronized (this.directIOListeners) {
      this.directIOListeners.add(directIOListener);
    }

  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
    synchronized (this.statusUpdateListeners) {
      this.statusUpdateListeners.add(statusUpdateListener);
    }
  }

  /**
   * There are two failure paths. A null service gives JPOS_EPROM_CHECK_PROPERTY_ERROR, and a
   * detached channel is reported by isConnected throwing. Its boolean result is ignored, so only
   * an exception stops the caller.
   */
  private void checkConnection() throws JposException {
    if (epromService == null) {
      throw new JposException(JPOS_EPROM_CHECK_PROPERTY_ERROR, "EEprom service is not available during checkConnection");
    }
    epromService.isConnected();
  }

  @Override
  public synchronized void close() throws JposException {
    super.close();
    epromService.close();
    this.directIOListeners.clear();
    this.statusUpdateListeners.clear();
    epromService = null;
  }

  protected EventCallbacks createEventCallbacks() {
    return new EpromCallbacks();
  }

  @Override
  public List<String> driverInfo() throws JposException {
    List<String> list = new ArrayList<String>();
    if (!bOpen || epromService == null || epromService.getJposEntry() == null) {
      list.add("eeprom driver state : not found or not opened");
      return list;
    }
    return epromService.driverInfo(list, "JPOS_EEROM", EEprom.class);
  }

  protected List<StatusUpdateListener> statusUpdateListeners;

  protected List<DirectIOListener> directIOListeners;

  @Override
  public String getDev() throws JposException {
    checkConnection();
    return epromService.getDev();
  }

  @Override
  public String getHostId() throws JposException {
    checkConnection();
    return epromService.getHostId();
  }

  @Override
  public String getShop() throws JposException {
    checkConnection();
    return epromService.getShop();
  }

  @Override
  public String getSub() throws JposException {
    checkConnection();
    return epromService.getSub();
  }

  @Override
  public String getSernoXtac() throws JposException {
    checkConnection();
    return epromService.getSernoXtac();
  }

  @Override
  public String getSernoDock() throws JposException {
    checkConnection();
    return epromService.getSernoDock();
  }
  /**
   * Not declared by EEpromControl114, so callers must hold the EEprom type to reach it.
   */
  public String getSernoDockXt() throws JposException {
      checkConnection();
    return epromService.getSernoDockXt();
  }
  @Override
  public String getSernoCarr() throws JposException {
    checkConnection();
    return epromService.getSernoCarr();
  }


  @Override
  public void removeDirectIOListener(DirectIOListener directIOListener) {
    synchronized (this.directIOListeners) {
      this.directIOListeners.remove(directIOListener);
    }
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
    synchronized (this.statusUpdateListeners) {
      this.statusUpdateListeners.remove(statusUpdateListener);
    }
  }

  /**
   * A null service while already open with a service is ignored, which keeps the current one.
   * Otherwise the service must be an EEpromService, and it is enabled at once. Any other type
   * becomes JPOS_EPROM_CHECK_PROPERTY_ERROR.
   */
  protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
    if (bOpen && this.service != null && service == null) {
      return;
    }
    try {
      epromService = ((EEpromService) service);
      epromService.setDeviceEnabled(true);
    } catch (ClassCastException cce) {
      throw new JposException(JPOS_EPROM_CHECK_PROPERTY_ERROR, "invalid service initialization. Baseservice type is wrong");
    }
  }

  /**
   * Non-static inner class, so its fire methods reach the enclosing control's listener lists. Only
   * direct-IO and status-update events are delivered; the other event kinds throw
   * UnsupportedOperationException.
   */
  public class EpromCallbacks implements EventCallbacks {
    protected EventCallbacks createEventCallbacks() {
      return new EpromCallbacks();
    }

    public void fireDataEvent(DataEvent de) {
      throw new UnsupportedOperationException("Method fireDataEvent not supported");
    }

    public void fireDirectIOEvent(DirectIOEvent dioe) {
      // Delivery holds the same lock as add and remove, so other threads cannot change the list
      // meanwhile. The list is copy-on-write, so a listener may add or remove a listener during
      // delivery.
      synchronized (directIOListeners) {
        directIOListeners.forEach(l -> l.directIOOccurred(dioe));
      }
    }

    public void fireErrorEvent(ErrorEvent ee) {
      throw new UnsupportedOperationException("Method fireErrorEvent not supported");
    }

    public void fireOutputCompleteEvent(OutputCompleteEvent oce) {
      throw new UnsupportedOperationException("Method fireOutputCompleteEvent not supported");
    }

    public void fireStatusUpdateEvent(StatusUpdateEvent sue) {
      // Same lock-then-iterate delivery as fireDirectIOEvent.
      synchronized (statusUpdateListeners) {
        statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(sue));
      }
    }

    public BaseControl getEventSource() {
      return EEprom.this;
    }
  }
}
