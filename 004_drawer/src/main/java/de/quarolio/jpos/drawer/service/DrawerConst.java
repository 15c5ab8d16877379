/*
 * Drawer-specific error codes, 12001 to 12004, added to the shared constants and passed to
 * JposException by the control, factory and service.
 */
package de.quarolio.jpos.drawer.service;

import de.quarolio.jpos.common_etl.service.CommonConst;

public interface DrawerConst extends CommonConst {


	public final int JPOS_DRAWER_CHECK_PROPERTY_ERROR = 12001;
	public static final int JPOS_DRAWER_NOT_CONTAIN_SERVICE_PROPERTY = 12002;
	public static final int JPOS_DRAWER_SOCKET_ERROR = 12003;
	public static final int JPOS_DRAWER_SOCKET_NOT_OPEN = 12004;

}
