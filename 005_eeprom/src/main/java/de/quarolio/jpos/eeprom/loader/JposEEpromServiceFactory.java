/*
 * Builds the service class named by the entry's serviceClass property through its public
 * no-argument constructor, and hands it the JposEntry before returning it.
 */
package de.quarolio.jpos.eeprom.loader;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.eeprom.service.EEpromConst;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class JposEEpromServiceFactory implements JposServiceInstanceFactory {
  public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
    // Checked before the try, so this case keeps JPOS_PROPERTY_NOT_FOUND instead of being folded
    // into JPOS_E_NOSERVICE.
    if (!jposEntry.hasPropertyWithName("serviceClass")) {
      throw new JposException(EEpromConst.JPOS_PROPERTY_NOT_FOUND, "The JposEntry does not contain the 'serviceClass' property");
    }
    JposServiceInstance jposServiceInstance = null;
    try {
      String serviceClassName = (String)jposEntry.getPropertyValue("serviceClass");
      Class serviceClass = Class.forName(serviceClassName);
      Class[] constClass=new Class[]{};
      Constructor constructor = serviceClass.getConstructor(constClass);
      jposServiceInstance = (JposServiceInstance)constructor.newInstance();
      // The class must implement both JposServiceInstance and JposCommonServiceInstanceFactory. A
      // failed cast, an unknown class or a missing constructor all end in the catch below, which
      // wraps the cause.
      JposCommonServiceInstanceFactory jposServiceIF = (JposCommonServiceInstanceFactory)jposServiceInstance;
      jposServiceIF.setJposEntry(jposEntry);
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,"Could not create the service instance!", e);
    }
    return jposServiceInstance;
  }
}
