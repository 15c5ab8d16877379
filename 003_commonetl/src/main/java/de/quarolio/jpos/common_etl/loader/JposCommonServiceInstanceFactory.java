/*
 * Declares a JavaPOS loader service instance that can also be given its JposEntry configuration.
 */
package de.quarolio.jpos.common_etl.loader;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;

public interface JposCommonServiceInstanceFactory extends JposServiceInstance {
    void setJposEntry(JposEntry jposEntry);
}
