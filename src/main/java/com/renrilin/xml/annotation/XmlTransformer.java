/*
 * Field annotation naming the IXmlTransformer class for that field; runtime retention lets
 * reflection read it while the program runs.
 */
package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the transformer that writes and reads the annotated field's value as XML.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface XmlTransformer {

	Class<? extends IXmlTransformer> value();
}
