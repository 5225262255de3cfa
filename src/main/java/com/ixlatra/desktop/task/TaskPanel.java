/*
 * Base for the panels of the task list. It stores the image name the list draws and passes the
 * dynamic flag to the inherited setDynamic; subclasses supply the event class and, as model
 * observers, react to model changes. The three-argument constructor passes a null id to the
 * HideablePanel constructor.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.swt.view.HideablePanel;

import org.eclipse.swt.widgets.Composite;

/**
 * A panel shown for one task of the task list. The task list draws it with the images of its
 * image name and its title text "id.title", and a click on it sends the panel's event class.
 */
public abstract class TaskPanel extends HideablePanel implements IModelObserver {

    private final String imageName;

    public TaskPanel(final Composite parent, final String imageName, final boolean dynamic) {
        this(parent, null, imageName, dynamic);
    }

    /**
     * id - null for the class's simple name; dynamic - disposed once hidden.
     */
    public TaskPanel(final Composite parent, final String id, final String imageName, final boolean dynamic) {
        super(parent, id);
        this.imageName = imageName;
        setDynamic(dynamic);
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * The event class the task list sends when this task is clicked; it needs a public no-argument
     * constructor.
     */
    @SuppressWarnings("rawtypes")
    public abstract Class getEventClass();
}
