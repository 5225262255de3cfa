package com.renrilin.xml;

/**
 * Options handed to a transformer for one XML read or write.
 */
public interface IXmlProperties {
}
