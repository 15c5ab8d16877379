/*
 * Describes a JavaPOS device service that is also a loader instance. It reports whether its device
 * connection is up, keeps the JposEntry it was configured with, and writes driver information
 * lines into a buffer the caller supplies.
 */
package de.quarolio.jpos.common_etl.service;

import java.util.List;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

public interface CommonService extends BaseService,JposServiceInstance {

    boolean isConnected() throws JposException;
    JposEntry getJposEntry();
    void setJposEntry(JposEntry jposEntry);

    List<String> driverInfo(final List<String> buffer, final String propertyName, final java.lang.Class baseSrvClazz) throws JposException;


}
