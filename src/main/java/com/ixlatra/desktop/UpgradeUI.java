package com.ixlatra.desktop;

import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.SWTPathUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this class is to load SWT before anything else so that the proper
 * jar files required to run the app are loaded in the classpath.
 */
public class UpgradeUI {

    private static final Logger log = Logger.getLogger(UpgradeUI.class.getName());

    /**
     * With no argument, latestVersion stays empty and the UpgradeUIApp constructor throws
     * NumberFormatException, which is logged below.
     */
    public static void main(String[] args) {
        SWTPathUtil.addSwtToPath("./");
        Text.setInstance(CPText.getTextInstance()); // set text instance after SWT Path set
        try {
            String latestVersion = "";
            if (args.length > 0) {
                latestVersion = args[0].trim();
            }

            new UpgradeUIApp(latestVersion);
            // halt ends the JVM at once without shutdown hooks. It is reached only if the
            // constructor returns normally.
            Runtime.getRuntime().halt(0);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unexpected in main() " + e, e);
        }
    }

}
