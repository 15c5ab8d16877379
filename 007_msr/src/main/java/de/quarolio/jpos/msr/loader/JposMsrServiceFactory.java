package de.quarolio.jpos.msr.loader;

import de.quarolio.jpos.common_etl.loader.JposCommonServiceInstanceFactory;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Factory to dynamically load jpos service which contains business logic.
 */

public class JposMsrServiceFactory implements JposServiceInstanceFactory {

	/**
	 * create instance of the configured service class and pass it the jpos entry
	 */
	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
		/** check interface instance */
		if (!jposEntry.hasPropertyWithName("serviceClass")) {
			// The serviceClass property names the service to load. Without it, creation fails with
			// code 104.
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The JposEntry does not contain the 'serviceClass' property");
		}
		/** create instance of class via reflection */
		JposServiceInstance jposServiceInstance = null;
		try {
			// String.valueOf also accepts a non-string property value by using its toString form.
			String serviceClassName = String.valueOf(jposEntry.getPropertyValue("serviceClass"));
			Class serviceClass = Class.forName(serviceClassName);
			Class[] constClass = new Class[0];
			// The service class needs a public no-argument constructor.
			Constructor constructor = serviceClass.getConstructor(constClass);
			jposServiceInstance = (JposServiceInstance) constructor.newInstance();
			/** now the set the jposentry */
			JposCommonServiceInstanceFactory jposServiceIF = (JposCommonServiceInstanceFactory) jposServiceInstance;
			jposServiceIF.setJposEntry(jposEntry);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
		}
		return jposServiceInstance;
	}

}
