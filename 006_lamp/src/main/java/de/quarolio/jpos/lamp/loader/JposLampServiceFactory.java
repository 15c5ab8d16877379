/*
 * Creates the lamp service from a JavaPOS configuration entry. The entry's serviceClass property
 * names a class, which is loaded by reflection, built with its public no-argument constructor and
 * given the entry before it is returned. That class must implement both JposServiceInstance and
 * JposCommonServiceInstanceFactory.
 */
package de.quarolio.jpos.lamp.loader;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.lamp.service.LampConst;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class JposLampServiceFactory implements JposServiceInstanceFactory {

  public JposLampServiceFactory() {
    super();
  }

  @Override
  public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
    // check if the JposEntry contains all properties that are needed
    if (!jposEntry.hasPropertyWithName("serviceClass")) {
      // A missing property fails with the lamp-specific code before any class loading is tried.
      throw new JposException(LampConst.JPOS_LAMP_NOT_CONTAIN_SERVICE_PROPERTY, "The JposEntry does not contain the 'serviceClass' property");
    }

    JposServiceInstance jposServiceInstance = null;
    try {
      // create an instance of the service and hand over the jposEntry
      String serviceClassName = (String) jposEntry.getPropertyValue("serviceClass");
      Class serviceClass = Class.forName(serviceClassName);
      Class[] constClass = {};
      // The empty parameter-type array selects the public no-argument constructor.
      Constructor constructor = serviceClass.getConstructor(constClass);
      jposServiceInstance = (JposServiceInstance)constructor.newInstance();
      JposCommonServiceInstanceFactory jposServiceIF= (JposCommonServiceInstanceFactory) jposServiceInstance;
      jposServiceIF.setJposEntry(jposEntry);
      return jposServiceInstance;
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,"Could not create the service instance!",e);
    }
  }
}
