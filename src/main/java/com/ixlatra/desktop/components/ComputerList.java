/*
 * Scrollable single-column list of computers, backed by a JFace TableViewer whose input is the
 * computers list. It observes the ComputerListModel singleton, and on each update filters and
 * sorts the model's computers. It rebuilds the list only when that result differs, observing each
 * ComputerModel it shows so a change to one computer just repaints the rows. Row clicks and
 * selectComputer both report the chosen computer, or null, to registered SelectionListeners, and
 * the singleton observer is removed when the widget is disposed.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ComputerList extends ScrolledComposite implements IModelObserver {
    private final static Logger log = Logger.getLogger(ComputerList.class.getName());

    /**
     * Computer picked by the last row click; used to tell when the same row is clicked again.
     */
    private ComputerModel selected = null;

    private final TableViewer tableViewer;
    /**
     * Same list instance passed to setInput, so filling this list and calling refresh is how the
     * rows change.
     */
    private final List<ComputerModel> computers = new ArrayList<ComputerModel>();
    /**
     * Null means every computer in the model is shown.
     */
    private IComputerListFilter filter;
    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public ComputerList(AppComposite parent) {
        this(parent, null);
    }

    public ComputerList(Composite parent, String id) {
        super(parent, SWT.BORDER | SWT.V_SCROLL);
        final ComputerList self = this;
        this.setBackground(CPColor.BACKGROUND);
        this.setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.setExpandHorizontal(true);
        this.setExpandVertical(true);

        tableViewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.SINGLE | SWT.RESIZE);
        tableViewer.setContentProvider(new ContentProvider());
        tableViewer.setLabelProvider(new LabelProvider());
        tableViewer.setInput(computers);

        Table table = tableViewer.getTable();
        table.setFont(CPFont.DEFAULT);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Object o = e.item;
                TableItem ti = (TableItem) o;
                ComputerModel computer = (ComputerModel) ti.getData();

                // Clicking the row already picked, or a row with no data, clears the selection so
                // rows act as toggles; listeners are then told null.
                if (computer == null || (self.selected != null && self.selected.getGuid() == computer.getGuid())) {
                    // Toggle previous selected to no selected
                    self.tableViewer.getTable().deselectAll();
                    self.selected = null;
                } else {
                    // Use new selected
                    self.selected = computer;
                }

                for (SelectionListener l : self.listeners) {
                    l.handleComputerSelected(self.selected);
                }

            }
        });
        // The table is the scrolled content; the setMinSize call after each rebuild decides when
        // the vertical scroll bar appears.
        this.setContent(table);

        TableColumn column = new TableColumn(table, SWT.LEFT);
        // One fixed, wide column so names are not cut off; there is no header and no horizontal
        // scroll bar.
        column.setWidth(1000);

        ComputerListModel.getInstance().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(self);
            }
        });
    }

    /**
     * Linear search over the shown, filtered computers only, not over the whole model.
     */
    public boolean hasComputer(long guid) {
        for (ComputerModel c : computers) {
            if (guid == c.getGuid()) {
                return true;
            }
        }
        return false;
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void handleModelUpdate(ComputerListModel model) {
        List<ComputerModel> all = model.getComputerModelsClone();
        List<ComputerModel> modelComputers = new ArrayList<ComputerModel>();
        for (ComputerModel c : all) {
            if (filter != null && !filter.isIncluded(c)) {
                continue;
            }
            modelComputers.add(c);
        }
        // Sorting by ComputerModel's natural order gives a fixed order, so the equals check below
        // compares like with like.
        Collections.sort(modelComputers);

        // List equals compares element by element, so an update that leaves the filtered, sorted
        // set unchanged keeps the table, its selection and the observers as they are.
        if (modelComputers.equals(computers)) {
            return; // no work to do
        }
        log.fine("REBUILD Friend Available Destinations - " + modelComputers.size());

        // Stops observing every computer shown before, so one that drops out of the filter no
        // longer triggers refreshes; those still included are observed again by add.
        while (!computers.isEmpty()) {
            computers.remove(0).removeObserver(this);
        }

        for (ComputerModel cm : modelComputers) {
            add(cm);
        }

        tableViewer.refresh(true);

        Table table = tableViewer.getTable();

        // -1, -1 is SWT.DEFAULT for both sizes, giving the table's preferred size.
        this.setMinSize(table.computeSize(-1, -1));
        int index = tableViewer.getTable().getSelectionIndex();
        // With no row selected after the rebuild, selectComputer(-1) clears state and tells
        // listeners that nothing is selected.
        if (index < 0) {
            this.selectComputer(-1);
        }
    }

    /**
     * Returns the viewer's input list itself, not a copy.
     */
    public List<ComputerModel> getComputers() {
        return computers;
    }

    private void add(ComputerModel c) {
        computers.add(c);
        c.addObserver(this);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // One shown computer changed, so only the row texts and icons need redrawing; the set of
        // rows stays the same.
        tableViewer.refresh(true);
    }

    public int size() {
        return computers.size();
    }

    public boolean isEmpty() {
        return computers.isEmpty();
    }

    /**
     * Reads the table's current selection rather than the selected field, so it also reflects
     * selectComputer.
     */
    public ComputerModel getSelected() {
        int index = tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            return null;
        }

        TableItem item = tableViewer.getTable().getItem(index);
        Object data = item.getData();
        return (ComputerModel) data;
    }

    /**
     * Clears the selection, then selects the row whose computer has this guid and notifies
     * listeners with that computer; a guid of zero or below, or one not shown, ends with listeners
     * told null.
     */
    public void selectComputer(long guid) {
        Table table = tableViewer.getTable();
        table.deselectAll();
        this.selected = null;

        if (guid > 0) {
            TableItem[] items = table.getItems();
            for (TableItem item : items) {
                ComputerModel computer = (ComputerModel) item.getData();
                if (computer.getGuid() == guid) {
                    table.setSelection(item);

                    for (SelectionListener l : this.listeners) {
                        l.handleComputerSelected(computer);
                    }
                    return;
                }
            }
        }

        for (SelectionListener l : this.listeners) {
            l.handleComputerSelected(null);
        }

    }

    public class ContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object element) {
            // The input is always the computers list; toArray hands the viewer its elements in the
            // sorted order.
            Collection elements = (Collection) element;
            return elements.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
        }

    }

    public class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider, ITableColorProvider {

        @Override
        public String getColumnText(Object item, int column) {
            ComputerModel cm = (ComputerModel) item;
            // The computer marked as self gets a space and the localized Global.thisOne text
            // appended to its name.
            String thisOne = cm.isSelf() ? " " + CPText.getString("Global.thisOne") : "";
            return cm.getDisplayName() + thisOne;
        }

        @Override
        public Image getColumnImage(Object item, int col) {
            ComputerModel cm = (ComputerModel) item;
            // Green dot for a connected computer, gray otherwise.
            String iconName = cm.isConnected() ? "computer_dot_green" : "computer_dot_gray";
            return CPImage.getImage(iconName);
        }

        @Override
        public Color getBackground(Object element, int columnIndex) {
            // Null keeps the table's default colors.
            return null;
        }

        @Override
        public Color getForeground(Object element, int columnIndex) {
            return null;
        }
    }

    public interface SelectionListener {
        public void handleComputerSelected(ComputerModel computer);
    }

    public static interface IComputerListFilter {
        public boolean isIncluded(ComputerModel computer);
    }

    public void setFilter(IComputerListFilter filter) {
        this.filter = filter;
    }

    public IComputerListFilter getFilter() {
        return filter;
    }

}
