/*
 * Service side of the EEprom control: one string getter per configuration value plus a connection
 * check. It is combined with the common service and with the factory interface that receives the
 * JposEntry.
 */
package de.quarolio.jpos.eeprom.service;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.common_etl.service.CommonService;

import jpos.JposException;

public interface EEpromService extends CommonService, JposCommonServiceInstanceFactory {

  // return configuration for this host from eprom
  public abstract String getDev()
      throws JposException;

  public abstract String getHostId()
      throws JposException;

  public abstract String getShop()
      throws JposException;

  public abstract String getSub()
      throws JposException;

  public abstract String getSernoXtac()
      throws JposException;

  public abstract String getSernoDock()
      throws JposException;
  public abstract String getSernoDockXt()
      throws JposException;

  public abstract String getSernoCarr()
      throws JposException;

  /**
   * EEpromServiceImpl throws instead of returning false.
   */
  public boolean isConnected() throws JposException;

}
