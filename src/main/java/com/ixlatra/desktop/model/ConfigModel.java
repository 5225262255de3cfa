/*
 * Holds the desktop's single ServiceConfig, which setConfig replaces from XML and then notifies
 * listeners after a successful parse. The constructor subscribes this model to the backup path
 * set's modification event, handled by handleEvent. handleEvent rebuilds a cache of short display
 * names, each the shortest trailing run of path segments that no other selected path ends with.
 * The other methods read the config: the exclude lists, manifest paths with per-computer, then
 * per-user, then global fallback, and URLs resolved through CPText with an optional
 * channel-partner variant.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigModel extends Model {
    private static final Logger log = Logger.getLogger(ConfigModel.class.getName());

    /**
     * Set through setChannelPartner; when true, getUrl prefers the .proClient variant of each URL
     * key.
     */
    private boolean channelPartner;
    private final ServiceConfig config = new ServiceConfig();
    /**
     * Cache that handleEvent fills and getDisplayName reads; it is cleared on every path set
     * change.
     */
    private final Map<Path, String> displayNames = new HashMap<>();

    // ---------- SINGLETON ----------

    private static ConfigModel self;

    public static ConfigModel getInstance() {
        assert self != null : "Unable to get ConfigModel, instance not created yet.";
        return self;
    }

    // ---------- PUBLIC ----------

    public ConfigModel() {
        config.serviceBackup.backup.backupPaths.pathSet.addListener(new Listener(this),
                BackupPathsConfig.Events.PathSetModifiedEvent.class);

        self = this;
    }

    public void setChannelPartner(boolean cp) {
        channelPartner = cp;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * XML that is absent or has no value leaves the config unchanged. socialNetwork is cleared
     * before parsing; if parsing throws, the error is logged as a warning and no update is sent.
     */
    public void setConfig(String xml) {
        if (!LangUtils.hasValue(xml))
            return;
        try {
            config.socialNetwork.clear();
            config.fromXml(xml);

            log();
            notifyUpdate();
        } catch (Exception e) {
            final DebugException de = new DebugException("Unable to convert XML to ServiceConfig.", e);
            log.log(Level.WARNING, de.getMessage() + "", de);
        }
    }

    /**
     * Example: selected paths /home/a/docs/ and /work/b/docs/. For the first path, lastIndex is 11
     * and the last '/' at or before it is at index 7, giving /docs/. The other path ends with
     * that, so the search steps back to index 5, giving /a/docs/, which is unique. The leading '/'
     * is then dropped, leaving a/docs/ to pass through CPFormatter.getPath.
     */
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        displayNames.clear();

        if (getPathSet() == null) {
            return;
        }

        final List<String> fullPathNames = new ArrayList<String>();

        final Collection<Path> paths = ((PathSet) getPathSet().getValue()).getAllPaths();
        for (final Path p : paths) {
            final String fullPath = p.getSafePath();
            fullPathNames.add(fullPath);
        }

        for (final Path p : paths) {
            String fullName = p.getSafePath();
            String name = fullName;

            // Start with the last path segment, ignoring a trailing separator.
            int lastIndex = Math.max(fullName.length() - 2, 0);
            int pathIndex = fullName.lastIndexOf('/', lastIndex);

            if (pathIndex >= 0) {
                name = fullName.substring(pathIndex);
            } else {
                name = fullName.substring(0, lastIndex);
            }

            // If this name is already taken, lengthen it by one segment and try again
            while (exists(name, fullName, fullPathNames) && pathIndex > 0) {
                pathIndex = fullName.lastIndexOf('/', pathIndex - 1);
                if (pathIndex >= 0) {
                    name = fullName.substring(pathIndex);
                } else {
                    name = fullName.substring(0);
                }
            }
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            name = CPFormatter.getPath(name);

            displayNames.put(p, name);
        }
    }

    public PathSetConfigItem getPathSet() {
        return config.serviceBackup.backup.backupPaths.pathSet;
    }

    public PatternListConfigItem getUserExcludes() {
        return config.serviceBackup.backup.backupPaths.userExcludes;
    }

    public PatternListConfigItem getSystemExcludes() {
        return config.serviceBackup.backup.backupPaths.systemExcludes;
    }

    public String getDisplayName(Path p) {
        return getDisplayName(p, false);
    }

    /**
     * With fullPath false, this uses the cached short name and falls back to the formatted full
     * path when the cache has no usable entry, for example before the first path set event.
     */
    public String getDisplayName(Path path, boolean fullPath) {
        String name;
        if (fullPath) {
            name = CPFormatter.getPath(path.getSafePath());
        } else {
            name = displayNames.get(path);
        }
        if (!LangUtils.hasValue(name)) {
            name = CPFormatter.getPath(path.getSafePath());
        }
        return name;
    }

    /**
     * Skips entries equal to fullName, so a path never collides with itself. It is a plain suffix
     * test, so the name /docs/ also matches /old/docs/.
     */
    private boolean exists(String name, String fullName, List<String> fullPathNames) {
        for (String currentName : fullPathNames) {
            if (currentName.equals(fullName))
                continue;
            if (currentName.endsWith(name))
                return true;
        }
        return false;
    }

    /**
     * Example: the name help becomes the key url.help; a name that already starts with url., or
     * that has no value, is used as it is. The resolved host and params are passed to
     * CPText.getString.
     */
    public String getUrl(final String name, final Object... params) {
        final String PREFIX = "url.";

        String host = this.config.servicePeer.centralConfig.websiteHost.getValue();
        if (!LangUtils.hasValue(host)) {
            // When the config has no website host, a fallback host is built from the application
            // base name in lower case.
            host = "http://www." + CPService.getAppBaseName().toLowerCase() + ".com";
        }

        String urlName = (LangUtils.hasValue(name) && !name.startsWith(PREFIX)) ? PREFIX + name : name;
        String url = CPText.getString(urlName, host, params);

        // A channel partner gets the key with .proClient appended when CPText returns a value for
        // it; otherwise the plain URL stays.
        if (this.channelPartner) {
            String cpurl = CPText.getString(urlName + ".proClient", host, params);
            if (LangUtils.hasValue(cpurl)) {
                url = cpurl;
            }
        }

        return url;
    }

    /**
     * Uses the user's manifest path, or the global backup manifest path when the user's has no
     * value.
     */
    public String getManifestPath(UserModel user) {
        UserConfig conf = this.getConfig().socialNetwork.userConfigs.get(user.getUserId());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
        }
        return manifestPath;
    }

    /**
     * Falls back from the computer's own manifest path to its user's, and then to the global
     * backup manifest path; a missing user config is skipped.
     */
    public String getManifestPath(ComputerModel computer) {
        ComputerConfig conf = this.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = this.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }

    /**
     * Dumps the full config only when FINER logging is enabled.
     */
    public void log() {
        if (log.isLoggable(Level.FINER)) {
            config.log();
        }
    }

}
