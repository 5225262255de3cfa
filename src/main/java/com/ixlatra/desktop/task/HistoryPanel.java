/*
 * A task panel that shows the history log as a two-column table of date and message, coloured by
 * the level letter at the start of each line. Showing the panel switches to a loading indicator
 * and asks Services for the history log file. When HistoryModel later reports an update,
 * modelUpdate loads the messages into the table, sizes the message column, scrolls to the last
 * line and hides the indicator. getLogMessageField splits each raw log line, and the label
 * provider calls it for every cell.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.HistoryModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

@SuppressWarnings("unchecked")
public class HistoryPanel extends TaskPanel {

    /**
     * Two columns; this array's length drives the column loop in the constructor.
     */
    private static final String[] COL_NAMES = new String[] {
            CPText.getString("HistoryPanel.column.date"),
            CPText.getString("HistoryPanel.column.message") };

    /**
     * Only the date column gets a fixed width; any later column has none here and is packed
     * instead.
     */
    private static final int[] COL_WIDTHS = new int[] { 112 };

    /**
     * Lines start with a level name and only its first letter is compared, 'S' for SEVERE and 'W'
     * for WARNING.
     */
    private static final char SEVERE = Level.SEVERE.getName().charAt(0);

    private static final char WARNING = Level.WARNING.getName().charAt(0);

    /**
     * Shared formatter for the date column, using the default locale's short date and time styles.
     */
    private static final DateFormat DATE_FORMATTER = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT);

    public interface Event {

        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 8794846007623933477L;

            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    private final TableViewer messageTable;

    private final HistoryModel messagesModel;

    private final Loader loader;

    public HistoryPanel(Composite parent) {
        super(parent, "button_task_history", false);

        setLayout(new GridLayout());
        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Registered as an observer so modelUpdate runs when the history messages arrive.
        messagesModel = HistoryModel.getInstance();
        messagesModel.addObserver(this);
        messageTable = new TableViewer(this);
        messageTable.setContentProvider(new MessageTableContentProvider());
        messageTable.setLabelProvider(new MessageTableLabelProvider());

        final Table table = messageTable.getTable();
        table.setFont(CPFont.SMALL);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        for (int i = 0; i < COL_NAMES.length; i++) {
            final String name = COL_NAMES[i];
            final TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(name);
            if (i < COL_WIDTHS.length) {
                final int width = COL_WIDTHS[i];
                column.setWidth(width);
            } else {
                column.pack();
            }
            column.setMoveable(false);
        }

        loader = new Loader(this);
        loader.setText("loading");
        loader.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

        // The panel starts out showing the table rather than the loader.
        setLoading(false);
    }

    /**
     * Shows either the table or the loader, never both, then relays out so the hidden one gives up
     * its space. Focus goes to the table once loading ends.
     */
    private void setLoading(boolean loading) {
        SWTUtil.setVisible(messageTable.getTable(), !loading);
        SWTUtil.setVisible(loader, loading);
        loader.setRunning(loading);
        layout(true, true);
        if (!loading) {
            messageTable.getTable().setFocus();
        }
    }

    public class MessageTableContentProvider implements IStructuredContentProvider {
        @Override
        public Object[] getElements(Object element) {
            // The viewer input is the Collection of strings passed in by modelUpdate.
            final Collection messages = (Collection) element;
            return messages.toArray();
        }

        @Override
        public void dispose() {
            // nothing to dispose of
        }

        @Override
        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
            // nothing to do
        }
    }

    /**
     * Returns the date (column 0) or message (column 1) part of a history log line.
     */
    public static String getLogMessageField(int column, String logMessage) {
        // Splits on the first three spaces: a leading level token, a date token, a time token,
        // then the message. Example: for "W 01/02/03 10:15AM disk full", firstSpace is 2,
        // nextSpace 11 and thirdSpace 19, so column 0 parses "01/02/03 10:15AM " and column 1 is
        // "disk full". Any Exception, such as a null line or bad indexes, yields an empty string.
        try {
            final int firstSpace = logMessage.indexOf(" ") + 1;
            final int nextSpace = logMessage.indexOf(" ", firstSpace) + 1;
            final int thirdSpace = logMessage.indexOf(" ", nextSpace) + 1;

            String value;
            switch (column) {
            case 0:
                final String raw = logMessage.substring(firstSpace, thirdSpace);
                try {
                    final Date date = Time.parseDateFromString("MM/dd/yy hh:mma", raw);
                    value = DATE_FORMATTER.format(date);
                } catch (ParseException e) {
                    // Without assertions the raw text is shown as is. With assertions enabled an
                    // AssertionError is thrown, which the outer catch does not handle because it
                    // is not an Exception.
                    assert (false) : "Unable to parse date. date=" + raw + ", locale=" + Locale.getDefault();
                    value = raw;
                }
                break;
            case 1:
                value = logMessage.substring(thirdSpace);
                break;
            // Column indexes other than 0 and 1 get an empty string.
            default:
                value = "";
                break;
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    public class MessageTableLabelProvider extends LabelProvider implements ITableLabelProvider,
            ITableColorProvider {

        /**
         * Replaces tabs with spaces before extracting the field.
         */
        @Override
        public String getColumnText(Object item, int column) {
            final String message = ((String) item).replaceAll("\\t", "    ");
            // Because tabs have become spaces, a tab also counts as a field separator in the
            // split.
            return getLogMessageField(column, message);
        }

        @Override
        public Image getColumnImage(Object item, int col) {
            return null;
        }

        @Override
        public Color getBackground(Object item, int col) {
            return null;
        }

        @Override
        public Color getForeground(Object item, int col) {
            // Reads the level letter from the raw line; lines starting with any other character
            // keep the default colour.
            final char level = ((String) item).charAt(0);
            if (level == SEVERE)
                return CPColor.SEVERE_RED;
            else if (level == WARNING)
                return CPColor.HISTORY_WARNING_YELLOW;
            else
                return null;
        }
    }

    @Override
    public void onShow(IEvent event) {
        super.onShow(event);
        setLoading(true);
        // This call only starts the request; the loader stays visible until modelUpdate runs for
        // the history model.
        Services.getInstance().getHistoryLogFile();
    }

    @Override
    public void modelUpdate(Model model) {
        // Ignores updates from any other model this panel may observe.
        if (model != messagesModel)
            return;

        Table table = messageTable.getTable();

        Collection<String> messages = messagesModel.getMessages();
        messageTable.setInput(messages);
        final TableColumn[] columns = table.getColumns();
        // The message column is packed after new input so it fits the longest message.
        if (columns.length >= 2) {
            columns[1].pack();
        }
        // Scrolls so the newest, last line of the log is visible.
        if (table.getItemCount() > 0) {
            final TableItem item = table.getItem(table.getItemCount() - 1);
            table.showItem(item);
        }
        setLoading(false);
    }

    @Override
    public boolean hide() {
        return true;
    }
}
