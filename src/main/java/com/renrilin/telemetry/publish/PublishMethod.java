/*
 * Names the three ways one kind of event gets published.
 */
package com.renrilin.telemetry.publish;

/**
 * How the events of one kind are published: every event, every Nth event, or aggregated stats per
 * interval.
 */
public enum PublishMethod {
    ALL,
    SAMPLING,
    AGGREGATE
}
