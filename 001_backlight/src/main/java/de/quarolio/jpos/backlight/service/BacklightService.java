package de.quarolio.jpos.backlight.service;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.common_etl.service.CommonService;

import jpos.JposException;

/**
 * Service side of the backlight. Implementations also receive their JposEntry from the loader
 * factory.
 */
public interface BacklightService extends CommonService, JposCommonServiceInstanceFactory {
    /**
     * Reads the current brightness from the daemon and returns it in dimming steps. It also caches
     * the value for getActualDimming.
     */
    int getActualBrightness() throws JposException;

    /**
     * Returns the brightness value last read from the xtac-daemon.
     *
     * @return The last read brightness value. -1 if the actual brightness of the backlight was never queried.
     * @throws JposException
     */
    int getActualDimming() throws JposException;

    /**
     * <pre>
     * Reads the actual brightness and returns true if it is greater than 0.
     * </pre>
     * @return true if this Backlight is on.
     * @throws JposException
     */
    boolean getBacklight() throws JposException;

    /**
     * <pre>
     * Get's the actual backlight-dimming-value from the IPC-server. The result is a value between 0 and the BACKLIGHT-DIMMING-MAX value from the configuration.
     * </pre>
     * @return The actual brightness-dimming-value.
     * @throws JposException
     */
    int getBacklightDimming() throws JposException;

    /**
     * Default level converted to dimming steps.
     */
    int getDefaultBacklightDimming() throws JposException;

    /**
     * Check the connection between the xtacd and the service.
     *
     * Every time, whenever this method is called, the connection will be checked. If it is connected,
     * the method returns true, if not, a JposException is thrown.
     * @return true, if the control is connected.
     * @throws JposException
     */
    boolean isConnected() throws JposException;

    /**
     * Returns the level read back after storing.
     */
    int setBacklightDimming(int dimmingValue) throws JposException;

    void setBacklightOff() throws JposException;

    void setBacklightOn() throws JposException;

    /**
     * Accepts 0 to BACKLIGHT_DIMMING_MAX; values outside that range throw.
     */
    void setDefaultBacklightDimming(int dimmingValue) throws JposException;
}
