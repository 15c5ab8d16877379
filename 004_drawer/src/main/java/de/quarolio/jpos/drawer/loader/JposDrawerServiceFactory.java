/*
 * Builds a drawer service for the JavaPOS loader by reflection: it reads a class name from the
 * entry's serviceClass property, calls that class's public no-argument constructor, and passes the
 * entry to the new instance before returning it.
 */
package de.quarolio.jpos.drawer.loader;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;
import de.quarolio.jpos.drawer.service.DrawerConst;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * the JposServiceInstanceFactory
 */
public class JposDrawerServiceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {

		// Checked before the try block, so a missing property raises its own error code instead of
		// the generic no-service code.
		if (!(jposEntry.hasPropertyWithName("serviceClass"))) {
			throw new JposException(DrawerConst.JPOS_DRAWER_NOT_CONTAIN_SERVICE_PROPERTY, "The JposEntry does not contain the 'serviceClass' property");
		}

		JposServiceInstance jposServiceInstance = null;
		try {
			String serviceClassName = (String) jposEntry.getPropertyValue("serviceClass");
			Class serviceClass = Class.forName(serviceClassName);
			Class[] constClass = new Class[] {};
			Constructor constructor = serviceClass.getConstructor(constClass);
			jposServiceInstance = (JposServiceInstance) constructor.newInstance();
			// The new instance must also be a JposCommonServiceInstanceFactory, or this cast
			// fails.
			JposCommonServiceInstanceFactory jposServiceIF = (JposCommonServiceInstanceFactory) jposServiceInstance;
			jposServiceIF.setJposEntry(jposEntry);
		} catch (Exception e) {
			// Any failure becomes JPOS_E_NOSERVICE, with the original exception as the cause: an
			// unknown class, no public no-argument constructor, a throwing constructor, a wrong
			// type or a non-String property value.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
		}
		return jposServiceInstance;
	}
}
