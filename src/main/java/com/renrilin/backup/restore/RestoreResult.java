/*
 * A result starts as ok with the actual path equal to the intended one. The restore code may then
 * change the actual path or record a problem. Each problem setter returns this, so a caller can
 * build and return a failed result in one expression, and the paired isProblem method checks which
 * one was set.
 */
package com.renrilin.backup.restore;

import java.io.Serializable;

/**
 * Outcome of restoring one file: whether it worked, where it was meant to go, where it actually
 * went, and which problem stopped it. Setting a problem marks the result as not ok.
 */
public class RestoreResult implements Serializable {

    private static final long serialVersionUID = -2017493604338162049L;

    /**
     * Private, so callers can only reach a problem through the paired set and is methods.
     */
    private enum Problem {
        CHECKSUM_FAILED, UNABLE_TO_REPLACE_ORIGINAL, UNKNOWN, SKIPPING_UNSUPPORTED_FILE
    }

    private boolean ok;
    private final String outputPath;
    private String actualOutputPath;
    /**
     * Null until a problem setter runs; each later setter replaces the earlier problem.
     */
    private Problem problem;

    public RestoreResult(String outputPath) {
        this(true, outputPath);
    }

    /**
     * Passing false leaves problem null, so the result is not ok while every isProblem method
     * still returns false.
     */
    public RestoreResult(boolean ok, String outputPath) {
        this.ok = ok;
        this.outputPath = outputPath;
        // Starts equal to outputPath, so getActualOutputPath is never null unless outputPath is.
        this.actualOutputPath = outputPath;
    }

    public boolean isOk() {
        return ok;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * @return the path the file was written to; the output path unless it had to go elsewhere
     */
    public String getActualOutputPath() {
        return actualOutputPath;
    }

    public void setActualOutputPath(String actualOutputPath) {
        this.actualOutputPath = actualOutputPath;
    }

    /**
     * This is the only place that changes ok after construction, and it can only set it to false;
     * no method sets it back to true.
     */
    private RestoreResult setProblem(Problem problem) {
        this.problem = problem;
        this.ok = false;
        return this;
    }

    public RestoreResult setProblemChecksumFailed() {
        return setProblem(Problem.CHECKSUM_FAILED);
    }

    public boolean isProblemChecksumFailed() {
        return problem == Problem.CHECKSUM_FAILED;
    }

    public RestoreResult setProblemUnableToReplaceOriginal() {
        return setProblem(Problem.UNABLE_TO_REPLACE_ORIGINAL);
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return problem == Problem.UNABLE_TO_REPLACE_ORIGINAL;
    }

    public RestoreResult setProblemUnknown() {
        return setProblem(Problem.UNKNOWN);
    }

    public boolean isProblemUnknown() {
        return problem == Problem.UNKNOWN;
    }

    public RestoreResult setSkippingUnsupportedFile() {
        return setProblem(Problem.SKIPPING_UNSUPPORTED_FILE);
    }

    public boolean isSkippingUnsupportedFile() {
        return problem == Problem.SKIPPING_UNSUPPORTED_FILE;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("RestoreResult[");
        b.append("ok=").append(ok);
        b.append(", outputPath=").append(outputPath);
        // The actual path is printed only when it differs from the intended one, which keeps the
        // string short for the common case.
        if (actualOutputPath != null && !actualOutputPath.equals(outputPath)) {
            b.append(", actualOutputPath=").append(actualOutputPath);
        }
        if (problem != null) {
            b.append(", problem=").append(problem);
        }
        b.append("]");
        return b.toString();
    }
}
