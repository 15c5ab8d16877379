/*
 * Builds the backlight service object named by a JposEntry's "serviceClass" property through
 * reflection, then passes the entry on to it. Any failure after the property check, including a
 * class that cannot be found or cast, is wrapped in a JposException with
 * JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR.
 */
package de.quarolio.jpos.backlight.loader;

import de.quarolio.jpos.backlight.service.BacklightConst;
import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;

import java.lang.reflect.Constructor;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class JposBacklightServiceFactory implements JposServiceInstanceFactory {
    public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
        if (!jposEntry.hasPropertyWithName("serviceClass")) {
            throw new JposException(BacklightConst.JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR, "The JposEntry does not contain the 'serviceClass' property");
        }

        JposServiceInstance jposServiceInstance = null;
        try {
            String serviceClassName = String.valueOf(jposEntry.getPropertyValue("serviceClass"));
            Class serviceClass = Class.forName(serviceClassName);
            Class[] constClass = new Class[0];
            // An empty parameter-type array selects the public no-argument constructor.
            Constructor constructor = serviceClass.getConstructor(constClass);
            jposServiceInstance = (JposServiceInstance) constructor.newInstance();

            // The instance must also implement JposCommonServiceInstanceFactory to receive the
            // entry; a ClassCastException here is caught below like the other failures.
            JposCommonServiceInstanceFactory jposServiceIF = (JposCommonServiceInstanceFactory) jposServiceInstance;
            jposServiceIF.setJposEntry(jposEntry);

        } catch (Exception e) {
            throw new JposException(BacklightConst.JPOS_BACKLIGHT_CHECK_PROPERTY_ERROR, "Could not create the service instance!", e);
        }
        return jposServiceInstance;
    }
}
