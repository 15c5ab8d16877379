/*
 * Channels use these to raise JavaPOS errors and report new device states.
 */
package de.quarolio.jpos.msr.service.impl;

import jpos.JposException;

public interface ServiceCallbacks {
	public void errorMessage(int jposErrorCode, String errorMessage, Exception e) throws JposException;
	public void stateChanged(String newState);
}
