/*
 * Wraps an unanswered xTAC daemon call in a JposException with JPOS_E_OFFLINE, the same code as
 * the unavailable case, so callers see both as offline.
 */
package de.quarolio.jpos.common_etl.service.impl;

import jpos.JposConst;
import jpos.JposException;

public class XtacTimeoutException extends JposException {

    public XtacTimeoutException(Exception e) {
        this("xTAC daemon not answering", e);
    }

    public XtacTimeoutException(String message, Exception e) {
        super(JposConst.JPOS_E_OFFLINE, message, e);
    }
}
