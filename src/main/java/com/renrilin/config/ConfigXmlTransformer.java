/*
 * Maps an AConfig object graph to and from an XML DOM by reflection over public fields. The public
 * fromXml and toXml handle the root "config" element, which carries id, version and a modified
 * stamp, then recurse through fields typed ConfigItem, IConfigComponent or ConfigSet, naming
 * elements from their @ConfigId or @ConfigSetId annotations. Reading consults the shared
 * ConfigProperties modes (enforce-locked, locked-only, applying defaults, client-only,
 * overwritten, system properties) to decide which items take the XML value and how their lock and
 * overwritten flags end up. Writing in overwritten mode keeps an element only when some item
 * beneath it reports being overwritten.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSetId;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transforms the config and all config components to and from XML.
 */
public final class ConfigXmlTransformer implements IXmlTransformer {

  private static final Logger log = Logger.getLogger(ConfigXmlTransformer.class.getName());

  /**
   * Supplies every mode flag; the flags are read at call time and not cached, so the same
   * transformer behaves differently if they change between calls.
   */
  private final ConfigProperties configProperties;

  public ConfigXmlTransformer(ConfigProperties configProperties) {
    this.configProperties = configProperties;
  }

  // ============================================================
  // IXmlTransformer

  public Object fromXml(Object o, Node node) throws Exception {
    // The casts require an AConfig and, for reading, a whole Document rather than an element; any
    // other type raises ClassCastException.
    AConfig config = (AConfig)o;
    Element top = ((Document)node).getDocumentElement();
    // Only the root's children are matched against fields; the root's id, version and modified
    // attributes are not read back here.
    fromXml(config, top);
    return o;
  }

  public void toXml(Object o, Document doc, Node node) throws Exception {
    AConfig config = (AConfig)o;
    // The root element is created under doc itself, not under the given node.
    Element top = XmlTool.add(doc, doc, Xml.CONFIG);
    XmlTool.set(top, Xml.ID, config.getConfigId());
    XmlTool.setLong(top, Xml.VERSION, config.getVersion());
    // The modified stamp is the time of writing, not a value held by the config.
    XmlTool.setDate(top, Xml.MODIFIED, new Date());
    // The root is always kept; only its descendants pass through the overwritten-mode filter in
    // append.
    toXml(config, doc, top);
  }

  // ============================================================
  // toXml

  private boolean toXml(IConfigComponent comp, Document doc, Element parent) throws Exception {
    boolean overwritten = false;
    // getFields returns public fields only, inherited ones included, so non-public config items
    // are never written; child element order follows getFields order.
    Field[] fields = comp.getClass().getFields();
    for (Field field : fields) {
      // Fields marked @ConfigDev are skipped outside the dev environment.
      if (!isValid(field)) {
        continue;
      }
      Class<?> cl = field.getType();
      // Handle ConfigItem, IConfigComponent and ConfigSet fields.
      if (ConfigItem.class.isAssignableFrom(cl)) {
        boolean itemOverwritten = configItemToXml(comp, field, doc, parent);
        if (itemOverwritten) {
          overwritten = true;
        }
      } else if (IConfigComponent.class.isAssignableFrom(cl)) {
        // The child component must be non-null, since the recursive call invokes getClass on it.
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        if (id != null) {
          // The element is built first and attached afterwards, because whether it is kept depends
          // on the overwritten result of its subtree.
          Element e = XmlTool.create(doc, id);
          boolean compOverwritten = toXml(childComp, doc, e);
          if (compOverwritten) {
            overwritten = true;
          }
          append(parent, e, compOverwritten);
        } else {
          log.warning(msg("toXml: ConfigId MISSING for component!", comp, field));
        }
      } else if (ConfigSet.class.isAssignableFrom(cl)) {
        // A ConfigSet field without @ConfigSetId is skipped silently, unlike a missing @ConfigId,
        // which is logged.
        ConfigSetId configList = field.getAnnotation(ConfigSetId.class);
        if (configList != null) {
          String id = configList.id();
          Class<?> type = configList.type();
          // The annotated type must be an IConfigComponent that is not an interface; fromXml
          // applies the same check before instantiating it.
          if (IConfigComponent.class.isAssignableFrom(type) && !type.isInterface()) {
            Element e = XmlTool.create(doc, id);
            boolean childOverwritten = false;
            ConfigSet<IConfigComponent> set = (ConfigSet<IConfigComponent>)field.get(comp);
            // Each entry of list() becomes an element named childId and is written like a nested
            // component.
            List<IConfigComponent> copy = set.list();
            for (IConfigComponent childComp : copy) {
              String childId = configList.childId();
              Element child = XmlTool.create(doc, childId);
              boolean itemOverwritten = toXml(childComp, doc, child);
              if (itemOverwritten) {
                childOverwritten = true;
              }
              append(e, child, itemOverwritten);
            }
            if (childOverwritten) {
              overwritten = true;
            }
            // An empty set still yields an empty element outside overwritten mode, but is dropped
            // in overwritten mode.
            append(parent, e, childOverwritten);
          } else {
            log.warning("toXml: List of config components has an invalid type=" + type);
          }
        }
      }
    }
    return overwritten;
  }

  /**
   * Transforms the given config item into XML Element and appends it to the given parent.
   * 
   * @return true: the ConfigItem was overwritten.
   */
  private boolean configItemToXml(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
    boolean isOverwritten = false;
    String id = getConfigId(field);
    if (id != null) {
      Element e = XmlTool.create(doc, id);
      ConfigItem<?> configItem = (ConfigItem<?>)field.get(comp);
      // Add the locked state attribute.
      if (configItem.isLocked()) {
        setLocked(e, configItem.isLocked());
      }
      Object value = configItem.getValue();
      if (value != null) {
        // A transformer XmlTool finds for the field takes precedence over toString.
        if (XmlTool.hasCustomTransformer(field)) {
          XmlTool.transformFieldToXml(doc, field, e, value);
        } else {
          String text = value.toString();
          // Dates use XmlTool's date format so getTypedValue's fromDateXml can parse them back;
          // other values rely on toString matching that parser, e.g. Integer 42 writes "42" and
          // reads back through new Integer("42").
          if (value instanceof Date) {
            text = XmlTool.toDateXml((Date)value);
          }
          e.setTextContent(text);
        }
        // Set system property.
        setSystemProperty(field, value);
      } else {
        // A null value is marked with XmlTool.setNull so reading can tell it from empty text and
        // set the item to null.
        XmlTool.setNull(e);
      }
      // The flag is taken whether or not the value is null, so a null item can still keep its
      // element in overwritten mode.
      isOverwritten = configItem.isOverwritten();
      append(parent, e, isOverwritten);
    } else {
      log.warning(msg("toXml: ConfigId MISSING for config item!", comp, field));
    }
    return isOverwritten;
  }

  // ============================================================
  // fromXml

  /**
   * Configures this config component from the given XML Element.
   */
  private void fromXml(IConfigComponent comp, Element parent) throws Exception {
    // Fields with no matching element are left untouched, so reading merges into existing values
    // instead of resetting them.
    Field[] fields = comp.getClass().getFields();
    for (Field field : fields) {
      if (!isValid(field)) {
        continue;
      }
      Class<?> cl = field.getType();
      // Handle ConfigItem, IConfigComponent and ConfigSet fields.
      if (ConfigItem.class.isAssignableFrom(cl)) {
        configItemFromXml(comp, field, parent);
      } else if (IConfigComponent.class.isAssignableFrom(cl)) {
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        if (id != null) {
          Element e = XmlTool.getElement(parent, id);
          if (e != null) {
            fromXml(childComp, e);
          } else {
            // A missing child is expected, e.g. when the file was written in overwritten mode, so
            // it is logged only at FINEST.
            if (log.isLoggable(Level.FINEST)) {
              log.finest(msg("fromXml: child component NOT FOUND. id=" + id, comp, field));
            }
          }
        } else {
          log.warning(msg("fromXml: ConfigId MISSING for component!", comp, field));
        }
      } else if (ConfigSet.class.isAssignableFrom(cl)) {
        ConfigSetId configList = field.getAnnotation(ConfigSetId.class);
        if (configList != null) {
          String id = configList.id();
          Element e = XmlTool.getElement(parent, id);
          if (e != null) {
            Class<?> type = configList.type();
            if (IConfigComponent.class.isAssignableFrom(type) && !type.isInterface()) {
              // Unlike writing, reading also requires the field's generic argument, as in
              // ConfigSet<Foo>, to be an IConfigComponent; a raw ConfigSet yields null and is
              // rejected.
              Class<?> listCl = getParameterizedType(field);
              if (listCl != null && IConfigComponent.class.isAssignableFrom(listCl)) {
                ConfigSet<IConfigComponent> set = (ConfigSet<IConfigComponent>)field.get(comp);
                String childId = configList.childId();
                // Each child element yields a fresh instance of the annotated type, populated from
                // that element and then passed to set.replace.
                for (Element childElem : XmlTool.getElements(e, childId)) {
                  try {
                    // Create a new instance of the IConfigComponent type of the list and configure it.
                    IConfigComponent childComp = (IConfigComponent)type.newInstance();
                    fromXml(childComp, childElem);
                    set.replace(childComp);
                  } catch (RuntimeException ex) {
                    log.log(Level.WARNING,
                      "Exception creating a new IConfigComponent instance. id=" + id + ", childId=" + childId + e, ex);
                  }
                }
              } else {
                log.warning("fromXml: List of config components is constructed as an invalid type - listCl=" + listCl);
              }
            } else {
              log.warning("fromXml: List of config components has an invalid type=" + type);
            }
          }
        }
      }
    }
  }

  /**
   * <pre>
   * Exclusions to configuration: 
   * 1. *Always* ignore locked items if lock enforcement is turned on.
   * 2. Only apply locked items whem in locked only mode.
   * 3. Ignore annotation-Ignore-Defaults items when in applying default mode.
   * 4. Ignore annotation-Client-Only if is client xml config activity were preforming.
   * </pre>
   */
  private void configItemFromXml(IConfigComponent comp, Field field, Element parent) throws Exception {
    String id = getConfigId(field);
    if (id != null) {
      Element ciElement = XmlTool.getElement(parent, id);
      if (ciElement != null) {
        ConfigItem configItem = (ConfigItem)field.get(comp);
        // locked is the item's in-memory lock and elementLocked the lock recorded in the XML; both
        // feed the checks below and the final lock state.
        boolean locked = configItem.isLocked();
        boolean elementLocked = isLocked(ciElement);

        // The four checks are independent; any of them clears okToSet, and each one that applies
        // is logged.
        boolean okToSet = true; // Decide if its ok to set value.
        if (configProperties.isEnforceLocked() && locked) {
          if (log.isLoggable(Level.FINER)) {
            log.finer(msg("fromXml: ConfigItem is locked during enforce locked mode: " + configItem, comp, field));
          }
          okToSet = false;
        }
        // In locked-only mode only elements carrying a true locked attribute are applied.
        if (configProperties.isLockedOnly() && !elementLocked) {
          if (log.isLoggable(Level.FINER)) {
            log.finer(msg("fromXml: Xml Element is NOT locked during locked only mode: " + configItem, comp, field));
          }
          okToSet = false;
        }
        if (configProperties.isApplyingDefaults() && field.isAnnotationPresent(ConfigIgnoreDefaults.class)) {
          if (log.isLoggable(Level.FINER)) {
            log.finer(msg("fromXml: Xml Element is ignored when applying defaults: " + configItem, comp, field));
          }
          okToSet = false;
        }
        if (configProperties.isClientOnly() && field.isAnnotationPresent(ConfigClientOnly.class)) {
          if (log.isLoggable(Level.FINER)) {
            log.finer(msg("fromXml: Client-side only Xml Element is ignored when applying server xml: " + configItem,
              comp, field));
          }
          okToSet = false;
        }
        if (okToSet) {
          // A null-marked element skips parsing and clears the value, leaving the overwritten flag
          // as it was.
          if (!XmlTool.isNull(ciElement)) {
            // Captured before the update so the previous flag can be restored below when
            // overwritten mode is off.
            boolean overwritten = configItem.isOverwritten();
            // Unlock the config item locally while its value is updated.
            configItem.setLocked(false);
            if (XmlTool.hasCustomTransformer(field)) {
              // The current value is handed to the custom transformer, and a null result leaves
              // the item unchanged; this branch does not update system properties.
              Serializable value = (Serializable)XmlTool.transformFieldFromXml(field, ciElement, configItem.getValue());
              if (value != null) {
                configItem.setValue(value);
              }
            } else {
              // T comes from the field's generic type, e.g. ConfigItem<Integer> gives Integer; a
              // raw ConfigItem gives null and nothing is set.
              Class<?> type = getParameterizedType(field);
              if (type != null) {
                String text = ciElement.getTextContent();
                // Parse failures come back as null, so text such as "abc" for an Integer keeps the
                // old value instead of failing the load.
                Serializable value = (Serializable)getTypedValue(type, text);
                if (value != null) {
                  configItem.setValue(value);
                  // Set system property.
                  setSystemProperty(field, value);
                } else {
                  if (log.isLoggable(Level.FINEST)) {
                    log.finest(msg("fromXml: No value for type=" + type, comp, field));
                  }
                }
              } else {
                log.warning(msg("fromXml: Unable to get parameterized type.", comp, field));
              }
            }
            // If in overwritten mode, the overwritten is always set to true.
            if (configProperties.isOverwrittenMode()) {
              configItem.setOverwritten(true);
            } else {
              configItem.setOverwritten(overwritten);
            }
          } else {
            if (log.isLoggable(Level.FINEST)) {
              log.finest(msg("fromXml: value is nil." + okToSet, comp, field));
            }
            configItem.setValue(null);
          }
        } else {
          if (log.isLoggable(Level.FINEST)) {
            log.finest(msg("fromXml: The value not ok to set. - okToSet=" + okToSet, comp, field));
          }
        }
        // Set the locked state after modifying the value.
        configItem.setLocked(elementLocked || (configProperties.isEnforceLocked() && locked));
      } else {
        if (log.isLoggable(Level.FINEST)) {
          log.finest(msg("fromXml: Element not found.", comp, field));
        }
      }
    } else {
      log.warning(msg("fromXml: ConfigId MISSING for config item!", comp, field));
    }
  }

  /**
   * Returns the parameterized type from ConfigItem<T> and T query-able via reflection or null if none found.
   */
  private Class<?> getParameterizedType(Field field) {
    Type type = field.getGenericType();
    if (type instanceof ParameterizedType) {
      Type[] types = ((ParameterizedType)type).getActualTypeArguments();
      // Only a plain class argument counts; a wildcard, type variable or nested generic such as
      // List<String> gives null.
      if (types.length > 0 && types[0] instanceof Class) {
        return (Class)types[0];
      }
    }
    return null;
  }

  /**
   * Returns a value parsed from the given text based on the java type sign (parametized type <T>).
   */
  private Object getTypedValue(Class<?> type, String text) {
    try {
      if (type.equals(String.class)) {
        return text;
      }
      if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
        // Numeric parses throw NumberFormatException on bad or empty text, which the catch below
        // turns into null.
        return new Integer(text);
      }
      if (type.equals(Long.TYPE) || type.equals(Long.class)) {
        return new Long(text);
      }
      if (type.equals(Short.TYPE) || type.equals(Short.class)) {
        return new Short(text);
      }
      if (type.equals(Float.TYPE) || type.equals(Float.class)) {
        return new Float(text);
      }
      if (type.equals(Double.TYPE) || type.equals(Double.class)) {
        return new Double(text);
      }
      if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
        return new Byte(text);
      }
      if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
        // new Boolean is true only for "true" ignoring case, so any other text, including empty,
        // gives false rather than null.
        return new Boolean(text);
      }
      if (type.equals(Character.TYPE) || type.equals(Character.class)) {
        // Text not exactly one character long, e.g. "" or "ab", becomes a space.
        return new Character(text.length() == 1 ? text.charAt(0) : ' ');
      }
      if (type.equals(Date.class)) {
        return XmlTool.fromDateXml(text);
      }
      if (type.equals(File.class)) {
        return new File(text);
      }
      // Unsupported types fall through to null after an info log, so the item keeps its old value.
      log.info("fromXml: Unsupported type=" + type);

    } catch (Exception e) {
      log.warning("Exception parsing value=" + text + ", type=" + type + ", " + e);
    }
    return null;
  }

  /**
   * Adds the locked state to a ConfigItem XML Element.
   */
  private void setLocked(Element e, boolean locked) {
    XmlTool.setBoolean(e, Xml.LOCKED, locked);
  }

  private boolean isLocked(Element e) {
    return XmlTool.getBoolean(e, Xml.LOCKED);
  }

  /**
   * Sets the static system system property value if system property mode.
   */
  private void setSystemProperty(Field field, Object value) {
    if (configProperties.isSystemProperties()) {
      ConfigSystem cs = field.getAnnotation(ConfigSystem.class);
      if (cs != null) {
        String key = cs.value();
        log.finer("Setting system property for field=" + field + ": " + key + "=" + value);
        // Concatenation stores the value's toString form, so a Date gets Date.toString rather than
        // the XML date format.
        System.setProperty(key, "" + value);
      }
    }
  }

  // ============================================================
  // utilities

  private String getConfigId(Field field) {
    // Null means the field lacks @ConfigId; callers log a warning and skip the field.
    ConfigId cid = field.getAnnotation(ConfigId.class);
    if (cid != null) {
      return cid.value();
    }
    return null;
  }

  /**
   * Appends the given child to the given parent if not in overwritten mode. If in overwritten mode only appends the
   * child if child's value was overwritten.
   */
  private void append(Node parent, Node child, boolean overwritten) {
    boolean overwrittenMode = configProperties.isOverwrittenMode();
    // Include in xml if: not in overwritten mode or in overwritten mode and overwritten.
    if (!overwrittenMode || (overwrittenMode && overwritten)) {
      XmlTool.append(parent, child);
    }
  }

  private boolean isValid(Field field) {
    // Only @ConfigDev makes a field conditional; every other public field passes here, including
    // non-config types, which the callers' type checks then ignore.
    if (field.isAnnotationPresent(ConfigDev.class)) {
      return SystemProperties.isDevEnv();
    }
    return true;
  }

  private static String msg(String msg, IConfigComponent comp, Field field) {
    // Appends component and field descriptions when present, e.g. "x; component=C; field=F".
    return msg + (comp != null ? "; component=" + comp : "") + (field != null ? "; field=" + field : "");
  }

  // ============================================================
  // inner classes

  private interface Xml {

    /**
     * These names are shared by reading and writing; LOCKED is written by setLocked and read by
     * isLocked, so renaming any of them stops files written before the rename from being read
     * correctly.
     */
    String CONFIG = "config";

    String ID = "id";

    String VERSION = "version";

    String MODIFIED = "modified";

    String LOCKED = "locked";

  }
}
