/*
 * Callback pair for changes in user activity, letting implementers react to each transition.
 */
package com.renrilin.activity;

/**
 * Told when the user becomes active again and when the user has gone idle.
 */
public interface IUserActivityListener {

    void active();

    void idle();
}
