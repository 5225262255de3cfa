package com.ixlatra.common;

/**
 * Marks the types that the CPC (the central server) and the clients exchange as part of the CPC
 * api, such as computers and users.
 */
public interface ICPCApi {
}
