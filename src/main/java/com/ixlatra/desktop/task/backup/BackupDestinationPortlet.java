/*
 * Shows one BackupDestination row per computer that counts as a destination, taken from the social
 * model's computers. Each modelUpdate rebuilds the rows only when the sorted list or the count of
 * SAFE targets changes. Unless the user is a channel partner, it also shows three suggestion links
 * (friend, own computer, external drive) that open the matching DestinationsPanel tab. The
 * suggestions are hidden once SUGGESTED_TARGETS SAFE targets exist. The portlet observes the
 * social and config models from construction, and each shown ComputerModel while its row exists.
 * SaveDestinationResponseMessage replies are passed to every row.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Display the available BackupDestinations for local content (see
 * BackupContentPortlet).
 * <p>
 * THEORY OF OPERATION
 * <p>
 * This manages a list of BackupDestination classes and dynamically creates and
 * destroys as needed. When we get modelUpdate notifications, we create a list
 * of "what we should show" and then compare that with what we are showing to
 * avoid unnecessary mucking around with them.
 */
public class BackupDestinationPortlet extends StyleableGroup implements IModelObserver {
    private static final Logger log = Logger.getLogger(BackupDestinationPortlet.class.getName());

    /**
     * Built from simple class names, giving "BackupPanel.BackupDestinationPortlet".
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupDestinationPortlet.class.getSimpleName();
    /**
     * The suggestions stay visible while fewer than 2 shown targets are SAFE, that is 0 or 1.
     */
    private static final int SUGGESTED_TARGETS = 2;

    private final AppModel appModel;
    private final SocialNetworkModel social;
    private final boolean channelPartner;
    private final ConfigModel config;
    /**
     * Relaid out together with this group whenever layoutView(true) runs.
     */
    private final AppComposite parentPanel;

    /**
     * Null until the first rebuild, so the first update with a help form always rebuilds.
     * Comparing it with the int count unboxes it, so the comparison is numeric.
     */
    private Integer previousTargetCount;

    private final GridFormBuilder form;
    private final AppComposite destinations;
    private final CPFormBuilder helpForm;
    /**
     * Kept in the same sorted order as the list built in modelUpdate, which its index-by-index
     * guid comparison relies on.
     */
    private final List<BackupDestination> computerComponents = new ArrayList<BackupDestination>();

    // Suggested targets
    private Label icon;
    /**
     * The three icon, link and fee triples stay null for channel partners, and layoutControls
     * touches them only when helpForm exists.
     */
    private Link name;
    private Label fees;

    private Label icon2;
    private Link name2;
    private Label fees2;

    private Label icon3;
    private Link name3;
    private Label fees3;

    // constructor -----------------------------------------------------------

    public BackupDestinationPortlet(AppComposite parent, final AppComposite panel, final AppModel app, final boolean channelPartner) {
        super(parent, ID, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.parentPanel = panel;
        this.appModel = app;
        this.social = app.getSocial();
        // Any notification from the social or config model triggers a full recompute in
        // modelUpdate.
        this.social.addObserver(this);
        this.config = app.getConfigModel();
        this.config.addObserver(this);

        this.channelPartner = channelPartner;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        form = new CPGridFormBuilder(this);

        destinations = form.createChild();
        // Stays hidden until modelUpdate creates at least one row.
        SWTUtil.setVisible(destinations, false);

        if (!channelPartner) {
            helpForm = new CPFormBuilder(form.createChild("help"));
            icon = helpForm.createLabel();
            icon.setImage(CPImage.getImage("icon_friend"));

            name = helpForm.createLink();
            // Wrapping the text in <a> makes the SWT Link render it as a clickable link, and its
            // Selection listener opens the matching tab.
            String myFriend = MessageFormat.format("<a>{0}</a>", helpForm.getString("friend.name"));
            name.setText(myFriend);
            name.setFont(CPFont.DEFAULT);
            name.setForeground(CPColor.SOFT_BLACK_TEXT);
            fees = helpForm.createLabel("friend.fees");
            fees.setFont(CPFont.SMALL);
            fees.setForeground(CPColor.FADED_TEXT);
            name.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });

            // Computer's icon and name
            icon2 = helpForm.createLabel();
            icon2.setImage(CPImage.getImage("icon_computer"));
            name2 = helpForm.createLink();
            String myComputer = MessageFormat.format("<a>{0}</a>", helpForm.getString("mycomputer.name"));
            name2.setText(myComputer);
            name2.setFont(CPFont.DEFAULT);
            name2.setForeground(CPColor.SOFT_BLACK_TEXT);
            fees2 = helpForm.createLabel("mycomputer.fees");
            fees2.setFont(CPFont.SMALL);
            fees2.setForeground(CPColor.FADED_TEXT);
            name2.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });

            icon3 = helpForm.createLabel();
            icon3.setImage(CPImage.getImage("icon_folder_removable_drive"));
            name3 = helpForm.createLink();
            String txt = MessageFormat.format("<a>{0}</a>", helpForm.getString("folder.name"));
            name3.setText(txt);
            name3.setFont(CPFont.DEFAULT);
            name3.setForeground(CPColor.SOFT_BLACK_TEXT);
            fees3 = helpForm.createLabel("folder.fees");
            fees3.setFont(CPFont.SMALL);
            fees3.setForeground(CPColor.FADED_TEXT);
            name3.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
                }
            });
        } else {
            // The final field must be assigned on both branches; null marks channel-partner mode
            // everywhere else.
            helpForm = null;
        }

        // The constructor creates no destination rows; they appear only when modelUpdate runs.
        layoutControls();
    }

    // interface AppComposite ------------------------------------------------

    @Override
    public void layoutControls() {
        // The top margin is 14 on Mac and 15 elsewhere.
        int topMarginAdjustment = SystemProperties.isOs(Os.Macintosh) ? -1 : 0;
        form.layout().margin(15, 15 + topMarginAdjustment, 15, 20);

        // Rows sit 0 apart on Mac and 4 elsewhere.
        int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
        new CPGridLayoutBuilder(destinations).compact().spacing(spacing);

        form.layout(destinations).fill(true, false);

        if (helpForm != null) {
            helpForm.layout().compact();
            helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
            form.layout(helpForm).fill(true, false);
        }

        // Raises each link 1 pixel relative to its icon's top on Linux and Windows; on other
        // systems the offset is 0.
        int nameTopAdjustment = 0;
        if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = -1;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = -1;
        }

        // Friend's icon and name
        if (helpForm != null) {
            helpForm.layout(name).after(icon, null).top(new FormAttachment(icon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees).after(name);

            // Each icon sits 8 pixels below the one before it, its link is placed after it and
            // top-aligned with it, and its fee label follows the link.
            helpForm.layout(icon2).top(new FormAttachment(icon, 8, SWT.BOTTOM));
            helpForm.layout(name2).after(icon2, null).top(new FormAttachment(icon2, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees2).after(name2);

            helpForm.layout(icon3).top(new FormAttachment(icon2, 8, SWT.BOTTOM));
            helpForm.layout(name3).after(icon3, null).top(new FormAttachment(icon3, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees3).after(name3);
        }

        layoutView(true);
    }

    public void layoutView(boolean parent) {
        // Relayouts this group, and the parent panel as well when asked, so size changes reach the
        // surrounding panel.
        super.layout(true, true);
        if (parent) {
            this.parentPanel.layout(true, true);
        }
    }

    // model updates ---------------------------------------------------------

    private boolean isComputerModelDestination(ComputerModel computer, boolean includeAvailableTargets) {
        if (computer.isSelf()) {
            // the local computer only counts when it is already a target
            return computer.isTarget();
        } else {
            // && binds tighter than ||, so a remote computer counts if it is a target, or if it is
            // an available target and available targets are included.
            boolean target = computer.isTarget() || computer.isAvailableTarget() && includeAvailableTargets;
            return target;
        }
    }

    @Override
    public void modelUpdate(Model model) {
        List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();

        // If any computer, the local one included, is already a target, remote computers that are
        // only available are left out. For example, with A a target and B available, only A is
        // shown; with no targets, B is shown.
        boolean targetExists = false;
        for (ComputerModel cm : modelComputerList) {
            if (cm.isTarget()) {
                targetExists = true;
                break;
            }
        }

        for (ComputerModel cm : modelComputerList) {
            if (isComputerModelDestination(cm, !targetExists)) {
                computerList.add(cm);
            }
        }
        // The comparator fixes the row order, and the change check below compares positions in
        // that order.
        Collections.sort(computerList, new BackupDestinationComparator());

        // A rebuild is needed when the sizes differ or any position holds a different guid.
        boolean changed = (computerComponents.size() != computerList.size());
        if (!changed) {
            for (int i = 0; !changed && i < computerComponents.size(); i++) {
                ComputerModel current = computerComponents.get(i).getComputer();
                ComputerModel proposed = computerList.get(i);

                changed |= current.getGuid() != proposed.getGuid();
            }
        }

        // Counts shown computers that are targets with SAFE status. For example, three targets
        // with one SAFE give 1, which is below 2, so the suggestions stay visible.
        int targets = 0;
        if (helpForm != null) {
            for (ComputerModel computer : computerList) {
                CPRule.BackupStatus sts = this.appModel.getTargetStatus(computer.getGuid());
                targets += computer.isTarget() && sts == CPRule.BackupStatus.SAFE ? 1 : 0;
            }

            // Only counted with a help form, so for channel partners the count stays 0 and only
            // list changes cause a rebuild.
            changed |= previousTargetCount == null || previousTargetCount != targets;
        }

        if (!changed) {
            // Returning here keeps the existing rows and their observer registrations as they are.
            return;
        }

        log.fine("REBUILD Destination Portlets - " + computerList.size());
        previousTargetCount = targets;

        // Observation of the old rows' computers ends with the rows and is added again for the new
        // list, so a computer is observed only while it has a row. Rows that are already disposed
        // are not disposed again.
        for (BackupDestination component : computerComponents) {
            component.getComputer().removeObserver(this);
            if (!component.isDisposed()) {
                component.dispose();
            }
        }
        computerComponents.clear();

        if (helpForm != null) {
            // Suggestions show only while the count of SAFE targets is below SUGGESTED_TARGETS.
            SWTUtil.setVisible(helpForm.getComposite(), targets < SUGGESTED_TARGETS);
        }

        for (ComputerModel computer : computerList) {
            computer.addObserver(this);
            BackupDestination row = new BackupDestination(destinations, parentPanel, appModel, computer, channelPartner, true, true);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            computerComponents.add(row);
        }

        // An empty list hides the destinations area entirely.
        SWTUtil.setVisible(destinations, computerComponents.size() > 0);

        layoutView(true);
    }

    // handle UI events ------------------------------------------------------

    public void handleEvent(SaveDestinationResponseMessage message) {
        BackupDestinationPortlet self = this;
        // Every current row receives the reply; this loop does no filtering.
        for (BackupDestination d : self.computerComponents) {
            d.receiveMessage(message);
        }
    }

    // ///////////////////
    // interface Spacing
    // ///////////////////

    public interface Spacing {
        int BETWEEN_DESTINATIONS = 2;

    }

}
