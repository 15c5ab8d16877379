/*
 * Error codes for the EEprom module, added to the inherited CommonConst values; EEprom and
 * EEpromServiceImpl pass them into JposException.
 */
package de.quarolio.jpos.eeprom.service;

import de.quarolio.jpos.common_etl.service.CommonConst;

public interface EEpromConst extends CommonConst {

  public static final int JPOS_EPROM_CHECK_PROPERTY_ERROR = 14001;

  // check connection errors
  public static final int JPOS_EPROM_SOCKET_ERROR = 14002;
  public static final int JPOS_EPROM_SOCKET_NOT_OPEN = 14003;
  public static final int JPOS_EPROM_WRITE_FUNCTION_NOT_IMPLEMENTED_YET = 14004;
  public static final int JPOS_EPROM_WRITE_VALUE_LENGHT_TOO_LONG = 14005;
}
