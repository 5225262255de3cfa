/*
 * Parses a comma-separated command string, runs the desktop-side handling for each command and
 * returns the ones the service must also receive. runAll splits the input, separates each command
 * name from its space-separated arguments and calls run. run dispatches by case-insensitive name
 * to logging, stats, dump, refresh, clock, window-size and test-selection handling, and reports
 * whether to forward the command. dump, notify and selectTestData are helpers reached only through
 * run. All the state they touch lives in singletons such as AppModel, MainWindow, ConfigModel and
 * Services, or in the logging framework.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Command comes on the command line as a comma separated list of commands. A command itself may also have parameters. These params follow
 * the name and are separated by spaces. e.g. 'log cppuploadengine info,refresh user 12345'
 * 
 * Commands can be executed on the desktop, on the service, BOTH or NONE. The establishment of the executor of the command is handled by
 * `runAll`.
 * 
 */
public class DesktopCommand {

    private final static Logger log = Logger.getLogger(DesktopCommand.class.getName());

    // Desktop Commands
    public interface Name {
        public final static String REFRESH = "refresh";
        public final static String TIME = "time";
    }

    /** 
     * Run all of the commands in the command string.
     * 
     * @param flat - comma separated list of commands and their parameters.
     * @return comma separated list of those commands that must be forwarded on/handled by the daemon
     */
    public static String runAll(final String flat) {
        // Null or empty input yields null, whereas input whose commands are all handled locally
        // yields an empty string.
        if (!LangUtils.hasValue(flat)) {
            return null;
        }

        final StringBuilder serviceCommands = new StringBuilder();
        final String[] commands = LangUtils.split(flat, ',');
        for (final String fullCmd : commands) {
            // A command without spaces keeps its whole text as the name with no arguments;
            // otherwise the first token is the name and the remaining tokens become args,
            // untrimmed.
            String[] allArgs = LangUtils.split(fullCmd, ' ');
            String cmd = fullCmd;
            String[] args = new String[0];
            if (allArgs.length > 1) {
                cmd = allArgs[0];
                args = new String[allArgs.length - 1];
                for (int j = 0; j < args.length; j++) {
                    args[j] = allArgs[j + 1];
                }
            }

            // Any exception from run, such as an unparsable number or level name, is not caught
            // here and stops processing of the remaining commands.
            boolean forward = run(cmd, args);
            if (forward) {
                if (serviceCommands.length() > 0) {
                    serviceCommands.append(",");
                }
                // The original text with its arguments is forwarded, not the trimmed name. For
                // example, "log cppuploadengine info,refresh user 12345" returns "log
                // cppuploadengine info", because refresh reports false.
                serviceCommands.append(fullCmd);
            }
        }

        return serviceCommands.toString();
    }

    /**
     * Executing the command.
     * 
     * @param theCmd
     * @param args
     * @return true if the command needs to be forwarded to the daemon
     */
    private static boolean run(final String theCmd, final String[] args) {
        // Only refresh and time can return false; every other name, including unknown ones,
        // reaches the final return true and is forwarded.
        if (!LangUtils.hasValue(theCmd)) {
            return false;
        }

        final String cmd = theCmd.trim();
        AppModel appModel = AppModel.getInstance();
        log.info("RUN COMMAND: " + cmd);

        // log info
        if (cmd.equalsIgnoreCase("log") && (args != null) && (args.length >= 1)) {
            Level level = Level.OFF;
            Logger logger = Logger.getLogger("");
            if (args.length == 1) {
                level = Level.parse(args[0].trim().toUpperCase());
            } else if (args.length >= 2) {
                logger = Logger.getLogger(args[0].trim());
                level = Level.parse(args[1].trim().toUpperCase());
            }
            // The level is set and recorded only when it differs from the logger's current
            // explicit level.
            if ((logger != null) && ((logger.getLevel() == null) || !logger.getLevel().equals(level))) {
                logger.setLevel(level);
                Logger.getLogger("").config("log." + logger.getName() + ".level=" + level.toString());
            }

        }
        // Enable BackupStats/ScanStats and set to FINER
        else if (cmd.equalsIgnoreCase("show.stats")) {
            // FINER unless exactly one argument names another level; both stats loggers get the
            // same level.
            Level level = Level.FINER;
            if (args.length == 1) {
                level = Level.parse(args[0].trim().toUpperCase());
            }
            Logger logger = Logger.getLogger(BackupStats.class.getName());
            logger.setLevel(level);

            Logger.getLogger("").config("log." + logger.getName() + ".level=" + level.toString());

            logger = Logger.getLogger(ScanStats.class.getName());
            logger.setLevel(level);

            Logger.getLogger("").config("log." + logger.getName() + ".level=" + level.toString());

        }
        // Information commands
        else if (cmd.equalsIgnoreCase("dump")) {
            dump(args);
        } else if (cmd.equalsIgnoreCase("dump.all")) {
            dump("all");
        }
        // Refresh requests
        else if (cmd.equalsIgnoreCase(Name.REFRESH)) {
            // refresh without a target does nothing, and unknown targets also pass through with no
            // effect.
            if (args.length == 0) {
                return false;
            }
            if (args[0].equalsIgnoreCase("computer") && (args.length > 1)) {
                // Long.parseLong throws on a non-numeric id; notify skips the null model returned
                // for an unknown guid.
                long guid = Long.parseLong(args[1]);
                ComputerModel model = appModel.getSocial().getComputers().getComputer(guid);
                notify(model);
            } else if (args[0].equalsIgnoreCase("user") && (args.length > 1)) {
                long id = Long.parseLong(args[1]);
                // The id is narrowed to int for the user lookup. If no user matches, the id is
                // tried as a computer guid and that computer's owner is refreshed instead.
                UserModel user = appModel.getSocial().getUsers().getUser((int) id);
                if (user == null) {
                    ComputerModel computer = appModel.getSocial().getComputers().getComputer(id);
                    if (computer != null) {
                        user = appModel.getSocial().getUsers().getUser(computer.getUserId());
                    }
                }
                notify(user);
            } else if (args[0].equalsIgnoreCase("config")) {
                notify(appModel.getConfigModel());
            } else if (args[0].equalsIgnoreCase("stats") && (args.length > 1)) {
                long guid = Long.parseLong(args[1]);
                // Both the source-side and the target-side stats for the guid are notified.
                BackupStatsModel sourceStats = appModel.getBackupStats().getSourceBackupStats(guid);
                notify(sourceStats);
                BackupStatsModel targetStats = appModel.getBackupStats().getTargetBackupStats(guid);
                notify(targetStats);
            } else if (args[0].equalsIgnoreCase("license")) {
                notify(appModel.getLicenseModel());
            } else if (args[0].equalsIgnoreCase("system")) {
                notify(appModel.getSystem());
            } else if (args[0].equalsIgnoreCase("scan")) {
                notify(appModel.getScanStats());

            } else if (args[0].equalsIgnoreCase("computers")) {
                notify(appModel.getSocial().getComputers());
            } else if (args[0].equalsIgnoreCase("users")) {
                notify(appModel.getSocial().getUsers());
            } else if (args[0].equalsIgnoreCase("social")) {
                notify(appModel.getSocial());
            }
            // refresh only fires local model updates, so it is never forwarded.
            return false;
        } else if (cmd.equalsIgnoreCase(Name.TIME)) {
            // One argument is read as a date. A second argument is appended after a space, and the
            // pattern widens to include hours and minutes.
            String format = "yyyy/MM/dd";

            if (args.length > 0) {
                String newTime = args[0];
                if (args.length > 1) {
                    newTime += " " + args[1];
                    format = "yyyy/MM/dd HH:mm";
                }

                // The single word "now" clears the override through setNow(null); the check runs
                // after joining, so it only matches when "now" is the only argument.
                if ("now".equalsIgnoreCase(newTime)) {
                    Time.setNow(null);

                } else {
                    try {
                        Date date = Time.parseDateFromString(format, newTime);
                        Time.setNow(date);
                    } catch (Throwable e) {
                        // On a parse failure the expected pattern is shown as both title and
                        // message, and the command is not forwarded, so the clock stays unchanged.
                        final Shell shell = MainWindow.getInstance().getShell();
                        CPMessageBox messageBox = new CPMessageBox(shell);
                        messageBox.setTitle(format).setMessage(format).setButtonStyle(MessageBox.ButtonStyle.OK);
                        messageBox.open();
                        return false;
                    }
                }
            }

            // Also reached with no arguments, so a bare "time" just displays the current time.
            String time = CPFormatter.formatDateTime(Time.getNow());
            final Shell shell = MainWindow.getInstance().getShell();
            CPMessageBox messageBox = new CPMessageBox(shell);
            messageBox.setTitle(time).setMessage(time).setButtonStyle(MessageBox.ButtonStyle.OK);
            messageBox.open();

            // Forwarded only when the time was changed, so the service receives the same change
            // while a bare query stays local.
            return args.length > 0;
        } else if (cmd.equalsIgnoreCase("window.size")) {
            // Starts from the layout default. Only exactly two integer arguments replace it; a
            // parse failure logs a warning and still applies the default.
            Point size = CPLayout.WINDOW_SIZE;
            if (args.length == 2) {
                try {
                    int x = Integer.parseInt(args[0]);
                    int y = Integer.parseInt(args[1]);
                    size = new Point(x, y);
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to parse 'window.size' command." + e.getMessage(), e);
                }
            }

            MainWindow.getInstance().getShell().setSize(size);
        }

        // Checked outside the else-if chain; "td" matches none of the earlier names and, like
        // them, ends at return true.
        if (cmd.equalsIgnoreCase("td")) {
            selectTestData();
        }

        return true;
    }

    private static void selectTestData() {
        // Acts only in the development environment; elsewhere td does nothing locally.
        if (SystemProperties.isDevEnv()) {
            log.info("Changing selection to /testdata");

            ServiceConfig serviceConfig = new ServiceConfig();

            try {
                // The live config is copied through an XML round trip so the edit below works on a
                // separate ServiceConfig. If copying fails, the warning is logged and no update is
                // sent.
                String xml = ConfigModel.getInstance().getConfig().toXmlString();
                serviceConfig.fromXml(xml);

            } catch (Throwable t) {
                DebugException de = new DebugException("Unable to clone ServiceConfig.", t);
                log.log(Level.WARNING, "" + de.toString(), de);
                return;
            }

            PathSet pathSet = new PathSet();
            // The backup selection is replaced by a single testdata folder, at the drive root on
            // Windows, and the modified copy is handed to Services.
            Path path = (SystemProperties.isOs(Os.Windows)) ? new Path("C:/testdata/", true) : new Path("/testdata/", true);
            pathSet.addPath(path);
            serviceConfig.serviceBackup.backup.backupPaths.pathSet.setValue(pathSet);

            Services.getInstance().updateConfig(serviceConfig, null);
        }
    }

    private static void dump(final String... args) {
        final AppModel appModel = AppModel.getInstance();
        // No argument means "all". Other values select app, threads or memory case-insensitively,
        // and an unrecognized value dumps nothing.
        final String param = args.length > 0 ? args[0] : "all";
        final boolean all = "all".equalsIgnoreCase(param);

        if (param.equalsIgnoreCase("app") || all) {
            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("CPVERSION = " + CPVersion.asString());

            // desktop
            appModel.getDesktopProperties().log();
            ClassPathHacker.logURLs(Level.CONFIG);
            SystemProperties.dumpProperties(log, Level.CONFIG);
            log.info("*************************************************************");
        }
        if (param.equalsIgnoreCase("threads") || all) {
            ThreadUtils.logThreadsAndStackTraces();
        }
        if (param.equalsIgnoreCase("memory") || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
    }

    private static void notify(final Model model) {
        // Null models, such as those from a lookup that found nothing, are skipped without
        // logging.
        if (model != null) {
            model.notifyUpdate();
            log.info("REFRESH " + model);
        }
    }
}
