/*
 * Shows one line of archive space and maintenance status for a computer, with a Compact button
 * beside it. The constructor picks the target or source statistics model for the computer's guid
 * from the shared BackupStatsCollection, observes it until this widget is disposed, and renders
 * once right away. Each model update rebuilds the label text and the button's enabled state, and
 * the button sends a maintenance command through Services.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class SpaceUsed extends AppComposite implements IModelObserver {
	private static final Logger log = Logger.getLogger(SpaceUsed.class.getName());

	/**
	 * True shows the remote (target) archive and false the local (source) one; it picks the stats
	 * model and decides how the text is built.
	 */
	private final boolean target;
	private final ComputerModel computer;
	private final BackupStatsModel backupStats;
	private final CPGridFormBuilder form;
	private final Label spaceUsed;
	private final Button compactButton;

	public SpaceUsed(AppComposite parent, ComputerModel lComputer, boolean lTarget) {
		super(parent, parent.getId(), SWT.NONE);
		setBackground(parent.getBackground());

		final SpaceUsed self = this;

		this.computer = lComputer;
		this.target = lTarget;
		this.form = new CPGridFormBuilder(this);

		form.layout().compact().columns(2);

		spaceUsed = form.createLabel();
		form.layout(spaceUsed).fill(true, false).indent(0, 1);

		compactButton = form.createButton("button.compact");
		compactButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.clickCompactButton();
			}
		});

		// The model is chosen once here; later updates come only from this model.
		BackupStatsCollection bs = BackupStatsCollection.getInstance();
		backupStats = target
		        ? bs.getTargetBackupStats(computer.getGuid())
		        : bs.getSourceBackupStats(computer.getGuid());
		backupStats.addObserver(this);

		// Removes the observer on dispose so the shared model no longer holds this widget.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				self.backupStats.removeObserver(self);
			}
		});

		// Fills the label and button before the first update arrives.
		handleModelUpdate(backupStats);
	}

	/**
	 * The command is the name, the target flag and both ids, e.g. "backup.maint true 12 34" for
	 * target=true, source 12 and target 34. Nothing is sent while no stats are loaded.
	 */
	protected void clickCompactButton() {
		if (computer == null)
			return;

		BackupStats stats = backupStats.getStats();
		if (stats != null) {
			long sourceGuid = stats.getSourceId();
			long targetGuid = stats.getTargetId();

			log.info("BackupDestination: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid="
			        + targetGuid);

			String cmd = String.format("%s %b %d %d", "backup.maint", target, sourceGuid, targetGuid);
			Services.getInstance().sendCommand(cmd);
		} else {
			log.warning("NULL BackupStats when clicking 'Compact' for guid=" + computer.getGuid());
		}
	}

	/**
	 * Later checks overwrite earlier text, so the label shows the size with the empty percentage
	 * unless a non-empty maintenance status line applies.
	 */
	public void handleModelUpdate(BackupStatsModel model) {
		// the space used
		if (target) {
			// Target text starts as the remote manifest size, followed by the localized
			// percentEmpty phrase when compact stats exist.
			boolean connected = computer.isConnected();
			ArchiveMaintenanceStats mstats = model.getArchiveMaintenanceStats();

			long size = backupStats.getRemoteManifestSize();
			String sizeUsedText = CPFormatter.getFileSizeString(size);

			if (mstats != null) {
				CompactStats cstats = mstats.getCompactStats();
				if (cstats != null) {
					String scrapPercent = cstats.getScrapPercent();
					String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty", scrapPercent);
					sizeUsedText = sizeUsedText + " " + percentEmpty;
				}
			}

			// check for cache maintenance
			if (backupStats.isMaintainingCache()) {
				// A non-empty cache-maintenance status replaces the size text.
				ArchiveMaintenanceStats maintStats = backupStats.getCacheMaintenanceStats();
				String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
				if (LangUtils.hasValue(maintStatus)) {
					sizeUsedText = maintStatus;
				}
			}

			// check for maintenance
			// online only though
			if (connected
			        && (backupStats.isMaintaining() || backupStats.isQueueued())) {
				// Archive maintenance status, used only while connected, wins over both the size
				// text and the cache status.
				String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
				if (LangUtils.hasValue(maintStatus)) {
					sizeUsedText = maintStatus;
				}
			}

			SWTUtil.setText(spaceUsed, sizeUsedText);
		} else {
			// Source text uses the local manifest size; its maintenance status is considered only
			// when maintenance stats exist.
			long size = backupStats.getManifestSize();
			String sizeUsedText = CPFormatter.getFileSizeString(size);

			ArchiveMaintenanceStats mstats = backupStats.getArchiveMaintenanceStats();
			if (mstats != null) {
				CompactStats cstats = mstats.getCompactStats();
				if (cstats != null) {
					String scrapPercent = cstats.getScrapPercent();
					String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty", scrapPercent);
					sizeUsedText = sizeUsedText + " " + percentEmpty;
				}

				if (backupStats.isMaintaining()
				        || backupStats.isQueueued()) {
					String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
					if (LangUtils.hasValue(maintStatus)) {
						sizeUsedText = maintStatus;
					}
				}
			}

			SWTUtil.setText(spaceUsed, sizeUsedText);
		}

		// can we compact?
		boolean compactAvailable = CPRule.isCompactMaintenanceAvailable(model.getStats());
		compactButton.setEnabled(compactAvailable);

		// Lays out the parent again since the new text can change this widget's size.
		this.getParent().layout(true, true);
	}
}
