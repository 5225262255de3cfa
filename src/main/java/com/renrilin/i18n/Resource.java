package com.renrilin.i18n;

import com.renrilin.logging.Format42;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores properties and related objects in a <code>Map</code> structure optimized for xml
 * loading and storing. Data is retrieved in a hierarchical fashion using the path starting from
 * the root map to the desired property.
 *
 * <p>
 * XML file stored propeties example:
 *
 * <pre>
 * &lt;?xml version=&quot;1.0&quot;?&gt;
 * &lt;resource&gt;
 *   &lt;general&gt;
 *   &lt;/general&gt;
 *   &lt;menu&gt;
 *     &lt;help&gt;
 *       &lt;item name=&quot;tutor&quot; desc=&quot;Online Tutor&quot;/&gt;
 *       &lt;item name=&quot;guestSite&quot; desc=&quot;Guest Online Tutor&quot;/&gt;
 *       &lt;item name=&quot;facilitatorOnline&quot;      desc=&quot;Facilitator Online&quot;/&gt;
 *       &lt;item name=&quot;aboutFacilitatorOnline&quot; desc=&quot;About Facilitator Online&quot;/&gt;
 *     &lt;/help&gt;
 *   &lt;/menu&gt;
 * &lt;/resource&gt;
 * </pre>
 *
 * <p>
 * When loaded, the root <code>Resources<code> map object has an
 * entry named <b>menu</b> whose object is a map.  The value whose key
 * is <b>help</b> within the <b>menu</b> map is another map.  The value whose
 * key is <b>item</b> within the <b>help</b> map is a third map with two
 * key mapped value entries: <b>name</b> and <b>desc</b>.</p>
 *
 * <p>
 * Based on the path string <b>menu.help.item</b>, the value retrieved from the
 * <code>Resource</code> map would be the following hierarchical map:
<pre>
{item=
  {
    {name=tutor,              desc=Online Tutor},
    {name=guestSite,          desc=Guest Online Tutor},
    {name=facilitatorOnline,  desc=Facilitator Online},
    {name=aboutFacilitatorOnline, desc=About Facilitator Online}
  }
    }
</pre>
<p>
 * Using the path string <b>menu.help.item.name</b> would return the
 * string <b>tutor</b>.  By given a path to retrieve all of
 * the resources for a particular menu item.</p>
 */
public class Resource extends LinkedHashMap {

    private static final long serialVersionUID = 8757134842012120954L;

    /**
     * Overloads Map.get(Object): a String-typed argument gets dotted-path lookup and an empty
     * string on a miss, while one typed as Object gets the plain map lookup and null.
     */
    public Object get(String key) {
        return get(key, "");
    }

    public Object get(String key, String defaultValue) {
        Object value = get(this, key);
        // A stored null and a missing path both yield defaultValue.
        return value == null ? defaultValue : value;
    }

    // Walks a dot-separated key down through nested maps; returns null if any
    // part of the path is missing or not a map.
    private Object get(Map map, String key) {
        Object value = null;

        if (key != null) {
            // Splits at the first dot and recurses, so a.b.c looks up a, then b.c inside it; a key
            // that itself contains a dot cannot be reached this way.
            int ind = key.indexOf('.');

            if (ind > -1) {
                String parKey = key.substring(0, ind);
                String subKey = key.substring(ind + 1);
                Object obj = map.get(parKey);

                // An inner part that is missing or not a Map gives null rather than an error.
                if (obj instanceof Map) {
                    value = get((Map) obj, subKey);
                }
            } else {
                // The last part may itself name a Map, which is returned whole.
                value = map.get(key);
            }
        }

        return value;
    }

    public static void main(String[] args) {
        Format42.start(Level.FINE);
        Logger log = Logger.getLogger(Resource.class.getName());
        Resource resource = new Resource();
        HashMap map2 = new HashMap();
        resource.put("map2", map2);
        HashMap map3 = new HashMap();
        map2.put("map3", map3);

        resource.put("key1", "value1");
        map2.put("key2", "value2");
        map3.put("key3", "value3");

        log.fine("resource=" + resource);

        log.fine("key1=" + resource.get("key1"));
        log.fine("key2=" + resource.get("key2"));
        log.fine("map2=" + resource.get("map2"));
        log.fine("map2.key2=" + resource.get("map2.key2"));
        log.fine("map2.map3=" + resource.get("map2.map3"));
        log.fine("map2.map3.key3=" + resource.get("map2.map3.key3"));
    }
}
