package de.quarolio.jpos.backlight.control;

import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateListener;

/**
 * Contract the Backlight control offers to applications. Dimming values are steps from 0 to
 * BACKLIGHT_DIMMING_MAX, not raw brightness.
 */
public interface BacklightControl114 extends BaseControl {

    /**
     * Register a {@link jpos.events.DirectIOListener}.
     *
     * @param l listener
     */
    void addDirectIOListener(DirectIOListener l);

    /**
     * Register a {@link jpos.events.StatusUpdateListener}.
     *
     * @param l listener
     */
    void addStatusUpdateListener(StatusUpdateListener l);

    /**
     * Returns driver description lines; when not opened, the list holds a single status line.
     */
    List<String> driverInfo() throws JposException;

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
     * Default level in dimming steps; switching the backlight on restores it.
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
     * Unregister a {@link DirectIOListener}.
     *
     * @param l listener to remove
     */
    void removeDirectIOListener(DirectIOListener l);

    /**
     * Unregister a {@link StatusUpdateListener}.
     *
     * @param l listener to remove
     */
    void removeStatusUpdateListener(StatusUpdateListener l);

    /**
     * Writes brightness 0.
     */
    void setBacklightOff() throws JposException;

    /**
     * Writes the stored default level.
     */
    void setBacklightOn() throws JposException;

    /**
     * Returns the level read back after storing.
     */
    int setBacklightDimming(int value) throws JposException;

    /**
     * Values below 0 or above BACKLIGHT_DIMMING_MAX are rejected with JposException.
     */
    void setDefaultBacklightDimming(int value) throws JposException;
}
