package de.quarolio.jpos.backlight.service.impl;

import de.quarolio.jpos.backlight.control.Backlight;
import de.quarolio.jpos.backlight.service.BacklightConst;
import de.quarolio.jpos.backlight.service.BacklightService;
import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.impl.CommonServiceImpl;
import de.quarolio.jpos.common_etl.service.impl.XtacChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * The daemon works in raw brightness from 0 to maxBrightness, while this service exposes steps
 * from 0 to maxDimming.
 */
public class BacklightServiceImpl extends CommonServiceImpl implements BacklightService, BacklightConst {
    /**
     * Static, so it is shared by all instances; every open assigns it again.
     */
    private static XtacChannel xtacChannel;

    /**
     * -1 until the first brightness read; the control uses this to decide whether to read now.
     */
    private int actualDimming = -1;
    private Backlight.BacklightCallbacks backlightCallbacks;
    private Syslog logger = new Syslog();
    private int maxBrightness;
    private int maxDimming;

    public BacklightServiceImpl() {
        this.serviceName = "Backlight";
    }

    public void checkConnection() throws JposException {
        this.isConnected();
    }

    @Override
    public JposException createJposException(int jposErrorCode, String errorMessage, Exception cause) throws JposException {
        // Every error built here is also sent to DirectIO listeners as an "error" event, using the
        // cause's message when there is one. backlightCallbacks is set by open, and stays null when
        // open got callbacks of another type.
        if (backlightCallbacks != null) {
            backlightCallbacks.fireDirectIOEvent(new DirectIOEvent("error", 0, 0, (cause != null?cause.getMessage():errorMessage)));
        }
        return super.createJposException(jposErrorCode, errorMessage, cause);
    }

    /**
     * Raw brightness per step, using integer division. Example: maxBrightness 255 and maxDimming
     * 10 give 25, so raw 130 reads as step 5. If either value is zero, JposException is thrown
     * instead of dividing.
     */
    private int dimmingStepSize() throws JposException {
        if (this.maxBrightness == 0){
            Syslog.error("Wrong value : Max brightness is zero");
            throw this.createJposException(JPOS_BACKLIGHT_MAX_BRIGTHNESS_IS_ZERO, "Max brightness is zero", null);
        }
        if (this.maxDimming == 0){
            Syslog.error("Wrong value : Max dimming size is zero");
            throw this.createJposException(JPOS_BACKLIGHT_MAX_DIMMING_IS_ZERO, "Max dimming size is zero", null);
        }
        return this.maxBrightness / this.maxDimming;
    }

    @Override
    public int getActualBrightness() throws JposException {
        int actualValue = 0;
        try {
            // An unparsable daemon reply falls back to BACKLIGHT_DIMMING_DEFAULT, as raw brightness.
            actualValue = Integer.valueOf(xtacChannel.sendCommand(XtacCommand.BL_VALUE));
            Syslog.debug("Backlight dimming value is " + actualValue);
        } catch (NumberFormatException ne) {
            Syslog.error("xTAC daemon backlight dimming value was wrong. Set to BACKLIGHT_DIMMING_DEFAULT" +ne);
            actualValue = BACKLIGHT_DIMMING_DEFAULT * dimmingStepSize();
        }
        this.actualDimming = actualValue;
        // Every read publishes a "brightness_value" status update in steps, so each setter that
        // reads back also notifies status listeners.
        this.backlightCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("brightness_value", this.actualDimming / dimmingStepSize()));
        return  actualValue / dimmingStepSize();
    }

    /**
     * Returns the brightness value last read from the xtac-daemon.
     *
     * @return The last read brightness value. -1 if the actual brightness of the backlight was never queried.
     */
    @Override
    public int getActualDimming() {
        return this.actualDimming;
    }

    @Override
    public boolean getBacklight() throws JposException {
        // Any nonzero step counts as on. A raw value below one step reads as step 0 and therefore
        // as off.
        return this.getActualBrightness() != 0;
    }
    /**
     * @return The actual brightness-dimming-value.
     * @throws JposException
     */
    @Override
    public int getBacklightDimming() throws JposException {
        Syslog.debug("Get dimming value form xTAC daemon...");
        try {
            // Unlike getActualBrightness, this read neither updates actualDimming nor fires a
            // status event.
            int backlightDimmingValue = Integer.valueOf(xtacChannel.sendCommand(XtacCommand.BL_VALUE)).intValue();
            backlightDimmingValue = backlightDimmingValue / dimmingStepSize();
            Syslog.debug("Backlight dimming value is " + backlightDimmingValue);
            return backlightDimmingValue;
        } catch (NumberFormatException ne) {
            Syslog.error("xTAC daemon backlight dimming value was wrong. Set to BACKLIGHT_DIMMING_DEFAULT" +ne);
        }
        return this.getDefaultBacklightDimming();
    }

    @Override
    public int getDefaultBacklightDimming() throws JposException {
        int defaultDimmingValue;
        try {
            Syslog.debug("Reading default backlight dimming value form xTAC daemon...");
            // Multiplying before dividing keeps precision. Example: raw 128 with 10 steps and
            // maximum 255 gives 1280 / 255 = 5.
            defaultDimmingValue = Integer.valueOf(xtacChannel.sendCommand(XtacCommand.BL_DEFAULT_VALUE)).intValue() * this.maxDimming / this.maxBrightness;
            Syslog.debug("Default backlight dimming value is " + defaultDimmingValue);
        } catch (NumberFormatException ne) {
            Syslog.error("xTAC daemon default backlight dimming value was wrong. Set to BACKLIGHT_DIMMING_DEFAULT" +ne);
            // The fallback also changes the current level: it writes BACKLIGHT_DIMMING_DEFAULT and
            // returns the level read back.
            return this.setBacklightDimming(BACKLIGHT_DIMMING_DEFAULT);
        }
        return defaultDimmingValue;
    }

    private int getMaxBrightness() throws JposException {
        // Needs xtacChannel to be assigned. An unparsable reply escapes as NumberFormatException.
        this.maxBrightness = Integer.valueOf(xtacChannel.sendCommand(XtacCommand.BL_MAXIMUM_VALUE));
        return this.maxBrightness;
    }

    /**
     * Check the connection between the xtacd and the service.
     *
     * Every time, whenever this method is called, the connection will be checked. If it is connected,
     * the method returns true, if not, a JposException is thrown.
     * @return true, if the control is connected.
     * @throws JposException
     */
    @Override
    public boolean isConnected() throws JposException {
        // Failure throws instead of returning false, so true is the only possible return value.
        if (! xtacChannel.isConnected()){
            Syslog.error("Lamp channel is not opened");
            throw createJposException(JPOS_BACKLIGHT_SOCKET_NOT_OPEN, "Lamp not opened", null);
        }
        return true;
    }

    public void open(String logicalName, EventCallbacks cb) throws JposException {
        try {
            // A failure to set up logging is only logged, and open continues.
            Syslog.configureLogging((Integer) parsePropValue("syslog_base_log_level"));
        } catch (Exception e) {
            this.logger.error(e.getMessage());
        }
        try {
            // Set before the properties are read and the channel is set up, because
            // createJposException fires through these callbacks.
            this.backlightCallbacks = (Backlight.BacklightCallbacks) cb;
        } catch (ClassCastException cce){
            Syslog.error("Service open failed. Callback type is wrong " + cce);
            throw this.createJposException(JPOS_PROPERTY_NOT_FOUND, "Service open failed. Callback type is wrong", cce);
        }

        try {
            this.maxDimming = (Integer) parsePropValue("BACKLIGHT_DIMMING_MAX");
        } catch (JposException je){
            // JPOS_PROPERTY_NOT_FOUND is tolerated and leaves maxDimming at 0, which
            // dimmingStepSize rejects later. Any other error aborts open.
            if (je.getErrorCode() != JPOS_PROPERTY_NOT_FOUND){
                throw je;
            }
        }

        smokeTest();

        // Must come before getMaxBrightness, which sends its command over this channel.
        xtacChannel = XtacChannel.getInstance();    // open channel to xtac
        getMaxBrightness();
    }

    /**
     * Sets the backlight brightness value (0-maxDimming)
     * @param dimmingValue
     * @return The brightness value read back after storing
     * @throws JposException
     */
    @Override
    public synchronized int setBacklightDimming(int dimmingValue) throws JposException {
        Syslog.debug("Store dimming value to the xTAC daemon...");
        // Steps are converted to raw brightness by the step size; for example, step 4 with step
        // size 25 sends 100. Only an "ok" reply counts as success, and the level is then read
        // back. No range check is made here.
        if (xtacChannel.sendCommand(XtacCommand.BL_VALUE, Integer.toString(dimmingValue * dimmingStepSize())).equals("ok")){
            return getActualBrightness();
        } else {
            Syslog.error("Store new dimming value :" +dimmingValue + " failed");
            throw this.createJposException(JPOS_BACKLIGHT_SOCKET_ERROR, "Store new dimming value :" +dimmingValue + " failed", null);
        }
    }

    @Override
    public void setBacklightOff() throws JposException {
        Syslog.debug("Starting backlight off ...");
        // A failure here throws JposException directly, so no DirectIO error event is fired.
        if (xtacChannel.sendCommand(XtacCommand.BL_VALUE, Integer.toString(0)).equals("ok")) {
            Syslog.debug("Backlight is off");
            getActualBrightness();
        } else {
            Syslog.error("Backlight off failed");
            throw new JposException(JPOS_BACKLIGHT_SOCKET_ERROR, "backlight off failed");
        }
    }

    @Override
    public void setBacklightOn() throws JposException {
        Syslog.debug("Starting backlight on ...");
        // Switching on restores the stored default level, converted from steps to raw brightness.
        if (xtacChannel.sendCommand(XtacCommand.BL_VALUE, Integer.toString(getDefaultBacklightDimming()*dimmingStepSize())).equals("ok")) {
            Syslog.debug("Backlight is on");
            getActualBrightness();
        } else {
            Syslog.error("Backlight on failed");
            throw createJposException(JPOS_BACKLIGHT_SOCKET_ERROR, "backlight on failed", null);
        }
    }

    @Override
    public void setDefaultBacklightDimming(int dimmingValue) throws JposException {

        // The range is checked in steps before anything is sent to the daemon.
        if (dimmingValue < MIN_BRIGHTNESS){
            Syslog.error("The dimming value :" + dimmingValue + "less than " + maxDimming);
            throw createJposException(JPOS_BACKLIGHT_VALUE_TOO_SMALL, "The dimming value :" + dimmingValue + " less than " + this.maxDimming, null);
        } else if (dimmingValue > this.maxDimming){
            Syslog.error("The dimming value :" + dimmingValue + "greater than " + this.maxDimming);
            throw createJposException(JPOS_BACKLIGHT_VALUE_TOO_BIG, "The dimming value :" + dimmingValue + " greater than " + this.maxDimming, null);
        }

        Syslog.debug("Store default dimming ...");
        // Stored as raw brightness step * maxBrightness / maxDimming, rounded up so that it reads
        // back as the same step; for example, 5 * 255 / 10 gives 128. This is then read back.
        if (xtacChannel.sendCommand(XtacCommand.BL_DEFAULT_VALUE, Integer.toString((dimmingValue * this.maxBrightness + this.maxDimming - 1) / this.maxDimming)).equals("ok")) {
            Syslog.debug("Default dimming stored");
            getDefaultBacklightDimming();
        } else {
            Syslog.error("Store default dimming failed");
            throw createJposException(JPOS_BACKLIGHT_SOCKET_ERROR, "Store default dimming failed", null);
        }

    }

    /**
     * Declares BACKLIGHT_DIMMING_MAX as a required Integer property, together with default factory
     * and service class names, for the common check.
     */
    private void smokeTest() throws JposException {

        List<PropertyDefinition> checkList = new ArrayList<>();
        checkList.add(new PropertyDefinition("BACKLIGHT_DIMMING_MAX", Integer.class));

        final Map<String, String> defaultProperties = new HashMap<>();
        defaultProperties.put("serviceInstanceFactoryClass", "de.quarolio.jpos.backlight.loader.JposBacklightServiceFactory");
        defaultProperties.put("serviceClass", "de.quarolio.jpos.backlight.service.impl.BacklightServiceImpl");
        super.smokeTest(checkList, defaultProperties);
    }
}
