/*
 * Declares the SWbemLocator call that opens a WMI connection; ISWbemLocatorImpl makes it
 * late-bound and returns an ISWbemServices, or null when no object comes back.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

/**
 * SWbemLocator: connects to WMI.
 */
public interface ISWbemLocator extends IDispatch {

	ISWbemServices connectServer(BStr server, BStr namespace, BStr user, BStr password, BStr locale, BStr authority,
			Int32 securityFlags, ISWbemNamedValue valueSet);
}
