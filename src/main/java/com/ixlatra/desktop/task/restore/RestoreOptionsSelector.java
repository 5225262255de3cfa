/*
 * Shows the chosen restore options as one localized sentence whose links change them. A link click
 * reaches handleEvent, which updates the version timestamp, the destination path or the overwrite
 * flag, and then calls refresh to rebuild the sentence and lay the window out again. Callers read
 * the choices through the getters. Only the two version links send a VersionTimestampChangedEvent.
 * reset sets the latest version, the user's Desktop folder and rename mode.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.components.DateTimeDialog;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.io.path.Path;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;

/**
 * Presentation of the restore options via a dynamic string of text
 */
public class RestoreOptionsSelector extends AppComposite {

    private final CPGridFormBuilder form;
    private final TextComposite text;

    /**
     * Zero means the latest version. A positive value is the chosen point in time in milliseconds,
     * and it is shown as a date by getVersionString.
     */
    private long versionTimestamp = 0;
    /**
     * Null means restore to the original location; otherwise this is the destination directory
     * that getRestorePath hands out.
     */
    private String restorePath = null;
    private boolean overwrite = false;
    /**
     * Selects which message key labels the destination: the default-path wording or the
     * specific-location wording.
     */
    private boolean defaultRestorePath = true;
    /**
     * Last directory picked in the browse dialog, or the default path after reset. The dialog
     * opens here, and the plain restorePath link selects it again.
     */
    private String browseRestorePath;

    public RestoreOptionsSelector(AppComposite parent) {
        super(parent, parent.getId() + '.' + RestoreOptionsSelector.class.getSimpleName(), parent.getStyle());

        form = new CPGridFormBuilder(this);

        form.layout().compact();

        text = form.createTextComposite(null);
        form.layout(text).fill(true, false);
        text.addListener(getListener());

        // Runs last because reset ends in refresh, which writes into the text composite created
        // above.
        reset();
    }

    public void reset() {
        versionTimestamp = 0;
        browseRestorePath = getDefaultRestorePath();
        restorePath = browseRestorePath;
        overwrite = false;

        refresh();
    }

    private String getDefaultRestorePath() {
        // Joins the user home and "Desktop" with a forward slash, then passes it through
        // Path.getSafePath before building the Path whose compare form is returned.
        String safePath = Path.getSafePath(SystemProperties.getUserHome() + "/" + "Desktop");
        return new Path(safePath, true).getComparePath();
    }

    public String getRestorePath() {
        return restorePath;
    }

    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Dispatches on the link's href. Unknown hrefs change nothing but still trigger the refresh at
     * the end.
     */
    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        if (event.getHref().equals("overwrite")) {
            overwrite = true;
        }
        else if (event.getHref().equals("rename")) {
            overwrite = false;
        }
        else if (event.getHref().startsWith("restorePath")) {
            if (event.getHref().equals("restorePathDefault")) {
                restorePath = getDefaultRestorePath();
                defaultRestorePath = true;
            }
            else if (event.getHref().equals("restorePathOriginal")) {
                restorePath = null;
                defaultRestorePath = false;
            }
            else if (event.getHref().equals("restorePathBrowse")) {
                // The dialog starts at the last browsed directory. A null result leaves the path,
                // the browse path and the default flag unchanged.
                final RemoteDirectoryDialog dialog =
                    new RemoteDirectoryDialog(getShell(), getId() + ".directory", browseRestorePath);

                dialog.open();

                final String selectedDirectory = dialog.getResult();
                if (selectedDirectory != null) {
                    this.browseRestorePath = selectedDirectory;
                    this.restorePath = selectedDirectory;
                    this.defaultRestorePath = false;
                }
            }
            else {
                // Any other href starting with "restorePath" selects the last browsed directory
                // again without opening the dialog.
                restorePath = browseRestorePath;
                defaultRestorePath = false;
            }
        }
        else if (event.getHref().equals("versionSpecified")) {
            // The picker opens on the end of the current day.
            final long initialTime = Time.getEndOfDayDatePart(Time.getNow(), true).getTime();
            final DateTimeDialog versionDateTime = new DateTimeDialog(getShell(), initialTime);
            versionDateTime.open();
            versionTimestamp = versionDateTime.getResult();

            sendEvent(new Event.VersionTimestampChangedEvent(this));
        }
        else if (event.getHref().equals("versionLatest")) {
            versionTimestamp = 0;

            sendEvent(new Event.VersionTimestampChangedEvent(this));
        }

        // Runs for every href so the sentence always matches the fields.
        refresh();
    }

    private void refresh() {
        final String appName = CPText.getAppName();
        final String version = getVersionString();
        final String path = getRestorePathName();
        final String rename = getString(overwrite ? "overwrite" : "rename");
        // The "text" template gets four arguments in this order: app name, version wording,
        // destination wording and overwrite wording.
        String completed = getString("text", appName, version, path, rename);
        text.setText(completed);
        // The text length changes with the options, so the composite, the shell and the parent are
        // all laid out again before the redraw.
        text.layout(true, true);
        text.pack();
        getShell().layout(true, true);
        getParent().layout(true, true);
        text.redraw();
    }

    private String getRestorePathName() {
        if (restorePath == null) {
            return getString("restorePath.originalLocation");
        }

        String pathName = FileUtils.getAbbreviatedPath(restorePath);
        // The abbreviated path fills a template chosen by defaultRestorePath, so a browsed
        // directory and the Desktop default read differently.
        String stringName = defaultRestorePath ? "restorePath.default" : "restorePath.specificLocation";
        return getString(stringName, pathName);
    }

    private String getVersionString() {
        String datetime = "";
        boolean latest = false;
        if (versionTimestamp > 0) {
            final Date date = new Date(versionTimestamp);
            // A timestamp in the future counts as latest. For example, if the end of today is
            // picked at 10:00, the "versionLatest" wording is used, though the formatted time is
            // still passed in.
            latest = date.getTime() > Time.getNowInMillis();
            final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            datetime = dateFormat.format(date);
        }
        final String version = versionTimestamp > 0 && !latest ? "versionSpecified" : "versionLatest";
        return getString(version, datetime);
    }

    public interface Event {

        static class VersionTimestampChangedEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 4912823600141274028L;

            public VersionTimestampChangedEvent(Object source) {
                super(source);
            }

        }

        static interface Listener {

            public void handleEvent(VersionTimestampChangedEvent event);

        }

    }

    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        // With no event classes given, the listener is registered only for
        // VersionTimestampChangedEvent.
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        }
        else {
            super.addListener(l, Event.VersionTimestampChangedEvent.class);
        }

    }

    /**
     * Standalone demo that sets the text instance and shows the selector centred in a 600 by 100
     * window.
     */
    public static void main(String[] args) {

        Text.setInstance(CPText.getTextInstance());
        AppComposite app = AppComposite.createApp("RestorePanel");
        CPGridFormBuilder form = new CPGridFormBuilder(app);

        RestoreOptionsSelector selector = new RestoreOptionsSelector(app);
        form.layout(selector).align(SWT.CENTER, SWT.CENTER).fill(true, true);

        app.getShell().setSize(600, 100);
        app.run();
    }

}
