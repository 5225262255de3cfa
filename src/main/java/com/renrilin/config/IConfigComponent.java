package com.renrilin.config;

/**
 * An IConfigComponent is a node in the configuration object graph.
 */
public interface IConfigComponent {
}
