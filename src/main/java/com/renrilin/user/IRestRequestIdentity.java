package com.renrilin.user;

/**
 * An identity that a REST request is made as.
 */
public interface IRestRequestIdentity {

    /**
     * @return the value of the request's Authorization header.
     */
    String httpAuthorizationHeader();
}
