/*
 * Lets any type expose the user name it belongs to.
 */
package com.renrilin.user;

/**
 * Something with a user name.
 */
public interface IUsernamed {

    String getUsername();
}
