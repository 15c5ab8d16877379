package de.quarolio.jpos.msr.service.impl;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;

import de.quarolio.jpos.common_etl.service.Syslog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * this class holds the connection to the HID device and reads from it
 */
public class MsrChannelObserver implements Runnable 
{
	private MsrServiceImpl.Callback callback;
	
	//list of change handlers that want to receive notifications for things that are changing
	private List<ChangeListener> changeListeners;

	//list of change handlers that want to receive notifications for errors
	private List<ErrorListener> errorListeners;

	//the "object identifier" of the connected HIDDevice
	private HIDDeviceInfo hidDeviceInfo;

	//the HIDDevice we are opening
	private HIDDevice hidDevice;
	private Syslog logger;

	/**
	 * hidDeviceInfo may be null; the device itself is opened lazily when run starts.
	 */
	public MsrChannelObserver(HIDDeviceInfo hidDeviceInfo,MsrServiceImpl.Callback callback)
	{
		this.hidDeviceInfo=hidDeviceInfo;
		changeListeners=new ArrayList<ChangeListener>();
		errorListeners=new ArrayList<ErrorListener>();
		this.callback=callback;
		logger=new Syslog();
	}

	public void addChangeListener(ChangeListener l)
	{
		changeListeners.add(l);
	}

	public void addErrorListener(ErrorListener l)
	{
		errorListeners.add(l);
	}

	public boolean isConnected() throws JposException
	{
		try
		{
			//see if a device connection can be established, and close the handle again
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
	    	throw new JposException(JposConst.JPOS_E_OFFLINE,io.getMessage());
	    }
	}
	
	/**
	 * Replaces hidDevice with a fresh handle. An open failure goes to the error listeners as
	 * JPOS_E_OFFLINE instead of being thrown.
	 */
	private void reconnect()
	{
		try
		{
			hidDevice=hidDeviceInfo.open();
		}
	    catch (IOException io)
	    {
			//send an error to all registered listeners
			ErrorEvent evt=new ErrorEvent(io.getMessage(),JposConst.JPOS_E_OFFLINE, 0,0,0);
			for (ErrorListener l:errorListeners) { l.errorOccurred(evt); }
	    }
	}

	/**
	 * Close failures are logged, their stack is printed, and they are rethrown unchecked to the
	 * caller.
	 */
	public void stop()
	{
			try 
			{
			    hidDevice.close();
			} catch (Exception io) 
			{
				logger.error("JPOSMsr:HIDDevice Close Exception"+io.getMessage());
				for(StackTraceElement s:io.getStackTrace()) { System.out.println(s.toString()); }
				throw new RuntimeException(io.getMessage());
			}
						
	}
	
	@Override
	public void run() 
	{
		logger.debug("JPOSMsr:Observer run");
		String os=null;
		try {
			if (hidDevice==null && hidDeviceInfo!=null) 
			{
				logger.debug("JPOSMsr:Observer hidDeviceInfo.open");
				hidDevice=hidDeviceInfo.open();
			}
			if (hidDevice!=null)
			{
				byte b[]=new byte[0];
				//loop left by an exception, or by the interrupt of disconnectFromUsb
				byte byteResult[]=new byte[0];
				byte[] result=new byte[0];
				while (!Thread.currentThread().isInterrupted())
				{
					// Outside Windows the data is read in 8-byte chunks; on Windows a single read
					// into a 350-byte buffer is taken.
					os = System.getProperty("os.name").toLowerCase();
					if (os.indexOf("win") == -1)
					{
						result=new byte[0];
						b=new byte[8];
						// The first read waits up to the callback timeout. Once data arrives,
						// follow-up reads wait 50 ms each and stop at the first read that returns
						// 0.
						int len=hidDevice.readTimeout(b,callback.getTimeout());
						if (len>0)
						{
							// Whole 8-byte buffers are appended, unused bytes included, e.g. a
							// 3-byte chunk adds 5 zero chars to the result.
							result=(new String(result)+new String(b)).getBytes();
							do
							{
								b=new byte[8];
								len=hidDevice.readTimeout(b,50);
								result=(new String(result)+new String(b)).getBytes();
							} while (len!=0);
						}
						byteResult=result;
					}
					else 
					{
						//we need enough size here
						b=new byte[350];
						int len=hidDevice.readTimeout(b,callback.getTimeout());
						byteResult=len>0?b:new byte[0];
					}
					// On both paths an empty result means the first read timed out without data.
					if (new String(byteResult).length()>0)
					{
						//we read something..
						ChangeEvent evt=new ChangeEvent(new String(byteResult));
						for(ChangeListener l:changeListeners) { l.stateChanged(evt); }
					} 
					else if (!isConnected() && hidDeviceInfo!=null)
					{
						//if we can't read something in the specified timespan and the device can't be opened,
						//we report an error condition
						ErrorEvent evt=new ErrorEvent("MSR reader port is not open",JposConst.JPOS_E_OFFLINE,0,0,0);
						for (ErrorListener l:errorListeners) { l.errorOccurred(evt); }
					}
				}
			}
			else 
			{
				logger.debug("JPOSMsr:Observer MSR reader port is not open");
				ErrorEvent evt=new ErrorEvent("MSR reader port is not open",JposConst.JPOS_E_OFFLINE,0,0,0);
				for (ErrorListener l:errorListeners) { l.errorOccurred(evt); }
			}
		} 
		catch (Exception io) 
		{
			// Any exception ends the endless loop and this thread, rethrown as a RuntimeException
			// carrying only the message.
			logger.error("JPOSMsr:Observer Exception"+io.getMessage());
			for(StackTraceElement s:io.getStackTrace()) { System.out.println(s.toString()); }
			throw new RuntimeException(io.getMessage());
		}
	}

}
