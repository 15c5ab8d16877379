/*
 * Contract the EEprom control offers to applications: listener registration for direct-IO and
 * status-update events, a driver-info list, and string getters for host configuration values. Each
 * getter and driverInfo can fail with JposException. getSernoDockXt is not part of it.
 */
package de.quarolio.jpos.eeprom.control;

import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateListener;

public interface EEpromControl114  extends BaseControl {

  public abstract void addDirectIOListener(DirectIOListener directIOListener);

  public abstract void addStatusUpdateListener(StatusUpdateListener statusUpdateListener);

  public abstract List<String> driverInfo() throws JposException;

  public abstract String getDev() throws JposException;

  public abstract String getHostId() throws JposException;

  public abstract String getShop() throws JposException;

  public abstract String getSub() throws JposException;

  public abstract String getSernoXtac() throws JposException;

  public abstract String getSernoDock() throws JposException;

  public abstract String getSernoCarr() throws JposException;

  public abstract void removeDirectIOListener(DirectIOListener directIOListener);

  public abstract void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener);
}
