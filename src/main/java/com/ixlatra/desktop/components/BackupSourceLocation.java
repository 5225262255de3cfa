/*
 * A location panel for copying a backup source between two computers. setBackupComputers stores
 * the source and target GUIDs, clears the current job, and asks Services for their copy job. The
 * reply may attach archives, sets the job, and warns when the source is missing. submit starts a
 * new copy job to a destination.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

public class BackupSourceLocation extends Location {
	private Long sourceGuid;
	private Long targetGuid;

	public BackupSourceLocation(AppComposite parent) {
		super(parent, true);
	}

	public void setBackupComputers(long sourceGuid, long targetGuid) {
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
		setJob(null);
		Services.getInstance().sendCopyJobRequest(sourceGuid, targetGuid, responseProxy);
	}

	public Long getSourceGuid() {
		return sourceGuid;
	}

	public Long getTargetGuid() {
		return targetGuid;
	}

	public void receiveMessage(CopyJobResponseMessage msg) {

		if (LangUtils.hasElements(msg.getArchiveProperties())) {
			long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
			// The target is passed as the child only when this computer is the source; otherwise
			// null is passed.
			Long childGuid = (sourceGuid == myGuid) ? targetGuid : null;
			ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), childGuid));
		}
		setJob(msg.getJob());

		// The warning appears only when no job came back and the source was reported missing.
		if (getJob() == null && msg.isSourceMissing()) {
			String title = getString("warning.message.title");
			String msgText = getString("missingSource");
			CPMessageBox mb = new CPMessageBox(getShell());
			mb.setTitle(title).setMessage(msgText).setButtonStyle(MessageBox.ButtonStyle.OK).setReverse(true);
			mb.open();
		}
	}

	@Override
	protected void submit(String destination) {
		// The new job is set before the request is sent, so the panel reflects it right away.
		SourceManifestCopyJob job = new SourceManifestCopyJob(sourceGuid, targetGuid);
		setJob(job);
		Services.getInstance().sendMoveJobRequest(job, destination, responseProxy);
	}
}
