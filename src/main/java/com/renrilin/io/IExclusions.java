/*
 * Answers whether a given file is left out; each implementation supplies the rule.
 */
package com.renrilin.io;

import java.io.File;

/**
 * Decides which files are left out.
 */
public interface IExclusions {

    public boolean isExcluded(File file);
}
