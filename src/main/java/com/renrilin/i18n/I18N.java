package com.renrilin.i18n;

import com.renrilin.logging.Format42;
import com.renrilin.xml.XmlUtil;

import electric.xml.Document;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class does not really much more than read in xml properties files and load them into a Resource
 * object. But it does helps us do that by locale and then merge them automatically. And it caches so
 * we don't reconstruct them a whole bunch.
 */
public class I18N {
    public static final String RESOURCE = "resource";

    protected static final char DOT = '.';
    protected static final char SLASH = '/';
    protected static final String XML_EXT = ".xml";

    private final static Logger log = Logger.getLogger(I18N.class.getName());

    protected boolean shouldCache = true;
    protected String sourcePath;
    protected HashMap resources = new HashMap(); // key: base+_+language, value: resource

    private I18N() {
        // no no-arg
    }

    public I18N(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public I18N(String sourcePath, boolean shouldCache) {
        this.sourcePath = sourcePath;
        this.shouldCache = shouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /**
     * Returns a final resource, with any localizations present merged in.
     *
     * @param base
     * @param language may be null.
     *
     * @return null if base pattern not found
     */
    public Resource getResource(String base, String language) {
        // A null language gives key base_null and an empty one base_, so the two are cached
        // separately although both build only the base file.
        String key = base + '_' + language;
        log.finer("key=" + key);

        Resource resource = null;

        // Lookup and construction share one lock, so file reads run one at a time and, with
        // caching on, each key is built at most once.
        synchronized (resources) {
            if (resources.containsKey(key)) {
                resource = (Resource) resources.get(key);
            } else {
                resource = construct(base, language);
                if (resource != null) {
                    // Null results are never cached, so a missing base file is looked for again on
                    // every call.
                    if (shouldCache) {
                        resources.put(key, resource);
                    }
                } else {
                    log.warning("Resource NOT FOUND! - base=" + base);
                }
            }
        }

        return resource;
    }

    // will populate first the given base-named file.
    // if language ends up finding a base_language file as well, create a final
    // merged resource
    private Resource construct(String base, String language) {
        if (sourcePath == null) {
            log.warning("*** I18N : sourcePath MISSING!");
            return null;
        }
        try {
            Resource resource;

            log.fine("base=" + base + ", language=" + language);
            // Dots in base become directories: sourcePath /res with base ui.menu reads
            // /res/ui/menu.xml, and with language en also /res/ui/menu_en.xml.
            String filenamePrefix = sourcePath + SLASH + base.replace(DOT, SLASH);
            String filename = filenamePrefix + XML_EXT;
            log.fine("filename=" + filename);

            File file = new File(filename);
            if (file.exists() == false) {
                log.fine("Base resource file NOT FOUND - filename=" + filename);
                return null;
            } else {
                resource = new Resource();
                XmlUtil.buildMap(resource, new Document(file).getRoot());
            }

            // check for other languages to merge with overrides
            if (language != null && language.trim().length() > 0) {
                filename = filenamePrefix + '_' + language + XML_EXT;
                log.fine("filename=" + filename);
                file = new File(filename);
                if (file.exists() == true) {
                    log.fine("found 'overriding' localization file - filename=" + filename);
                    // The localized file is built into the same Resource after the base, so its
                    // entries land on top of the base ones.
                    XmlUtil.buildMap(resource, new Document(file).getRoot());
                }
            }

            return resource;
        } catch (Exception e) {
            log.fine("exception: " + e);
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) {
        Format42.start(Level.FINE);
        Logger log = Logger.getLogger(Resource.class.getName());
        if (args.length != 3) {
            log.fine("usage: java <class> <sourcePath> <shouldCache> <base resource name>");
            System.exit(1);
        }

        I18N i18n = new I18N(args[0], Boolean.valueOf(args[1]).booleanValue());
        String base = args[2];
        log.fine("base resource name=" + base);

        Resource res = i18n.getResource(base, "");
        log.fine("Base resource=" + res);
        res = i18n.getResource(base, "en");
        log.fine("'en' resource=" + res);
        res = i18n.getResource(base, "es");
        log.fine("'es' resource=" + res);

        log.fine("\n\n");

        res = i18n.getResource(base, "");
        log.fine("Cached Tester: Base resource=" + res);
    }
}
