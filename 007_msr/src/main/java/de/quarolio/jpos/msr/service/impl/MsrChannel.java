package de.quarolio.jpos.msr.service.impl;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import de.quarolio.jpos.common_etl.service.Syslog;

import java.io.IOException;
import java.util.Observable;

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

/**
 * this class holds the connection to the MSR - device and forwards data and errors reported by the
 * MsrChannelObserver to the service callback.
 */
public class MsrChannel extends Observable implements ChangeListener, ErrorListener
{
	//callback for the service
	private MsrServiceImpl.Callback callback;

	//the USB device (derived for HIDDevice through com.codeminders.hidapi)
	private HIDDeviceInfo hidDeviceInfo;

	//reads from the HID device in its own thread (and calls all listeners subscribed to data events)
	//holds HIDDevice
	private MsrChannelObserver inputHandler;

	//logger utility
	private Syslog logger=new Syslog();

	//magnetic stripe reader vendor id
	private String vendor_id;
	private Thread observerThread;
    
	/**
	 * Stores the settings and connects at once, so a newly constructed channel already has its
	 * reader thread started.
	 */
	public MsrChannel(String vendor_id,MsrServiceImpl.Callback callback) throws JposException
	{
		Syslog.debug("JPOSMsr: constructor");
		this.vendor_id=vendor_id;
		this.callback=callback;
		connectToUsb();
	}

	public void connectToUsb() throws JposException
	{
		Syslog.debug("JPOSMsr: connectToUsb start");
		try
		{
				//load HID Library
				Syslog.debug("JPOSMsr: loadNativeHIDLibrary");
				ClassPathLibraryLoader.loadNativeHIDLibrary();

				//set hidDeviceInfo member attribute to null. searching in devices. if hidDeviceInfo is null, inputHandler object will not be able to connect to a HID device
				hidDeviceInfo=null;

				Syslog.debug("JPOSMsr: Searching for HID-Device with VendorID="+vendor_id);

				//loop through all devices found to see if one matches our USB Device. If so, hidDeviceInfo is set accordingly
				for (HIDDeviceInfo curHidDeviceInfo : HIDManager.getInstance().listDevices())
				{
					// A failure on one device entry is ignored, so the search goes on with the
					// next entry.
					try
					{	
						if (curHidDeviceInfo!=null)
						{
							Syslog.debug("Found HID-Device, id: "+String.format("%04X",curHidDeviceInfo.getVendor_id())+":"+String.format("%04X",(curHidDeviceInfo.getProduct_id())));
							// Matching uses zero-padded lowercase hex, e.g. vendor 0x0ACD gives
							// "0acd", so vendor_id must be given in exactly that form. The debug
							// line above prints uppercase for the log only.
							String found_vendor_id=String.format("%04x",curHidDeviceInfo.getVendor_id());
							if(found_vendor_id.equals(vendor_id))
							{
								Syslog.debug("JPOSMsr found reader device");
								hidDeviceInfo=curHidDeviceInfo;
								// The first device with a matching vendor is used; any further
								// devices from the same vendor are ignored.
								break;
							}
						}
					}
					catch (Exception is)
					{
					}
				}
				// A missing device is reported as JPOS_E_NOHARDWARE, yet the observer below is
				// still created and started.
				if (hidDeviceInfo==null)
					callback.errorMessage(JposConst.JPOS_E_NOHARDWARE,"No supported MSR found in environment", null);
		}
		catch (Exception is)
		{
			// Failures while loading the native library or listing devices are reported as
			// JPOS_E_OFFLINE.
			Syslog.error("JPOSMsr: connectToUsb device failure"+is);
			callback.errorMessage(JposConst.JPOS_E_OFFLINE,"MsrChannel connectToUsb device failure", is);
		}
			//Input work is done in class MsrChannelObserver. Now pass the hidDeviceInfo object to our inputHandler
		inputHandler=new MsrChannelObserver(hidDeviceInfo, callback);

			//register this class for getting notifications for changes
		inputHandler.addChangeListener(this);

			//register this class for getting notifications for errors
		inputHandler.addErrorListener(this);

			//final thing to do is, to spawn the input handler which uses HIDDevice and registered listeners to indicate incoming data
		try 
		{
		    // The thread starts only after both listeners are registered, so no early data or
		    // error event goes unheard.
		    observerThread = new Thread(inputHandler);
		    observerThread.start();
		} catch (RuntimeException io) 
		{
			callback.errorMessage(JposConst.JPOS_E_FAILURE,io.getMessage(), null);
		}
}

	public void disconnectFromUsb() throws JposException
	{
		try 
		{
		    if(observerThread.isAlive())
		    {
				// The thread leaves its loop after the read in progress, which waits at most the
				// timeout; only then is the device closed. If closing throws, the failure goes to
				// the callback as JPOS_E_FAILURE.
				observerThread.interrupt();
				if (observerThread!=Thread.currentThread()) observerThread.join();
				inputHandler.stop();
	        }
		} catch (RuntimeException | InterruptedException io) 
		{
			callback.errorMessage(JposConst.JPOS_E_FAILURE,io.getMessage(), null);
		}
	}

	public void errorOccurred(ErrorEvent e)
	{
		callback.errorOccurred(e);
	}
	
	public boolean isConnected() throws JposException
	{
		// Each check opens a handle on the device and closes it again; an IOException is
		// reported as JPOS_E_OFFLINE and gives false.
		try
		{
			//see if a device connection can be established
			if (hidDeviceInfo==null) return false;

			//check whether the device can be opened
			HIDDevice probe=hidDeviceInfo.open();
			if (probe!=null)
			{
				probe.close();
				return true;
			}
			else return false;
	    }
	    catch (IOException io)
	    {
	    	callback.errorMessage(JposConst.JPOS_E_OFFLINE,null,io);
	    	return false;
	    }
	}
	
	//if something comes from the observer, then forward it to the application which instantiated this channel
	@Override
	public void stateChanged(ChangeEvent e) {
		// The observer always puts the read data into the event source as a String, which this
		// cast relies on.
		callback.stateChanged((String) e.getSource());
	}

	//opens the given USB device through libusb, throws if that fails
	private static DeviceHandle getDeviceHandle(Device device)
	{
		// LibUsb.open returns 0 on success; any other code is carried in the thrown
		// LibUsbException.
		DeviceHandle handle=new DeviceHandle();
		int result=LibUsb.open(device,handle);
		if (result!=0)
		{
			throw new LibUsbException("Unable to open USB device",result);
		}
		return handle;
	}

}
