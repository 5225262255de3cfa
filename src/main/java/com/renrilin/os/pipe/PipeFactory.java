/*
 * Returns an initialized pipe for the current OS: a WindowsPipe on Windows, a PosixPipe over FIFOs
 * on macOS and Linux, and null on any other system.
 */
package com.renrilin.os.pipe;

import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.os.win.pipe.WindowsPipe;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;

public class PipeFactory {
    public IPipe CreatePipe(String userName, String path) throws IOException {
        try {
            switch (SystemProperties.getOs()) {
                case Windows:
                    IPipe pipe = new WindowsPipe(userName, path);
                    pipe.init();
                    return pipe;
                case Macintosh:
                case Linux:
                    pipe = new PosixPipe(userName, path, PlatformFactory.getPlatform());
                    pipe.init();
                    return pipe;
                default:
                    return null;
            }
        } catch (PlatformException e) {
            // A PlatformException from platform lookup or init is rethrown as an IOException
            // keeping it as the cause.
            throw new IOException(e);
        }
    }
}
