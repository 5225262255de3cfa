/*
 * Schedules periodic reauthorization through Authorizer, using the interval stored in the app
 * state.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.watcher.ISystemCheck;

/**
 * This {@link ISystemCheck} increases the frequency of reauthorization
 * if the user is not registered to backup, but is actively using social backup.
 * 
 */
public class ReauthorizeCheck implements ISystemCheck {

	private final CPService app;

	private static final long NO_PERMISSION_DELAY = 15 * 60 * 1000; // 15 minutes

	public ReauthorizeCheck(CPService app) {
		this.app = app;
	}

	/**
	 * Shortens the interval to 15 minutes (900,000 ms) only when it is longer, the license lacks
	 * admin.backup.any and social destinations are in use; for example, a one-hour interval
	 * becomes 15 minutes while a 10-minute one stays as it is. Without a model it returns 60,000.
	 */
	@Override
	public long getDelay() {
		final ServiceModel model = this.app.getModel();
		if (model != null) {
			long reauthorizeInterval = model.getAppState().getReauthorizeInterval();
			if (reauthorizeInterval > NO_PERMISSION_DELAY) {
				boolean noBackup = !model.getLicense().isAuthorized("admin.backup.any");
				if (noBackup) {
					boolean hasDestinationsInUse = model.getSocial().hasDestinationsInUse();
					if (hasDestinationsInUse) {
						reauthorizeInterval = NO_PERMISSION_DELAY;
					}
				}
			}
			return reauthorizeInterval;
		}
		return 60000L;
	}

	@Override
	public boolean performCheck() {
		final ServiceModel model = this.app.getModel();
		if (model != null) {
			Authorizer.reauthorize();
		}
		return true;
	}

}
