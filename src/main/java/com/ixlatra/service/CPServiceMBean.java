/*
 * JMX standard-MBean interface: getAppCode and isUpgrading surface as read-only attributes, while
 * deauthorize, runCommand and sendLogCopy are exposed as operations.
 */
package com.ixlatra.service;

public interface CPServiceMBean {

	                   String getAppCode();

	                   void deauthorize(String defaultBackupSelectionInfo);

	                   void runCommand(String command);

	                   boolean sendLogCopy(String sdate);
	                   
	                   boolean isUpgrading();

}
