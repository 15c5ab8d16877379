/*
 * Callbacks a service receives for reported errors and for device state changes.
 */
package de.quarolio.jpos.common_etl.service.impl;

import jpos.JposException;

public interface ServiceCallbacks {
    void errorMessage(int jposErrorCode,String errorMessage, Exception e) throws JposException;
    void stateChanged(int state);
}
