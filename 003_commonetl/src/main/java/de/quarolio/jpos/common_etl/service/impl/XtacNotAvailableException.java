/*
 * Wraps a failure to reach the xTAC daemon in a JposException with error code JPOS_E_OFFLINE,
 * using a default message when none is given.
 */
package de.quarolio.jpos.common_etl.service.impl;

import jpos.JposConst;
import jpos.JposException;

public class XtacNotAvailableException extends JposException {

    public XtacNotAvailableException(Exception e) {
        this("xTAC daemon not available", e);
    }

    public XtacNotAvailableException(String message, Exception e) {
        super(JposConst.JPOS_E_OFFLINE, message, e);
    }

}
