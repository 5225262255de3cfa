/*
 * Draws a vertical list of task rows on a double-buffered canvas and turns clicks into task
 * events. Panels are appended with addTaskPanel; each row is 38 pixels high in list order, so
 * painting, click mapping and computeSize all derive positions from a panel's index. A click maps
 * its y to an index, creates a new instance of that panel's event class and sends it. The list
 * changes its selection only when a TaskSelectedEvent reaches handleEvent, then redraws. The
 * selected row gets a rounded background, an optional drop shadow, the hover icon and a bold
 * title.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.view.AppCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TaskList extends AppCanvas implements IModelObserver {
    private static final Logger log = Logger.getLogger(TaskList.class.getName());

    /**
     * Row height shared by painting, click mapping and computeSize.
     */
    private static final int TASK_HEIGHT = 38;
    private static final int TASK_WIDTH = 300;
    private static final int X_INDENT = 20;

    private final List<TaskPanel> taskPanelList = new ArrayList<TaskPanel>();

    private int selectedIndex = -1;

    private final int hoverIndex = -1;

    private boolean shadowOn = true;

    public TaskList(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);

        // The hand cursor covers the whole canvas, including space below the last row.
        this.setCursor(new Cursor(parent.getDisplay(), SWT.CURSOR_HAND));
        GridLayout dlGridLayout = new GridLayout();
        dlGridLayout.horizontalSpacing = 0;
        dlGridLayout.verticalSpacing = 0;
        dlGridLayout.marginHeight = 0;
        dlGridLayout.marginWidth = 0;
        dlGridLayout.numColumns = 1;
        this.setLayout(dlGridLayout);

        this.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                TaskList.this.paintControl(e);
            }
        });

        // switch to selected page (tab) as requested by user
        this.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent event) {
            }

            @Override
            public void mouseDown(MouseEvent event) {
                // Integer division picks the row: y = 80 gives 80 / 38 = 2, the third panel;
                // clicks below the last row fail the bounds check and are ignored.
                int selected = event.y / TASK_HEIGHT;
                if (selected >= 0 && selected < taskPanelList.size()) {
                    TaskPanel panel = taskPanelList.get(selected);
                    try {
                        @SuppressWarnings("rawtypes")
                        final Class cls = panel.getEventClass();
                        @SuppressWarnings("unchecked")
                        final IEvent taskEvent = (IEvent) cls.newInstance();
                        sendEvent(taskEvent);
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Cannot load task event", e);
                    }
                }
            }

            @Override
            public void mouseUp(MouseEvent event) {
            }
        });

    }

    /*
     * API
     */

    public int size() {
        return taskPanelList.size();
    }

    public void addTaskPanel(TaskPanel panel) {
        taskPanelList.add(panel);
    }

    public void setShadowOn(boolean b) {
        shadowOn = b;
    }

    /**
     * Registers the listener for TaskEvent only.
     */
    public void addListener(IListener l) {
        this.addListener(l, TaskEvent.class);
    }

    /*
     * Painting
     */

    void paintControl(PaintEvent event) {
        GC gc = event.gc;

        gc.setAntialias(SWT.ON);
        gc.setForeground(CPColor.TASK);

        // Rows are painted from the last up to the first, starting at the last row's top; with 3
        // panels y runs 76, 38, then 0.
        int y = TASK_HEIGHT * (taskPanelList.size() - 1);
        for (int i = taskPanelList.size() - 1; i >= 0; i--) {
            final TaskPanel panel = taskPanelList.get(i);
            final ImageSkin.ButtonSkin skin = CPImage.getButtonSkin(panel.getImageName());
            final Image img = CPImage.getImage(panel.getImageName());
            // Centres the icon: a 24-pixel-high image gives (38 - 24) / 2 = 7.
            final int imgYOffset = (TASK_HEIGHT - img.getImageData().height) / 2;
            if (selectedIndex == i) {
                if (shadowOn) {
                    // The shadow is drawn before the rounded background and 6 pixels lower, so
                    // only its lower edge shows.
                    gc.drawImage(CPImage.getImage(CPImage.TAB_DS), 5, y + 6);
                }
                gc.setBackground(CPColor.BACKGROUND);
                gc.fillRoundRectangle(5, y, TASK_WIDTH, TASK_HEIGHT, 15, 17);
                gc.drawImage(skin.hover.middle, X_INDENT, y + imgYOffset);
            } else { // not selected
                if (this.hoverIndex == i) {
                    gc.drawImage(skin.hover.middle, X_INDENT, y + imgYOffset);
                } else {
                    gc.drawImage(skin.enabled.middle, X_INDENT, y + imgYOffset);
                }
            }

            //text
            if (selectedIndex == i) {
                gc.setFont(CPFont.getBold("font.task"));
            } else { // not selected
                gc.setFont(CPFont.TASK_TAB);
            }
            // Each title is looked up as the panel id plus ".title".
            final String title = CPText.getString(panel.getId() + ".title");
            final org.eclipse.swt.graphics.Point point = gc.textExtent(title);
            // The title starts 7 pixels right of the icon, so a 24-pixel-wide icon gives 20 + 7 +
            // 24 = 51, and is centred vertically by its measured height.
            final int titleX = X_INDENT + 7 + img.getImageData().width;
            final int titleY = y + (TASK_HEIGHT - point.y) / 2;

            gc.drawString(title, titleX, titleY, true);
            y -= TASK_HEIGHT;
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Height fits every row plus 5 pixels, so 3 panels give 38 * 3 + 5 = 119; the width is the
        // hint as passed.
        return new Point(wHint, TASK_HEIGHT * taskPanelList.size() + 5);
    }

    /*
     * IModelObserver
     */

    @Override
    public void modelUpdate(Model model) {
    }

    /*
     * Local Events
     */

    public void handleEvent(MainWindow.Event.TaskSelectedEvent event) {
        // Any negative index clears the selection to -1, so no row is painted as selected.
        if (event.getTaskListIndex() >= 0) {
            selectedIndex = event.getTaskListIndex();
        } else {
            selectedIndex = -1;
        }
        redraw();
    }

    /**
     * Returns -1 when the panel is not in the list.
     */
    public int getTaskIndex(TaskPanel panel) {
        return taskPanelList.indexOf(panel);
    }

    /**
     * A null task is ignored; otherwise the panel leaves the list, shifting later rows up by one
     * index, and is disposed.
     */
    public void disposeTask(TaskPanel task) {
        if (task == null) {
            return;
        }

        taskPanelList.remove(task);
        task.dispose();
    }
}
