/*
 * Receives each event decoded from the xTAC event stream, and the error that ends that stream.
 */
package de.quarolio.jpos.common_etl.service;

import de.quarolio.jpos.common_etl.service.impl.XtacNotAvailableException;

import jpos.JposException;

public interface XtacListener {
    void fire(XtacEvent event, String... params);
    void onError(XtacNotAvailableException ex) throws JposException;
}
