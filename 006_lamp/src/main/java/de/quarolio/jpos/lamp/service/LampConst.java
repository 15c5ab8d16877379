package de.quarolio.jpos.lamp.service;

import de.quarolio.jpos.common_etl.service.CommonConst;

/**
 * Lamp error codes, numbered upward from 11001 and used as JposException error codes.
 */
public interface LampConst extends CommonConst
{
  /** service or property access error */
  static final int JPOS_LAMP_CHECK_PROPERTY_ERROR = 11001;

  /** factory property access error */
  static final int JPOS_LAMP_NOT_CONTAIN_SERVICE_PROPERTY = 11002;

  /** parameter number not exist error */
  static final int JPOS_LAMP_NUMBER_NOT_EXIST = 11003;

  /** socket error */
  static final int JPOS_LAMP_SOCKET_ERROR = 11004;

  /** socket not open */
  static final int JPOS_LAMP_SOCKET_NOT_OPEN = 11005;
}
