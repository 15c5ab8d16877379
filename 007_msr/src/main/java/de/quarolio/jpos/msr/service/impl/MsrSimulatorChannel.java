/*
 * Replaces the USB connection with a Swing dialog so the service runs without hardware.
 * connectToUsb builds, packs and shows an MsrMainDialog, and disconnectFromUsb disposes it.
 * getDialog exposes the dialog so the service can read the track text and hook up its buttons.
 * Change events are forwarded to the service Callback with their source as the state string, and
 * the simulator read then uses the dialog fields.
 */
package de.quarolio.jpos.msr.service.impl;

import com.codeminders.hidapi.HIDDeviceInfo;

import de.quarolio.jpos.common_etl.service.Syslog;

import java.io.IOException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

import org.usb4java.Device;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class MsrSimulatorChannel extends MsrChannel
		implements ChangeListener,ErrorListener {

	private MsrServiceImpl.Callback callback;
	private HIDDeviceInfo hidDeviceInfo;
	private Syslog logger = new Syslog();
	
	private MsrMainDialog dialog;
	
	
	public MsrSimulatorChannel(String vendor_id, MsrServiceImpl.Callback callback) throws JposException{
		super(vendor_id,callback);
		this.callback=callback;
	}
	@Override
	public void connectToUsb() throws JposException {
		logger.debug("JPOSMsr: connectToUsb start");
		try {
	        dialog = new MsrMainDialog(this);
	        dialog.pack();
	        dialog.setVisible(true);
		} catch (Exception ex) {
			logger.error("JPOSMsr: connectToUsb device failure" + ex);
			// errorMessage throws, so a dialog failure ends connectToUsb with a JposException.
			callback.errorMessage(JposConst.JPOS_E_OFFLINE,
					"MsrChannel connectToUsb device failure", ex);
		} 

	}
	@Override
	public void disconnectFromUsb() throws JposException {
		logger.debug("JPOSMsr: disconnectToUsb start");
		// The next connect opens a new dialog.
		dialog.dispose();
	}

	@Override
	public void errorOccurred(ErrorEvent e) {
		callback.errorOccurred(e);
	}

	@Override
	public boolean isConnected() throws JposException {
		try {
			// hidDeviceInfo is not set anywhere in this class, so this branch makes the simulator
			// report itself connected.
			if (hidDeviceInfo==null) {
				return true;
			}
			return (hidDeviceInfo.open()!=null);
		} catch (IOException io) {
			callback.errorMessage(JposConst.JPOS_E_OFFLINE, null, io);
			return false;
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The source must be a String; the service sends "Simulator" or "Dialog".
		callback.stateChanged((String) e.getSource());
		
	}
	


	

	private static DeviceHandle getDeviceHandle(Device device) {
		DeviceHandle handle = new DeviceHandle();
		// libusb returns 0 on success; any other code becomes a LibUsbException carrying that
		// code.
		int result = LibUsb.open(device, handle);
		if (result != 0) {
			throw new LibUsbException("Unable to open USB device", result);
		}
		return handle;
	}
	
	public MsrMainDialog getDialog() {
		return dialog;
	}

	
}
