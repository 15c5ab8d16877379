package de.quarolio.jpos.lamp.service;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.common_etl.service.CommonService;

import jpos.JposException;

/**
 * Contract the Lamp control delegates to. It also carries the JposEntry setter that the factory
 * calls right after construction.
 */
public interface LampService extends CommonService, JposCommonServiceInstanceFactory
{

  /**
   * Get the status of the lamp.
   * @param lightNumber number of the lamp
   * @return true if the lamp is on
   * @throws JposException
   */
  boolean getLamp(int lightNumber) throws JposException;

  /**
   * Switch off the lamp.
   * @param lightNumber number of the lamp
   * @throws JposException
   */
  void switchOff(int lightNumber) throws JposException;

  /**
   * Switch on the lamp with parameters.
   * @param lightNumber number of the lamp
   * @param blinkOnCycle parameter for blink on
   * @param blinkOffCycle parameter for blink off
   * @param color parameter for color
   * @param alarm parameter for alarm
   * @throws JposException
   */
  void switchOn(int lightNumber, int blinkOnCycle, int blinkOffCycle, int color, int alarm) throws JposException;
}
