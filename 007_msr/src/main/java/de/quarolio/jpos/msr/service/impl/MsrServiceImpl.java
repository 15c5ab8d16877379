/*
 * Implements the JavaPOS magnetic stripe reader service on top of either a USB reader channel or a
 * Swing simulator channel, chosen in open from the mode_simulator property. open must run first:
 * it stores the MsrCallbacks that every event method uses, builds the channel with an inner
 * Callback, and turns enabled and auto-disable on. When the channel reports a new state,
 * Callback.stateChanged acts only while enabled: it fires a status event and passes the state to
 * checkResult. checkResult either parses a reader message or reads the simulator dialog into the
 * track fields. A successful read fires a DataEvent with the packed track lengths and, with
 * auto-disable on, disables the service until it is enabled again; failures go out as error and
 * DirectIO events through createJposException.
 */
package de.quarolio.jpos.msr.service.impl;

import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.impl.CommonServiceImpl;
import de.quarolio.jpos.msr.control.Msr;
import de.quarolio.jpos.msr.service.MsrConst;
import de.quarolio.jpos.msr.service.MsrService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Holds the last swipe's track strings, which the getTrack methods return and each read replaces,
 * and an enabled flag that decides whether channel state changes are processed at all.
 */
public class MsrServiceImpl
extends CommonServiceImpl
implements MsrService, MsrConst, ActionListener {
	/**
	 * Set in open by casting the supplied callbacks; the set methods and both read paths call it
	 * without a null check, so they need open to have succeeded.
	 */
	private Msr.MsrCallbacks msrCallbacks;
	private MsrChannel msrChannel;
	private int timeout;
	protected boolean isAutoDisable;
	protected boolean isEnabled;
	
	
	
	/**
	 * Bridge the channel calls back into; as an inner class it reads the service's enabled flag
	 * and callbacks directly.
	 */
	class Callback implements ServiceCallbacks {

		@Override
		public void errorMessage(int jposErrorCode, String errorMessage, Exception e)
				throws JposException {
			// Builds the exception through the service, so the error and DirectIO events fire,
			// then throws it.
			throw createJposException(jposErrorCode, errorMessage, e);
		}

		public void errorOccurred(ErrorEvent e) {
			msrCallbacks.fireErrorEvent(e);
		}

		public int getTimeout() {
			try {
				// Any parse failure, including a missing property, yields a timeout of 0.
				return (int) parsePropValue("TIMEOUT");
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public void stateChanged(String newState) {
			// While disabled every state change is dropped; after an auto-disable that lasts until
			// setEnabled(true).
			if (isEnabled) {
				msrCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(newState,
						1));
				try {
					// createJposException has already fired the error events by the time
					// checkResult throws, so swallowing here loses no report to the application.
					checkResult(newState);
				} catch (Exception e) {
					// we do not do anything here, the errors are processed in
					// the checkResult method.
				}
			}

		}
		
	}

	// test only
	public enum ErrorState {
		/**
		 * Simulated failure to report on the next simulator read; null means a normal read from
		 * the dialog text.
		 */
		Track1ErrorDecode, Track2ErrorDecode, Track3ErrorDecode, Track1NoStartSentinel, Track2NoStartSentinel, Track3NoStartSentinel, Track1NoEndSentinel, Track2NoEndSentinel, Track3NoEndSentinel 
	};
	private static final byte[] ZERO_LENGTH_BYTE_ARRAY = new byte[0];

	private boolean readTrack1;
	private boolean readTrack2;
	private boolean readTrack3;
	private String track1Data = "";
	private String track2Data;
	private String track3Data;
	private String track1DiscretionaryData;
	private String track2DiscretionaryData;
	private int tracksToRead;
	
	private Syslog logger;
	// test
	private ErrorState errorState=null;
	/**
	 * Set in open from mode_simulator; decides which checkResult variant runs and which channel
	 * class is built.
	 */
	private boolean modeSimulator=false;
	
	
	public MsrServiceImpl() {
		logger = new Syslog();
	    logger.debug("JPOSMsr:MsrServiceImpl"  ) ;

    }
	
	public void checkConnection() throws JposException {
		if (!msrChannel.isConnected()) {
			throw createJposException(JPOS_E_OFFLINE, "Msr not opened", null);
		}
	}

	private void resetSwipeData() {
		track1Data = "";
		track2Data = "";
		track3Data = "";
		track1DiscretionaryData = "";
		track2DiscretionaryData = "";

	}
	/**
	 * Entry point for every processed state change; both variants fill the track fields and fire
	 * their events themselves.
	 */
	private void checkResult(String message) throws JposException {
		if (isModeSimulator()) {
			checkResultSimulator(message);
		} else {
			checkResultReader(message);
		}
	}
	/**
	 * Parses a reader message with a 7-byte header (bytes 0 to 2 hold the decode-error flag in bit
	 * 0 for tracks 1 to 3, bytes 3 to 5 the track lengths, byte 6 the card encode type), followed
	 * by three 110-wide slots starting at offsets 7, 117 and 227.
	 */
	private void checkResultReader(String message) throws JposException {
	    logger.debug("JPOSMsr:Observer run"  ) ;
		try {
			int statval;
			// Header values come from the encoded bytes while track text is cut from the String by
			// char offsets, so the two line up only when each header char encodes to one byte.
			byte[] mbytes = message.getBytes();
			boolean track1_decode_error = (mbytes[0] & 1) != 0;
			boolean track2_decode_error = (mbytes[1] & 1) != 0;
			boolean track3_decode_error = (mbytes[2] & 1) != 0;
			logger.debug("JPOSMsr:checkResult"
					+" decode_err t1:" + track1_decode_error
					+" t2:" + track2_decode_error
					+" t3:" + track3_decode_error
					);
			
			// Track exists and decode ok(110) -> track_d=110 -> track_data_length=110d 
			// Track no-exists -> track_d=0 -> track_data_length=0
			// Track exists and decode error -> track_d=110, stat(1bit)=1 -> track_data_length=110d 
			int track1_data_length = mbytes[3];
			// A slot holds at most 110 chars, so a larger length is capped; for example 120
			// becomes 110, and the substring below stays inside the slot.
			if (track1_data_length > 110) {
				track1_data_length=110 ; // decode error
			}
			int track2_data_length = mbytes[4];
			if (track2_data_length > 110) {
				track2_data_length=110 ; // decode error
			}
			int track3_data_length = mbytes[5];
			if (track3_data_length > 110) {
				track3_data_length=110 ; // decode error
			}
			logger.debug("JPOSMsr:checkResult"
					+" data_length t1:" + track1_data_length
					+" t2:" + track2_data_length
					+" t3:" + track3_data_length
					);

			// Packs the three lengths one byte each into the DataEvent status: track 1 at 76,
			// track 2 at 37 and track 3 at 0 give 0x254C.
			statval = (track3_data_length << 16) + (track2_data_length << 8)
					+ track1_data_length;
			logger.debug("JPOSMsr:checkResult"
					+" statval:" + Integer.toHexString(statval)
					) ;
			int card_encode_type = mbytes[6];

			logger.debug("JPOSMsr:message len:"+message.length()) ;

			// Tracks are checked in the order 1, 2, 3 and the first failure throws, so later
			// tracks are not updated on that swipe.
			if (track1_decode_error) {
				track1Data = "";
				msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
						"trackread", 1, card_encode_type,
						"error"));
				throw createJposException(207, "Track1 Decode Error", null);
			}
			// read track1
			if (track1_data_length==0) {
				track1Data = "";				
			} else {
				// Slot 1 starts right after the header; a length of 76 takes chars 7 to 82, which
				// must begin with '%' and end with '?', and the 74 chars between the sentinels are
				// stored.
				String tr = message.substring(7, 7+track1_data_length);
				if (tr.charAt(0) != '%') {
					throw createJposException(201, "Track1 No Start Sentinel", null);				
				} 
				if (tr.charAt(tr.length()-1) != '?') {
					throw createJposException(204, "Track1 No End Sentinel", null);				
				} 
				track1Data = tr.substring(1, tr.length()-1);

				logger.debug("JPOSMsr:checkResult"
						+" track1 length:" + track1Data.length()
						) ;
			}

			if (track2_decode_error) {
				track2Data = "";
				msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
						"trackread", 2, card_encode_type,
						"error"));
				throw createJposException(208, "Track2 Decode Error", null);
			}
			// read track2
			if (track2_data_length==0) {
				track2Data = "";				
			} else {
				// Slot 2 begins 110 chars after slot 1, and its start sentinel is ';'.
				String tr = message.substring(117, 117+track2_data_length);
				if (tr.charAt(0) != ';') {
					throw createJposException(202, "Track2 No Start Sentinel", null);				
				} 
				if (tr.charAt(tr.length()-1) != '?') {
					throw createJposException(205, "Track2 No End Sentinel", null);				
				} 
				track2Data = tr.substring(1, tr.length()-1);

				logger.debug("JPOSMsr:checkResult"
						+" track2 length:" + track2Data.length()
						) ;
				
			}

			if (track3_decode_error) {
				track3Data = "";
				msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
						"trackread", 3, card_encode_type,
						"error"));
				throw createJposException(209, "Track3 Decode Error", null);
			}
			// read track3
			if (track3_data_length==0) {
				track3Data = "";				
				logger.debug("track3_data_length==0");
			} else {
				String tr = message.substring(227, 227+track3_data_length);
				// Track 3 accepts either '+' or ';' as its start sentinel.
				if (tr.charAt(0) != '+' && tr.charAt(0) != ';') {
					throw createJposException(203, "Track3 No Start Sentinel", null);				
				} 
				if (tr.charAt(tr.length()-1) != '?') {
					throw createJposException(206, "Track3 No End Sentinel", null);				
				} 
				track3Data = tr.substring(1, tr.length()-1);

				logger.debug("JPOSMsr:checkResult"
						+" track3 length:" + track3Data.length()
						) ;
				
			}
			

			// A swipe where all three lengths are zero is reported as a blank card failure.
			if (track1_data_length+track2_data_length+track3_data_length== 0) {
				throw createJposException(JPOS_E_FAILURE, "Read blank card ", null);
			}
			
			if (statval != 0)
				msrCallbacks.fireDataEvent(new DataEvent(this, statval));
			// Auto-disable stops further state changes from being processed until the application
			// enables the service again.
			if (isAutoDisable)
				setEnabled(false);

		} catch (Exception e) {
			logger.error("JPOSMsr: checkResultReaderexception:"+e.getMessage());
			// JposExceptions already fired their events when they were created, so they pass
			// through unchanged; anything else, such as an index error from a short message, is
			// wrapped as JPOS_E_FAILURE, which fires the events at that point.
			if (e instanceof JposException)
				throw (JposException) e;
			throw createJposException(JPOS_E_FAILURE, "Unknown Error", e);
		}
		
	}
	/**
	 * Simulator read: a set errorState yields its matching exception, checked in enum order,
	 * before any dialog text is read; errorState stays set until the OK button clears it.
	 */
	private void checkResultSimulator(String message) throws JposException {
	    logger.debug("JPOSMsr:Observer run"  ) ;
		if (errorState == ErrorState.Track1ErrorDecode) {
			// For simulated decode errors the track number goes in the DirectIOEvent data field,
			// and the number field is fixed at 1.
			msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
					"trackread", 1, 1,
					"error"));
			throw createJposException(207, "Track1 Decode Error", null);
		}
		if (errorState == ErrorState.Track2ErrorDecode) {
			msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
					"trackread", 1, 2,
					"error"));
			throw createJposException(208, "Track2 Decode Error", null);
		}
		if (errorState == ErrorState.Track3ErrorDecode) {
			msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
					"trackread", 1, 3,
					"error"));
			throw createJposException(209, "Track3 Decode Error", null);
		}
		
		if (errorState == ErrorState.Track1NoStartSentinel) {
			throw createJposException(201, "Track1 No Start Sentinel", null);				
		}
		if (errorState == ErrorState.Track2NoStartSentinel) {
			throw createJposException(202, "Track2 No Start Sentinel", null);				
		}
		if (errorState == ErrorState.Track3NoStartSentinel) {
			throw createJposException(203, "Track3 No Start Sentinel", null);				
		}
		if (errorState == ErrorState.Track1NoEndSentinel) {
			throw createJposException(204, "Track1 No End Sentinel", null);				
		}
		if (errorState == ErrorState.Track2NoEndSentinel) {
			throw createJposException(205, "Track2 No End Sentinel", null);				
		}
		if (errorState == ErrorState.Track3NoEndSentinel) {
			throw createJposException(206, "Track3 No End Sentinel", null);				
		}

		try {
			// The dialog's text fields are stored as typed, without sentinel checks or stripping.
			track1Data = ((MsrSimulatorChannel)msrChannel).getDialog().getTextTrack1().getText(); 
			track2Data = ((MsrSimulatorChannel)msrChannel).getDialog().getTextTrack2().getText();
			track3Data = ((MsrSimulatorChannel)msrChannel).getDialog().getTextTrack3().getText();
			
			int track1_data_length = track1Data.length();
			int track2_data_length = track2Data.length();
			int track3_data_length = track3Data.length();
			// Packed like the reader status; for example, 10, 20 and 0 chars give 0x140A.
			int statval = (track3_data_length << 16) + (track2_data_length << 8)
					+ track1_data_length;
			// Unlike the reader path, this DataEvent fires even when all three fields are empty.
			msrCallbacks.fireDataEvent(new DataEvent(this, statval));
			if (isAutoDisable)
				setEnabled(false);
			return;
			
		} catch (Exception e) {
			logger.error("JPOSMsr: checkResultSimulator:"+e.getMessage());
			if (e instanceof JposException)
				throw (JposException) e;
			throw createJposException(JPOS_E_FAILURE, "Unknown Error", e);
		}
		
	}

	@Override
	public JposException createJposException(int jposErrorCode,
			String errorMessage, Exception cause) throws JposException {
		// Every exception created here fires an ErrorEvent and a DirectIOEvent first. The DirectIO
		// text is the cause's message when there is a cause, otherwise errorMessage. msrCallbacks
		// stays null when open got callbacks of another type.
		if (msrCallbacks != null) {
			msrCallbacks.fireErrorEvent(new ErrorEvent(this, JPOS_E_FAILURE,jposErrorCode, JPOS_EL_INPUT_DATA, 0));
			msrCallbacks.fireDirectIOEvent(new DirectIOEvent(
					"msr", 0, 0,
			cause!=null?cause.getMessage():errorMessage));
		}
		return super.createJposException(jposErrorCode,
				errorMessage, cause);
	}

	@Override
	public boolean getAutoDisable() throws JposException {
		return isAutoDisable;
	}

	@Override
	public boolean getEnabled() throws JposException {
		return isEnabled;
	}

	@Override
	public int getTimeout() throws JposException {
		return timeout;
	}

	@Override
	public boolean isConnected() throws JposException {
		// Reports offline by throwing rather than by returning false.
		if (!msrChannel.isConnected()) {
			throw createJposException(JPOS_E_OFFLINE, "Msr not opened", null);
		}
		return true;
	}

	@Override
	public void close() throws JposException {
		setDeviceEnabled(false);
		msrChannel.disconnectFromUsb();
		System.gc();
		Runtime.getRuntime().gc();
		
	}
	

	
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		try {
			// A logging setup failure is only logged, so open goes on.
			Syslog.configureLogging((Integer)parsePropValue("syslog_base_log_level"));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			// Must come before every step below, because setAutoDisable and setEnabled fire events
			// on msrCallbacks.
			msrCallbacks = (Msr.MsrCallbacks) cb;
		} catch (ClassCastException cce) {
			throw createJposException(JPOS_PROPERTY_NOT_FOUND, "Service open failed. Callback type is wrong", cce);
		}
		smokeTest();
		// There is no catch here, so whatever this parse throws ends open, unlike
		// Callback.getTimeout, which falls back to 0.
		timeout = (int) parsePropValue("TIMEOUT");
		// test parm add
		try {
			// A null property value makes the unboxing cast throw NullPointerException, which
			// selects reader mode; other exceptions propagate.
			modeSimulator = (boolean)parsePropValue("mode_simulator");
		} catch (NullPointerException e) {
			modeSimulator = false;
		}
		// Simulator mode wires the dialog buttons: OK clears errorState and starts a normal read,
		// and each error button sets its ErrorState and pushes a state change with source
		// "Simulator" through the channel, which hands it to Callback.stateChanged.
		if (modeSimulator) {
			msrChannel = new MsrSimulatorChannel((String) parsePropValue("VendorID"),
					new Callback());
			setAutoDisable(true); // we always auto disable after a swipe
			setEnabled(true);
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonOK().addActionListener(this);
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack1Decode().addActionListener(
					new ActionListener() {
		                   public void actionPerformed(ActionEvent e) {
		                 	  // The state must be set before the change event, because the read
		                 	  // that the event triggers checks errorState within the same call.
		                 	  setErrorState(ErrorState.Track1ErrorDecode);
		                	  final ChangeEvent event = new ChangeEvent("Simulator");
							  msrChannel.stateChanged(event);
		                   }
			});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack2Decode().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track2ErrorDecode);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack3Decode().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track3ErrorDecode);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack1NoStartSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track1NoStartSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack2NoStartSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track2NoStartSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack3NoStartSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track3NoStartSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack1NoEndSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track1NoEndSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack2NoEndSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track2NoEndSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			((MsrSimulatorChannel)msrChannel).getDialog().getButtonErrorTrack3NoEndSentinel().addActionListener(
			new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setErrorState(ErrorState.Track3NoEndSentinel);
						final ChangeEvent event = new ChangeEvent("Simulator");
						msrChannel.stateChanged(event);
					}
				});
			
			
		} else {
			msrChannel = new MsrChannel((String) parsePropValue("VendorID"),
					new Callback());
			setAutoDisable(true); // we always auto disable after a swipe
			setEnabled(true);
		}
		// All three tracks are marked for reading, and the track fields start empty rather than
		// null.
		readTrack1 = true;
		readTrack2 = true;
		readTrack3 = true;
		resetSwipeData();
	}

	@Override
	public void setAutoDisable(boolean disable) throws JposException {
		this.isAutoDisable = disable;
		// Reported to the application as status 1 for on and 0 for off; this needs msrCallbacks,
		// so it works only after open.
		msrCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("msr_auto_disable", isAutoDisable ? 1
				: 0));
	}

	@Override
	public void setEnabled(boolean enable) throws JposException {
		this.isEnabled = enable;
		// Status 1 or 0 as in setAutoDisable; this flag gates Callback.stateChanged.
		msrCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("msr_enable", isEnabled ? 1
				: 0));

	}

	@Override
	public void setTimeout(int timeout) throws JposException {
		// Only stores the value; Callback.getTimeout reads the TIMEOUT property instead.
		this.timeout = timeout;
	}

	@Override
	public String getTrack1Data() throws JposException {
		// Value from the last read, with sentinels removed on the reader path; empty after open.
		return track1Data;
	}

	@Override
	public String getTrack2Data() throws JposException {
		return track2Data;
	}

	@Override
	public String getTrack3Data() throws JposException {
		return track3Data;
	}



	private void smokeTest() throws JposException {
		// Builds the property check list and defaults; they are not applied.
		List<PropertyDefinition> checkList = new ArrayList<PropertyDefinition>();

		checkList.add(new PropertyDefinition("Manufacturer", String.class));

		Map<String, String> defaultProperties = new HashMap<String, String>();
		defaultProperties.put("serviceInstanceFactoryClass",
				"de.quarolio.jpos.msr.loader.JposMsrServiceFactory");
		defaultProperties.put("serviceClass",
				"de.quarolio.jpos.msr.service.impl.MsrServiceImpl");
	}


	/*
	 *  Test simulator
	 *  
	 */

	@Override
	public void actionPerformed(ActionEvent e) {
		// Cleared before the read so that the OK button reads the dialog text rather than
		// repeating the last simulated error.
		this.errorState=null;
		this.msrChannel.stateChanged(new ChangeEvent("Dialog"));
		
	}

	public void setErrorState(ErrorState errorState) {
		// Takes effect on the next simulator read and stays until it is replaced or cleared by OK.
		this.errorState=errorState;
		
	}
	public boolean isModeSimulator() {
		return modeSimulator;
	}

	
}
