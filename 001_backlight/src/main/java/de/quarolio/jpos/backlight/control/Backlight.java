/*
 * Implements the backlight control that applications call. Each dimming and on/off call is passed
 * to a BacklightService installed by setDeviceService, and that service reports back through a
 * BacklightCallbacks instance. Brightness is exchanged as steps, where a step is the raw
 * brightness divided by maxBrightness / maxDimming. Listeners are kept in copy-on-write lists that
 * are locked both when they change and while an event is delivered. isConnected throws once the
 * service reference is null, as it is before setDeviceService and after close.
 */
package de.quarolio.jpos.backlight.control;

import de.quarolio.jpos.backlight.service.BacklightConst;
import de.quarolio.jpos.backlight.service.BacklightService;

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
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public class Backlight extends BaseJposControl implements BacklightControl114, BacklightConst {
    private BacklightService backlightService;
    protected List<DataListener> dataEventListeners;
    protected List<DirectIOListener> directIOListeners;
    /**
     * Filled here rather than in the constructor like the other two lists; every list is a
     * CopyOnWriteArrayList, so each delivery iterates a snapshot.
     */
    protected List<StatusUpdateListener> statusUpdateListeners = new CopyOnWriteArrayList<>();

    /**
     * Handed to the service as its EventCallbacks; the service's open casts to this type, and
     * getEventSource makes events name the enclosing Backlight as their source.
     */
    public class BacklightCallbacks implements EventCallbacks {
        protected EventCallbacks createEventCallbacks() {
            return new BacklightCallbacks();
        }

        public void fireDataEvent(DataEvent e){
            // Listeners run while the list lock is held. The lists are copy-on-write, so a listener
            // may add or remove a listener of the same kind from inside its callback.
            synchronized (dataEventListeners) {
                dataEventListeners.forEach(l -> l.dataOccurred(e));
            }
        }

        public void fireDirectIOEvent(DirectIOEvent e){
            synchronized (directIOListeners) {
                directIOListeners.forEach(l -> l.directIOOccurred(e));
            }
        }

        public void fireErrorEvent(ErrorEvent e){
            throw new UnsupportedOperationException("Method fireErrorEvent not supported");
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e){
            throw new UnsupportedOperationException("Method fireOutputCompleteEvent not supported");
        }

        /**
         * The service fires a "brightness_value" event here each time it reads the brightness,
         * carrying the step value; for example, raw 128 with step size 25 gives 5.
         */
        public void fireStatusUpdateEvent(StatusUpdateEvent e){
            synchronized (statusUpdateListeners) {
                statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(e));
            }
        }

        public BaseControl getEventSource(){
            return Backlight.this;
        }
    }

    public Backlight() {
        this.directIOListeners = new CopyOnWriteArrayList<>();
        this.dataEventListeners = new CopyOnWriteArrayList<>();
    }

    public void addDataListener(DataListener l) {
        // Locks the same object used while firing, so a registration from another thread waits
        // until a running delivery ends.
        synchronized (dataEventListeners) {
            dataEventListeners.add(l);
        }
    }

    public void addDirectIOListener(DirectIOListener l) {
        synchronized (directIOListeners) {
            directIOListeners.add(l);
        }
    }

    @Override
    public void addStatusUpdateListener(StatusUpdateListener l) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.add(l);
        }
    }

    /**
     * Its effect comes from isConnected, which throws when no service is set; the service's own
     * check throws JPOS_BACKLIGHT_SOCKET_NOT_OPEN when its channel is down.
     */
    private void checkConnection() throws JposException {

        if (! isConnected()){
        }
    }

    @Override
    public synchronized void close() throws JposException {
        // The base control is closed before the service, and the service reference is cleared
        // last, so isConnected reports the missing service afterwards.
        super.close();
        this.backlightService.close();
        this.directIOListeners.clear();
        this.statusUpdateListeners.clear();
        this.backlightService = null;
    }

    /**
     * Must return BacklightCallbacks, because the service's open casts the callbacks to that class
     * and otherwise fails with JPOS_PROPERTY_NOT_FOUND.
     */
    protected EventCallbacks createEventCallbacks() {
        return new BacklightCallbacks();
    }

    @Override
    public List<String> driverInfo() throws JposException {
        List<String> list = new ArrayList<String>();

        // Service details are returned only when the control is open and the service has a
        // JposEntry; otherwise the list holds one status line.
        if (this.bOpen && backlightService != null && backlightService.getJposEntry() != null){
            return backlightService.driverInfo(list, "JPOS_BACKLIGHT", Backlight.class);
        } else {
            list.add("eeprom driver state : not found or not opened");
            return list;
        }
    }


    private int getActualBrightness() throws JposException {
        if (! isConnected()){
        }
        return this.backlightService.getActualBrightness();
    }

    @Override
    public boolean getBacklight() throws JposException {
        return this.backlightService.getBacklight();
    }

    @Override
    public int getBacklightDimming() throws JposException {
        // actualDimming is -1 until the first brightness read. In that case getActualBrightness
        // reads and caches the raw value and fires a status event; otherwise the service reads the
        // value afresh. Both return steps: with maxBrightness 255 and maxDimming 10 the step size
        // is 25, so raw 128 gives 5.
        if (this.backlightService.getActualDimming() == -1){
            return getActualBrightness();
        } else {
            return this.backlightService.getBacklightDimming();
        }
    }

    @Override
    public int getDefaultBacklightDimming() throws JposException {
        return this.backlightService.getDefaultBacklightDimming();
    }

    @Override
    public boolean isConnected() throws JposException {
        if (backlightService == null){
            throw new JposException(JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR, "Backlight service is not available during checkConnection");
        }
        return backlightService.isConnected();
    }

    public void removeDataListener(DataListener l) {
        synchronized (dataEventListeners) {
            dataEventListeners.remove(l);
        }
    }

    public void removeDirectIOListener(DirectIOListener l) {
        synchronized (directIOListeners) {
            directIOListeners.remove(l);
        }
    }

    @Override
    public void removeStatusUpdateListener(StatusUpdateListener l) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.remove(l);
        }
    }

    @Override
    public int setBacklightDimming(int dimmingValue) throws JposException {
        checkConnection();
        // The step is multiplied by the step size before it is sent, so with step size 25 a value
        // of 4 is written as 100; the step read back is returned.
        return backlightService.setBacklightDimming(dimmingValue);
    }

    @Override
    public void setBacklightOff() throws JposException {
        checkConnection();
        backlightService.setBacklightOff();
    }

    @Override
    public void setBacklightOn() throws JposException {
        checkConnection();
        backlightService.setBacklightOn();
    }

    @Override
    public void setDefaultBacklightDimming(int dimmingValue) throws JposException {
        checkConnection();
        backlightService.setDefaultBacklightDimming(dimmingValue);
    }

    protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
        // When the control is open with a service and null is passed, the current service is kept,
        // so backlightService is still there for close to call.
        if (bOpen && super.service != null && service == null){
            return; // do not reset service on close
        }
        try {
            // A service of another type fails the cast and is reported as
            // JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR; an accepted service is enabled at once.
            this.backlightService = (BacklightService) service;
            this.backlightService.setDeviceEnabled(true);
        } catch (ClassCastException cce){
            throw new JposException(JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR, "invalid service initialization. Baseservice type is wrong");
        }
    }

}
