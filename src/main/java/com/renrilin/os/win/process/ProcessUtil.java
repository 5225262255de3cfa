/*
 * Starts Windows processes through the jniwrapper Win32 bindings and reads the current process id.
 * The main method is a manual test that launches a batch file in the background.
 */
package com.renrilin.os.win.process;

import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.ProcessOptions;
import com.jniwrapper.win32.process.StartupInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil {

	private static final Logger log = Logger.getLogger(ProcessUtil.class.getName());

	/**
	 * To Test: ProcessUtil.main(null);
	 * 
	 * @param commandLine fully qualified commands
	 * @param child
	 * @param currentDir current directory
	 * @return the started process
	 */
	public static com.jniwrapper.win32.process.Process execute(String commandLine, boolean child, String currentDir) {
		// The process runs asynchronously and without a console window. The command line, the
		// child flag, these options and the working directory go to the Process constructor, and
		// the other arguments are left null.
		ProcessOptions processOptions = new ProcessOptions();
		processOptions.setSynchronize(false);
		processOptions.setNoWindow(true);
		processOptions.setDefaultErrorMode(true);
		return new com.jniwrapper.win32.process.Process(null, commandLine, null, null, child, processOptions, null, currentDir,
				new StartupInfo());
	}

	public static long getProcessID() {
		// Stays 0 on systems that are not Windows, or when the native lookup throws, so callers
		// get 0 rather than an exception.
		long pid = 0;
		if (SystemProperties.isOs(Os.Windows)) {
			try {
				CurrentProcess cp = new CurrentProcess();
				pid = cp.getProcessID();
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception getting process id! " + e, e);
			}
		}
		return pid;
	}

	public static void main(String[] args) {
		System.out.println("start");
		TestLibPath.addTestDir();

		try {
			// The command is launched in the working directory "test", and its output is
			// redirected to test.log by the shell.
			String cmd = "cmd /c start /b test.bat arg1 > test.log";
			System.out.println("cmd=" + cmd);
			ProcessUtil.execute(cmd, false, "test");
			// The pause gives the asynchronously started process time to begin before System.exit
			// ends the JVM.
			Thread.sleep(250);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("end");
		System.exit(0);
	}

}
