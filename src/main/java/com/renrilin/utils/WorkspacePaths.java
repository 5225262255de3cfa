/*
 * Holds the relative directory of each client, shared, server and service workspace and of the
 * test folders inside them, then joins these into arrays naming where each kind of test suite
 * lives. Every workspace and test constant ends in a slash, so plain concatenation gives
 * well-formed paths. The string fields are compile-time constants, so other classes that read them
 * get the values copied in when they are compiled and must be recompiled after a change, while the
 * arrays are built when this class loads.
 */
package com.renrilin.utils;

/**
 * Facade providing convenience access to the relative file paths of each workspace.
 */
public final class WorkspacePaths {
	// General directories
	public final static String TEST_UNIT = "test/unit/";
	/**
	 * Every client and server integration array joins its workspaces with this folder, so renaming
	 * it moves all of those suites at once.
	 */
	public final static String TEST_SYSTEM = "test/system/";
	public final static String TEST_INTEGRATION_STORAGE = "test/storage_system/";
	public final static String TEST_STANDALONE = "test/standalone_system/";

	// Client
	public final static String CLIENT_LIB_BASE = "client/lib_base/";
	/**
	 * Client libraries sit under client/, so CLIENT_LIB_SECURITY + TEST_UNIT gives
	 * client/lib_security/test/unit/.
	 */
	public final static String CLIENT_LIB_SECURITY = "client/lib_security/";
	public final static String CLIENT_LIB_MESSAGING = "client/lib_messaging/";
	public final static String CLIENT_LIB_COMMON = "client/lib_common/";
	public final static String CLIENT_LIB_ENGINE = "client/lib_engine/";
	public final static String CLIENT_APP_SERVICE = "client/app_service/";

	// Shared
	public final static String SHARED_LIB_BASE = "shared/lib_base/";
	/**
	 * The shared libraries appear in both the client and the server unit test arrays, so a new
	 * shared library has to be added to each.
	 */
	public final static String SHARED_LIB_SECURITY = "shared/lib_security/";
	public final static String SHARED_LIB_MESSAGING = "shared/lib_messaging/";
	public final static String SHARED_LIB_COMMON = "shared/lib_common/";
	public final static String SHARED_LIB_ENGINE = "shared/lib_engine/";

	// Server
	public final static String SERVER_MOD_COMMERCE = "mod_commerce/";
	public final static String SERVER_LIB_BASE = "server/lib_base/";
	public final static String SERVER_LIB_SECURITY = "server/lib_security/";
	public final static String SERVER_LIB_MESSAGING = "server/lib_messaging/";
	/**
	 * Unlike its siblings this path has no server/ prefix, so the server common unit tests are
	 * read from b42_common/test/unit/ at the workspace root.
	 */
	public final static String SERVER_LIB_COMMON = "b42_common/";
	public final static String SERVER_LIB_ENGINE = "server/lib_engine/";
	/**
	 * pro_core is the one workspace named in all three server test arrays: unit, integration and
	 * storage.
	 */
	public final static String SERVER_APP_PRO_CORE = "pro_core/";

	// Service
	public final static String SERVICE_SHARED_CORE_DOMAIN = "service/shared_core_domain/";
	/**
	 * The shared-core and storage-core service workspaces are collected by the server test arrays,
	 * never by the client ones.
	 */
	public final static String SERVICE_SHARED_CORE_LIB = "service/shared_core_lib/";
	public final static String SERVICE_STORAGE_CORE_DOMAIN = "service/storage_core_domain/";
	public final static String SERVICE_STORAGE_CORE_APP = "service/storage_core_app/";
	public final static String SERVICE_DESTINATION_CORE_DOMAIN = "service/destination_core_domain/";
	public final static String SERVICE_DESTINATION_CORE_APP = "service/destination_core_app/";
	public final static String SERVICE_AUTHORITY_CORE_DOMAIN = "service/authority_core_domain/";

	// Test types
	public final static String[] CLIENT_UNIT_TESTS = {
			CLIENT_APP_SERVICE + TEST_UNIT,
			CLIENT_LIB_ENGINE + TEST_UNIT,
			CLIENT_LIB_COMMON + TEST_UNIT,
			CLIENT_LIB_MESSAGING + TEST_UNIT,
			CLIENT_LIB_SECURITY + TEST_UNIT,
			CLIENT_LIB_BASE + TEST_UNIT,
			SHARED_LIB_ENGINE + TEST_UNIT,
			SHARED_LIB_COMMON + TEST_UNIT,
			SHARED_LIB_MESSAGING + TEST_UNIT,
			SHARED_LIB_SECURITY + TEST_UNIT,
			SHARED_LIB_BASE + TEST_UNIT };

	/**
	 * These arrays are shared by every caller, so writing into one changes the list everyone else
	 * sees.
	 */
	public final static String[] CLIENT_INTEGRATION_TESTS = {
			CLIENT_APP_SERVICE + TEST_SYSTEM };

	/**
	 * Server unit tests span the server workspaces, the shared libraries and the service
	 * workspaces, just as client unit tests include the shared libraries alongside the client
	 * ones.
	 */
	public final static String[] SERVER_UNIT_TESTS = {
			SERVER_APP_PRO_CORE + TEST_UNIT,
			SERVER_LIB_ENGINE + TEST_UNIT,
			SERVER_LIB_COMMON + TEST_UNIT,
			SERVER_LIB_MESSAGING + TEST_UNIT,
			SERVER_LIB_SECURITY + TEST_UNIT,
			SERVER_LIB_BASE + TEST_UNIT,
			SERVER_MOD_COMMERCE + TEST_UNIT,
			SHARED_LIB_ENGINE + TEST_UNIT,
			SHARED_LIB_COMMON + TEST_UNIT,
			SHARED_LIB_MESSAGING + TEST_UNIT,
			SHARED_LIB_SECURITY + TEST_UNIT,
			SHARED_LIB_BASE + TEST_UNIT,
			SERVICE_SHARED_CORE_DOMAIN + TEST_UNIT,
			SERVICE_SHARED_CORE_LIB + TEST_UNIT,
			SERVICE_STORAGE_CORE_DOMAIN + TEST_UNIT,
			SERVICE_STORAGE_CORE_APP + TEST_UNIT };

	/**
	 * Integration suites come from pro_core, mod_commerce and four service workspaces, each under
	 * test/system/, for example service/storage_core_app/test/system/; no server or shared library
	 * is included.
	 */
	public final static String[] SERVER_INTEGRATION_TESTS = {
			SERVER_APP_PRO_CORE + TEST_SYSTEM,
			SERVER_MOD_COMMERCE + TEST_SYSTEM,
			SERVICE_SHARED_CORE_DOMAIN + TEST_SYSTEM,
			SERVICE_SHARED_CORE_LIB + TEST_SYSTEM,
			SERVICE_STORAGE_CORE_DOMAIN + TEST_SYSTEM,
			SERVICE_STORAGE_CORE_APP + TEST_SYSTEM };

	/**
	 * Storage integration tests live in their own directory, test/storage_system/, and are
	 * collected only from pro_core.
	 */
	public final static String[] SERVER_INTEGRATION_STORAGE_TESTS = {
			SERVER_APP_PRO_CORE + TEST_INTEGRATION_STORAGE };
}
