/*
 * Extends the JavaPOS constants with this project's error codes and the one device version the
 * services accept.
 */
package de.quarolio.jpos.common_etl.service;

import jpos.JposConst;

public interface CommonConst extends JposConst {
    public static final int JPOS_PROPERTY_NOT_FOUND = 90000;
    public static final int JPOS_ILLEGAL_VERSION_COMBINATION = 90001;
    public static final int JPOS_SOCKET_ERROR = 90002;
    public static final int JPOS_PROPERTY_ERROR =90003;


    /**
     * versionCheck compares the parsed jposVersion property with this value.
     */
    public static final int deviceVersion114 = 1014000;


}
