/*
 * Marker interface for the Msr service that only inherits the common constants.
 */
package de.quarolio.jpos.msr.service;

import de.quarolio.jpos.common_etl.service.CommonConst;

public interface MsrConst extends CommonConst {
}
