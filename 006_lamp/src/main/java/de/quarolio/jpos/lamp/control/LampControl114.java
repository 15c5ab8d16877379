/*
 * Declares the lamp operations Lamp adds to the JavaPOS BaseControl: registering status-update and
 * DirectIO listeners, driver information, a connection check, and querying or switching a lamp by
 * its light number.
 */
package de.quarolio.jpos.lamp.control;

import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateListener;

public interface LampControl114 extends BaseControl {
  
  void addDirectIOListener(DirectIOListener listener);

  void addStatusUpdateListener(StatusUpdateListener listener);

  List<String> driverInfo() throws JposException;

  boolean getLamp(int lightNumber) throws JposException;

  boolean isConnected() throws JposException;

  void removeDirectIOListener(DirectIOListener listener);

  void removeStatusUpdateListener(StatusUpdateListener listener);

  void switchOff(int lightNumber) throws JposException;

  /**
   * All five values reach the service unchanged.
   */
  void switchOn(int lightNumber, int blinkOnCycle, int blinkOffCycle, int color, int alarm) throws JposException;
}
