/*
 * Holds the backlight defaults and the device error codes 10001 to 10008 used in JposExceptions.
 */
package de.quarolio.jpos.backlight.service;

import de.quarolio.jpos.common_etl.service.CommonConst;

public interface BacklightConst extends CommonConst {
    /**
     * Counted in steps; when the raw value cannot be read, the service multiplies this by the step
     * size, for example 6 * 25 = 150.
     */
    public static final int BACKLIGHT_DIMMING_DEFAULT = 6;
    public static final int JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR = 10001;
    public static final int JPOS_BACKLIGHT_MAX_BRIGTHNESS_IS_ZERO = 10002;
    public static final int JPOS_BACKLIGHT_MAX_DIMMING_IS_ZERO = 10003;
    public static final int JPOS_BACKLIGHT_NOT_OPEN = 10004;
    public static final int JPOS_BACKLIGHT_SOCKET_ERROR = 10005;
    public static final int JPOS_BACKLIGHT_SOCKET_NOT_OPEN = 10006;
    public static final int JPOS_BACKLIGHT_VALUE_TOO_BIG = 10007;
    public static final int JPOS_BACKLIGHT_VALUE_TOO_SMALL = 10008;
    public static final int MIN_BRIGHTNESS = 0;
}
