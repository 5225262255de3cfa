/*
 * Tracks the progress of backing up one file, identified by a FileTodoIndex. It keeps running
 * counts of source bytes analyzed and completed, plus one-way flags that mark when analysis and
 * sending are finished. The two ratio methods turn those counts into 0-to-1 progress against the
 * index's source length. The percent text and toString both format the completion ratio.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;

public class FileTodo implements Serializable {
    private static final long serialVersionUID = 6995955624477918355L;

    private final FileTodoIndex fileTodoIndex;
    private long numSourceBytesAnalyzed;
    private long numSourceBytesCompleted;
    private boolean doneAnalyzing;
    private boolean doneSending;

    private transient Version lastVersion;
    private transient FileStat fileStat;
    private transient long startTime;

    public FileTodo(FileTodoIndex fileTodoIndex) {
        this.fileTodoIndex = fileTodoIndex;
    }

    public FileTodoIndex getFileTodoIndex() {
        return this.fileTodoIndex;
    }

    public BackupFile getBackupFile() {
        return this.fileTodoIndex.getBackupFile();
    }

    public Version getLastVersion() {
        return lastVersion;
    }

    void setLastVersion(Version lastVersion) {
        this.lastVersion = lastVersion;
    }

    FileStat getFileStat() {
        return fileStat;
    }

    void setFileStat(FileStat fileStat) {
        this.fileStat = fileStat;
    }

    /**
     * Num source bytes analyzed so far
     */
    public long getNumSourceBytesAnalyzed() {
        return numSourceBytesAnalyzed;
    }

    /**
     * Accepts any increment, including bytes counted past the index's source length, because the
     * ratio methods clamp the result at 1.
     */
    public void incrementNumSourceBytesAnalyzed(long increment) {
        this.numSourceBytesAnalyzed += increment;
    }

    /*
     * Num source bytes completed so far
     */
    public long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    public void incrementNumSourceBytesCompleted(long increment) {
        this.numSourceBytesCompleted += increment;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    /**
     * One-way: nothing in this class clears the flag, and once it is set the analysis ratio
     * reports 1 whatever the byte count.
     */
    public void doneAnalyzing() {
        this.doneAnalyzing = true;
    }

    public boolean isDoneSending() {
        return doneSending;
    }

    public void doneSending() {
        this.doneSending = true;
    }

    public double getAnalysisCompletionRatio() {
        if (doneAnalyzing) {
            return 1d;
        } else {
            // Example: 250 of 1000 bytes analyzed gives 0.25. A zero-length file returns 1 through
            // the top >= bottom branch, so MathUtils.getRatio never receives a zero denominator.
            long top = this.numSourceBytesAnalyzed;
            long bottom = fileTodoIndex.getSourceLength();
            // NOTE: top can be => bottom for open files etc.
            return top >= bottom ? 1d : MathUtils.getRatio(top, bottom);
        }
    }

    /**
     * @return 0 to 1 ratio of how much has been completed.
     */
    public double getCompletionRatio() {
        if (doneSending) {
            return 1d;
        } else {
            long top = this.numSourceBytesCompleted;
            long bottom = fileTodoIndex.getSourceLength();
            // NOTE: top can be => bottom for open files etc.
            return top >= bottom ? 1d : MathUtils.getRatio(top, bottom);
        }
    }

    public String getPercentCompletedText() {
        // Builds a new DecimalFormat on every call; a ratio of 0.25 formats as 25.00%.
        return new DecimalFormat("0.00%").format(getCompletionRatio());
    }

    @Override
    public String toString() {
        DecimalFormat per = new DecimalFormat(
            "0.00%");
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileTodo[");
        buffer.append("fileTodoIndex = ").append(fileTodoIndex);
        buffer.append(", lastVersion = ").append(lastVersion);
        buffer.append(", startTime = ").append(startTime);
        buffer.append(", doneAnalyzing = ").append(doneAnalyzing);
        buffer.append(", numSourceBytesAnalyzed = ").append(numSourceBytesAnalyzed);
        buffer.append(", doneSending = ").append(doneSending);
        buffer.append(", %completed = ").append(per.format(getCompletionRatio()));
        buffer.append(", numSourceBytesCompleted = ").append(numSourceBytesCompleted);
        buffer.append("]");
        return buffer.toString();
    }
}
