/*
 * Drives a single lamp over the shared XtacChannel and reports results to the Lamp control. open
 * stores the control's LampCallbacks and runs the property smoke test. It then registers a channel
 * listener that turns lamp switch events into status-update events; close removes that listener.
 * The switch calls check the channel, accept only light number 0, send the command and read the
 * state back through getLamp. getLamp fires its own status update, so a successful switch fires
 * two. Error paths log first, then build exceptions through createJposException, which also fires
 * an "error" DirectIO event.
 */
package de.quarolio.jpos.lamp.service.impl;

import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.XtacEvent;
import de.quarolio.jpos.common_etl.service.XtacListener;
import de.quarolio.jpos.common_etl.service.impl.CommonServiceImpl;
import de.quarolio.jpos.common_etl.service.impl.XtacChannel;
import de.quarolio.jpos.common_etl.service.impl.XtacNotAvailableException;
import de.quarolio.jpos.lamp.control.Lamp;
import de.quarolio.jpos.lamp.service.LampConst;
import de.quarolio.jpos.lamp.service.LampService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class LampServiceImpl extends CommonServiceImpl implements LampService, LampConst {

  /**
   * Set by open; createJposException skips its DirectIO event while this is null.
   */
  private Lamp.LampCallbacks lampCallbacks;
  private Syslog logger = new Syslog();
  /**
   * Static, so one channel reference is shared by all instances; each open reassigns it from
   * XtacChannel.getInstance.
   */
  private static XtacChannel xtacChannel;
  private XtacListener xtacListener;

  public void checkConnection() throws JposException {
    if (!xtacChannel.isConnected()) {
      logger.error("JPOSLamp: channel not opened");
      throw createJposException(JPOS_LAMP_SOCKET_NOT_OPEN, "Lamp channel not opened", null);
    }
  }

  @Override
  public void close() throws JposException {
    // Removes the listener only if open registered one.
    if (xtacListener!=null) {
      xtacChannel.removeListener(xtacListener);
    }
    super.close();
  }

  /**
   * Every exception built here is also fired as an "error" DirectIOEvent. The event carries the
   * cause's message, or errorMessage when there is no cause. lampCallbacks is set in open, and
   * stays null when open got callbacks of another type.
   */
  @Override
  public JposException createJposException(int jposErrorCode, String errorMessage, Exception cause) throws JposException {
    if (lampCallbacks != null) {
      lampCallbacks.fireDirectIOEvent(new DirectIOEvent("error", 0, 0, cause != null ? cause.getMessage() : errorMessage ));
    }
    return super.createJposException(jposErrorCode, errorMessage, cause);
  }

  @Override
  public boolean getLamp(int lightNumber) throws JposException {
    // Only light number 0 passes; any other number throws JPOS_LAMP_NUMBER_NOT_EXIST.
    if (lightNumber != 0) {
      logger.error("JPOSLamp: number :" + lightNumber + " not exist. In this version only the lightNumber=1 implemented.");
      throw createJposException(JPOS_LAMP_NUMBER_NOT_EXIST, "Lamp number :" + lightNumber + " not exist. In this version only the lightNumber=1 implemented.", null);
    }
    Map<String, String> receiveMessageMap = new HashMap<>();
    receiveMessageMap.put("on", "1");
    receiveMessageMap.put("off", "0");
    int result = 0;
    try {
      // The reply is mapped "on" to "1" and "off" to "0", so "on" gives 1 and the method returns
      // true. Any other reply maps to null, and Integer.valueOf then throws NumberFormatException,
      // which is reported as JPOS_E_ILLEGAL.
      result = Integer.valueOf(receiveMessageMap.get(xtacChannel.sendCommand(XtacCommand.GET_LAMP_STATE, Integer.toString(lightNumber))));
    } catch (Exception e) {
      logger.error("JPOSLamp: state result is not valid" + e);
      throw createJposException(JPOS_E_ILLEGAL, "Lamp state result is not valid.", e);
    }
    // Fires the read state, 0 or 1, as a status update before returning.
    lampCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("lamp", result));
    return result == 1;
  }

  @Override
  public boolean isConnected() throws JposException {
    // Throws JPOS_LAMP_SOCKET_NOT_OPEN instead of returning false, so a true result is the only
    // value ever returned.
    if (!xtacChannel.isConnected()) {
      logger.error("JPOSLamp: channel not opened");
      throw createJposException(JPOS_LAMP_SOCKET_NOT_OPEN, "Lamp not opened", null);
    }
    return true;
  }

  @Override
  public void open(String logicalName, EventCallbacks cb) throws JposException {
    try {
      // Failing to read or apply the log level is only logged, and open continues.
      Syslog.configureLogging((Integer) parsePropValue("syslog_base_log_level"));

    } catch (Exception e) {
      logger.error(e.getMessage());
    }

    try {
      // If the callbacks are not LampCallbacks, the field keeps its earlier value, which is null
      // on a first open.
      this.lampCallbacks = (Lamp.LampCallbacks) cb;
    } catch (ClassCastException cce) {
      logger.error("JPOSLamp: Service open failed. Callback type is wrong" + cce);
      throw createJposException(JPOS_PROPERTY_NOT_FOUND, "Service open failed. Callback type is wrong", cce);
    }
    // Runs before the channel listener is registered, so a failing smoke test leaves no listener
    // behind.
    smokeTest();

    final List<XtacEvent> xtacEventList = new ArrayList<>();
    xtacEventList.add(XtacEvent.LampSwitchOff);
    xtacEventList.add(XtacEvent.LampSwitchOn);

    xtacChannel = XtacChannel.getInstance();
    xtacListener = new XtacListener() {
      @Override
      public void fire(XtacEvent event, String... params) {
        // Only LampSwitchOff and LampSwitchOn pass the filter; their new state is forwarded as a
        // status update.
        XtacEvent matchedEvent = xtacEventList.stream().filter(e -> e.equals(event)).findFirst().orElse(null);
        if (matchedEvent != null) {
          lampCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("lamp", event.getNewState()));
        }
      }

      @Override
      public void onError(XtacNotAvailableException ex) throws JposException {
        // When the channel becomes unavailable, this service is closed first, which removes this
        // listener, and then the error is thrown.
        LampServiceImpl.this.close();
        throw LampServiceImpl.this.createJposException(ex.getErrorCode(), ex.getMessage(), ex);
      }
    };
    xtacChannel.addListener(xtacListener);
  }

  private void smokeTest() throws JposException {
    List<PropertyDefinition> checkList = new ArrayList<>();
    Map<String, String> defaultProperties = new HashMap<>();
    // Defaults naming this factory and this class, passed to the common smoke test with an empty
    // check list.
    defaultProperties.put("serviceInstanceFactoryClass", "de.quarolio.jpos.lamp.loader.JposLampServiceFactory");
    defaultProperties.put("serviceClass", "de.quarolio.jpos.lamp.service.impl.LampServiceImpl");
    super.smokeTest(checkList, defaultProperties);
  }

  @Override
  public void switchOff(int lightNumber) throws JposException {
    checkConnection();
    if (lightNumber != 0) {
      logger.error("JPOSLamp: number " + lightNumber + " not supported");
      throw createJposException(JPOS_LAMP_NUMBER_NOT_EXIST, "Lamp number :" + lightNumber + " not supported", null);
    }
    logger.debug("JPOSLamp: switch off started...");
    // Sent without arguments; success is judged by reading the state back afterwards, not from the
    // send.
    xtacChannel.sendCommand(XtacCommand.LAMP_SWITCH_OFF);
    Boolean result = getLamp(lightNumber);
    if (!result) {
      logger.debug("JPOSLamp: switched off");
    } else {
      logger.debug("JPOSLamp: switch off failed");
    }
    lampCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("lamp", result ? 1 : 0));
  }

  @Override
  public void switchOn(int lightNumber, int blinkOnCycle, int blinkOffCycle, int color, int alarm) throws JposException {
    checkConnection();
    if (lightNumber != 0) {
      logger.error("JPOSLamp: number " + lightNumber + " not supported.");
      throw createJposException(JPOS_LAMP_NUMBER_NOT_EXIST, "Lamp number :" + lightNumber + " not supported.", null);
    }
    // Blink timing is sent only when blinkOnCycle is positive. For example, switchOn(0, 500, 300,
    // c, a) sends "500" and "300", while switchOn(0, 0, 300, c, a) sends no arguments. color and
    // alarm are never sent.
    if (blinkOnCycle > 0) {
      logger.debug("JPOSLamp: switch on started with parameters " + blinkOnCycle + "-" + blinkOffCycle);
      xtacChannel.sendCommand(XtacCommand.LAMP_SWITCH_ON, Integer.toString(blinkOnCycle), Integer.toString(blinkOffCycle));
    } else {
      logger.debug("JPOSLamp: switch on started ...");
      xtacChannel.sendCommand(XtacCommand.LAMP_SWITCH_ON);
    }

    Boolean result = getLamp(lightNumber);
    if (!result) {
      logger.debug("JPOSLamp: switched on failed");
    } else {
      logger.debug("JPOSLamp: switched on");
    }
    lampCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent("lamp", result ? 1 : 0));
  }

}
