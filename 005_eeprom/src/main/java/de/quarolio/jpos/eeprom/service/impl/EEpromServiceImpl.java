/*
 * Answers each configuration getter by checking the connection, sending one XtacCommand over a
 * shared XtacChannel and returning the reply string. open has to run first: it sets up logging,
 * stores the control's EpromCallbacks, runs the smoke test and only then fetches the channel. Once
 * callbacks are stored, errors built through createJposException are also announced to the
 * control's direct-IO listeners.
 */
package de.quarolio.jpos.eeprom.service.impl;

import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.impl.CommonServiceImpl;
import de.quarolio.jpos.common_etl.service.impl.XtacChannel;
import de.quarolio.jpos.eeprom.control.EEprom;
import de.quarolio.jpos.eeprom.service.EEpromConst;
import de.quarolio.jpos.eeprom.service.EEpromService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;

public class EEpromServiceImpl extends CommonServiceImpl implements EEpromService, EEpromConst {

  /**
   * Public wrapper so the getters share one check; a failure surfaces as the exception from
   * isConnected.
   */
  public void checkConnection() throws JposException {
    isConnected();
  }

  @Override
  public JposException createJposException(int jposErrorCode, String errorMessage, Exception cause) throws JposException {
    // Null only when open got callbacks of another type.
    if (epromCallbacks != null) {
      // Command and numeric data are both 0, and the object carries the cause's message if there
      // is one, else errorMessage. For the channel check below, that is the text "EEprom xTAC
      // channel not opened".
      epromCallbacks.fireDirectIOEvent(new DirectIOEvent("error", 0, 0, cause != null ? cause.getMessage() : errorMessage));
    }
    return super.createJposException(jposErrorCode, errorMessage, cause);
  }

  @Override
  public String getDev() throws JposException {

    checkConnection();
    // No value is cached here, so each call goes to the channel again.
    return xtacChannel.sendCommand(XtacCommand.DEV);
  }

  @Override
  public String getHostId() throws JposException {

    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.HOSTID);
  }

  @Override
  public String getShop() throws JposException {

    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SHOP);
  }

  @Override
  public String getSub() throws JposException {

    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SUB);
  }

  @Override
  public String getSernoXtac() throws JposException {
    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SERNOXTAC);
  }

  @Override
  public String getSernoCarr() throws JposException {
    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SERNOCARR);
  }

  @Override
  public String getSernoDock() throws JposException {
    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SERNODOCK);
  }

  @Override
  public String getSernoDockXt() throws JposException {
    checkConnection();
    return xtacChannel.sendCommand(XtacCommand.SERNODOCKXT);
  }

  @Override
  public boolean isConnected() throws JposException {
    if (! xtacChannel.isConnected()) {
      logger.error("JPOSEeprom xTAC channel not opened");
      // The built exception is thrown here, so this method only ever returns true.
      throw createJposException(JPOS_EPROM_SOCKET_NOT_OPEN, "EEprom xTAC channel not opened", null);
    }
    return true;
  }

  @Override
  public void open(String logicalName, EventCallbacks cb) throws JposException {
    try {
      // A missing or unparsable log-level property is only logged, and open continues.
      Syslog.configureLogging((Integer)parsePropValue("syslog_base_log_level"));
    } catch (Exception e) {
      logger.error(e.getMessage());
    }

    try {
      // On a wrong type the field keeps its previous value, so the error below raises an event
      // only if earlier callbacks were stored.
      epromCallbacks = (EEprom.EpromCallbacks) cb;

    } catch (ClassCastException cce) {
      logger.error("JPOSEeprom: Service open failed. Callback type is wrong" + cce);
      throw createJposException(JPOS_PROPERTY_NOT_FOUND, "Service open failed. Callback type is wrong", cce);
    }
    // Runs before the channel is fetched, so a failing smoke test leaves xtacChannel as it was.
    smokeTest();
    xtacChannel = XtacChannel.getInstance();
  }

  private void smokeTest() throws JposException {
    // The check list stays empty; only the two default entries naming this module's factory and
    // service class are passed on.
    List<PropertyDefinition> checkList = new ArrayList<>();
    Map<String, String> defaultProperties = new HashMap<>();
    defaultProperties.put("serviceInstanceFactoryClass", "de.quarolio.jpos.eeprom.loader.JposEEpromServiceFactory");
    defaultProperties.put("serviceClass", "de.quarolio.jpos.eeprom.service.impl.EEpromServiceImpl");
    super.smokeTest(checkList, defaultProperties);
  }


  /**
   * Static, so all instances share the one channel from XtacChannel.getInstance. It is assigned
   * only in open, so the getters need a prior open.
   */
  private static XtacChannel xtacChannel;
  private EEprom.EpromCallbacks epromCallbacks;
  private Syslog logger = new Syslog();
}
