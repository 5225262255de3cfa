/*
 * Routes model updates to observers through one overload per model type. Each default overload
 * forwards to modelUpdate, so an observer can override only that catch-all, or only the overloads
 * for the models it cares about. Since modelUpdate itself does nothing by default, an observer
 * that overrides neither ignores every update.
 */
package com.ixlatra.desktop.interfaces;

import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreJobModel;

/**
 * Observes models. A model calls the observer's handleModelUpdate(ThatModel) method when there
 * is one, else modelUpdate(Model); observers that are widgets are called on their display thread.
 * The handleModelUpdate methods here hand the update to modelUpdate unless overridden.
 */
public interface IModelObserver {

    /**
     * Called for a model update that has no handleModelUpdate method of its own; does nothing
     * unless overridden.
     */
    default void modelUpdate(final Model model) {
    }

    /**
     * Overriding one of these overloads stops the forward to modelUpdate for that model type only;
     * updates of the other types still reach modelUpdate.
     */
    default void handleModelUpdate(final BackupStatsModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(final ComputerListModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(final ComputerModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(final ConfigModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(final LicenseModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(final RestoreJobModel model) {
        modelUpdate(model);
    }
}
