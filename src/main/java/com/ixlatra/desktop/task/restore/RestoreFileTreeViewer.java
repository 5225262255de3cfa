package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.components.AppCheckboxTreeViewer;
import com.ixlatra.desktop.events.NodeCheckStateChangeEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.utils.RestoreFileFilter;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.Version;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * This is the main view for the Restore Wizard.
 * 
 */
public class RestoreFileTreeViewer extends AppCheckboxTreeViewer {

	/**
	 * Creates the file tree with its name, size and last backed up columns
	 */
	public RestoreFileTreeViewer(Composite parent) {
		super(parent, SWT.BORDER);

		TreeColumn col1 = new TreeColumn(getTree(), SWT.LEFT);
		col1.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".name"));
		final int wideColumn = ((SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Solaris)) ? 280 : 180);
		col1.setWidth(wideColumn);
		col1.setResizable(true);

		TreeColumn col2 = new TreeColumn(getTree(), SWT.RIGHT);
		col2.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".size"));
		col2.setWidth(55);
		col2.setResizable(true);

		TreeColumn col3 = new TreeColumn(getTree(), SWT.RIGHT);
		col3.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".lastBackedUp"));
		col3.setWidth(122);
		col3.setResizable(true);

		addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				RestoreFileTreeNode node = (RestoreFileTreeNode) event.getElement();
				handleClick(node, event.getChecked());
			}
		});
	}

	/**
	 * @param node - the node which received the click event
	 * @param checked - whether the node was checked (or not)
	 */
	private void handleClick(RestoreFileTreeNode node, boolean checked) {
		// dont allow the Loading nodes to be checked
		if (node.isLoadingNode() || node.isEmptyNode()) {
			// Placeholder rows are unchecked again and the method returns before any event is
			// sent, so the model and TreeModifiedEvent never see them.
			setChecked(node, false);
			return;
		}

		// if this is a version click
		if (node.getVersion() != null) {
			RestoreFileTreeNode parent = (RestoreFileTreeNode) node.getParent();
			// The version matching the parent's file version by timestamp is the default one; it
			// is recorded through the parent file node rather than as a version.
			boolean isDefaultVersion = (parent.getFileVersion().getTimestamp() == node.getVersion().getTimestamp());

			if (checked) {
				RestoreFileTreeNode previous = enforceSingleVersionCheck(node);
				if (previous != null) {
					// the user checked a new version, so we need to change the selected parent.
					if (parent.getFileVersion().getTimestamp() == previous.getVersion().getTimestamp()) {
						sendEvent(new NodeCheckStateChangeEvent(this, parent, false));
					}
				}

				if (isDefaultVersion) {
					// the default version is selected through its parent file node, not as a separate version
					sendEvent(new NodeCheckStateChangeEvent(this, parent, true));
					sendEvent(new NodeCheckStateChangeEvent(this, node, false));
				} else {
					sendEvent(new NodeCheckStateChangeEvent(this, node, true));
				}
			} else {
				// the default version is deselected through its parent file node
				if (isDefaultVersion) {
					sendEvent(new NodeCheckStateChangeEvent(this, parent, false));
				} else {
					sendEvent(new NodeCheckStateChangeEvent(this, node, false));
				}
			}

			// mirror the version's check state on its file node
			setChecked(parent, checked);

		} else {
			//the node is not version node
			sendEvent(new NodeCheckStateChangeEvent(this, node, checked));
			if (checked) {
				this.checkChildren(node);
			} else {
				uncheckChildren(node);
			}
		}

		// Counted after the check changes above but before parents are recalculated.
		boolean filesSelected = (this.getCheckedElements().length > 0);
		sendEvent(new TreeModifiedEvent(this, filesSelected));
		updateParents(node);
	}

	public void displaySearchResult(RestoreFileTreeNode searchNode) {
		// Collapsing first leaves only the search result's branch expanded.
		collapseAll();
		setExpandedState(searchNode, true);
	}

	/**
	 * this method makes sure only one version is marked
	 * 
	 * @param node
	 * @return the last sibling that was checked before, or null
	 */
	private RestoreFileTreeNode enforceSingleVersionCheck(RestoreFileTreeNode node) {
		RestoreFileTreeNode previousNode = null;
		for (FileTreeNode node2 : node.getParent().getChildren()) {
			RestoreFileTreeNode childNode = (RestoreFileTreeNode) node2;
			if (childNode.equals(node)) {
				continue;
			}
			if (getChecked(childNode)) {
				// Every other checked sibling is unchecked; if several were checked, the last one
				// in child order is returned.
				previousNode = childNode;
				setChecked(childNode, false);
			}
		}
		return previousNode;
	}

	public void asyncUpdateChildren(final RestoreFileTreeNode node) {
		if (getTree().isDisposed()) {
			return;
		}

		getTree().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// check to see if the node is still checked
				if (getChecked(node)) {
					checkChildren(node);
				}
			}
		});
	}

	/**
	 * check this node and all its children
	 * 
	 * @param node - node to be checked
	 */
	public void checkChildren(RestoreFileTreeNode node) {
		// Search and directory nodes cascade to every descendant; any other node is treated as a
		// file whose children may be versions.
		if (node.isSearchNode() || node.isDirectory()) {
			// if this node has children, check them too
			for (FileTreeNode node2 : node.getChildren()) {
				RestoreFileTreeNode childNode = (RestoreFileTreeNode) node2;
				setChecked(childNode, true);
				checkChildren(childNode);
			}
		} else {
			// if our children are versions, and none of them are checked, we check the first non-deleted one
			RestoreFileTreeNode defaultVersion = null;
			RestoreFileTreeNode firstNonDeletedVersion = null;
			RestoreFileTreeNode checkedNode = null;

			for (FileTreeNode node2 : node.getChildren()) {
				RestoreFileTreeNode childNode = (RestoreFileTreeNode) node2;

				if (childNode.getVersion() != null) {
					//this is version node.

					if (defaultVersion == null) {
						// Here the default is the first version child by position, not by
						// timestamp.
						defaultVersion = childNode;
					}

					if (firstNonDeletedVersion == null && !childNode.getVersion().isDeleted()) {
						firstNonDeletedVersion = childNode;
					}

					if (getChecked(childNode)) {
						checkedNode = childNode;
					}
				}

			}

			// With no version children nothing is checked, and an existing checked version is
			// never replaced.
			if (defaultVersion != null) {
				if (checkedNode == null) {
					// if there are no children marked, then mark the first non-deleted version, else the first version
					if (firstNonDeletedVersion != null) {
						setChecked(firstNonDeletedVersion, true);
					} else {
						setChecked(defaultVersion, true);
					}
				} else if (!defaultVersion.equals(checkedNode)) {
					// if there are non-default versions marked, un-check the parent representing the default version
					RestoreFileTreeNode parent = (RestoreFileTreeNode) defaultVersion.getParent();
					sendEvent(new NodeCheckStateChangeEvent(this, parent, false));
				}
			}
		}
	}

	/**
	 * updates the check and gray state of the parents to show a tri-state
	 * 
	 * @param node
	 */
	protected void updateParents(FileTreeNode node) {
		FileTreeNode parent = node.getParent();
		if (parent == null) {
			return;
		}

		boolean allChecked = true;
		boolean noneChecked = true;
		for (FileTreeNode childNode : parent.getChildren()) {
			// Children that are not RestoreFileTreeNode do not count. If none count, both flags
			// stay true and the parent is checked.
			if (!(childNode instanceof RestoreFileTreeNode)) {
				continue;
			}

			boolean childChecked = getChecked(childNode);
			allChecked &= childChecked;
			noneChecked &= !childChecked;
		}

		if (allChecked || noneChecked) {
			this.setChecked(parent, allChecked);
			updateParents(parent);
		} else {
			// A mixed state grays every ancestor, so the walk up stops here.
			setParentsGrayed(node, true);
		}
	}

	/**
	 * This sets all the parents of this node to grayed status
	 * 
	 * @param node - node to start graying things from
	 */
	public void setParentsGrayed(FileTreeNode node, boolean state) {
		if (node.getParent() != null) {
			setGrayChecked(node.getParent(), state);
			setParentsGrayed(node.getParent(), state);
		}
	}

	/**
	 * Sets the filter timestamp for the tree
	 * 
	 * @param timestamp
	 */
	public void setTimestampFilter(long timestamp) {
		// Only one timestamp filter is active at a time.
		resetFilters(); // remove all existing filters
		addFilter(new RestoreFileFilter(timestamp));
	}

	/**
	 * uncheck this node and all its children
	 * 
	 * @param node - node to be unchecked
	 */
	private void uncheckChildren(RestoreFileTreeNode node) {
		if (node.getChildren() != null) {
			for (FileTreeNode node2 : node.getChildren()) {
				RestoreFileTreeNode childNode = (RestoreFileTreeNode) node2;
				// Only checked non-default versions need an event; the default version is
				// deselected through the file node, whose event the caller already sent.
				if (childNode.getVersion() != null && getChecked(childNode)
						&& childNode.getVersion().getTimestamp() != node.getFileVersion().getTimestamp()) {
					sendEvent(new NodeCheckStateChangeEvent(this, childNode, false));
				}
				setChecked(childNode, false);

				// uncheck this nodes children
				uncheckChildren(childNode);
			}
		}
	}

	@Override
	public boolean setChecked(Object node, boolean check) {
		// Any explicit check or uncheck clears the gray tri-state first; updateParents relies on
		// this to turn gray back off.
		setGrayed(node, false);
		return super.setChecked(node, check);
	}

	public List getSelectedVersions() {
		List<Version> selectedVersions = new ArrayList<Version>();
		List<FileTreeNode> selectedNodes = new ArrayList<FileTreeNode>();

		RestoreFileTreeModel model = (RestoreFileTreeModel) this.getInput();
		getSelectedNodesHelper(model.getRootNodes(), selectedNodes);

		for (FileTreeNode obj : selectedNodes) {
			RestoreFileTreeNode node = (RestoreFileTreeNode) obj;
			if (node.getVersion() != null) {
				selectedVersions.add(node.getVersion());
			} else if (node.getFileVersion() != null) {
				selectedVersions.add(node.getFileVersion().getVersion());
			}
		}
		return selectedVersions;
	}

	private void getSelectedNodesHelper(Collection<FileTreeNode> nodes, List<FileTreeNode> selectedNodes) {

		for (FileTreeNode fileTreeNode : nodes) {
			if (this.getChecked(fileTreeNode)) {
				// A checked search node is only a container, so its checked descendants are
				// collected instead. Any other checked node is taken whole without visiting its
				// children.
				if (fileTreeNode instanceof RestoreFileTreeNode && ((RestoreFileTreeNode) fileTreeNode).isSearchNode()) {
					getSelectedNodesHelper(fileTreeNode.getChildren(), selectedNodes);
				} else {
					selectedNodes.add(fileTreeNode);
				}
			} else {
				getSelectedNodesHelper(fileTreeNode.getChildren(), selectedNodes);
			}
		}
	}

	/**
	 * Searches through the checked nodes for all "non-matching" versions - checked versions whose timestamp doesn't match the parent's file version.
	 * 
	 * @return Map<PATH,version> the map paths to non-matching versions
	 */
	public Map getSelectedNonMatchingVersions() {
		Map<String, Version> nonMatchingVersions = new HashMap<String, Version>();
		Object[] checkedNodes = getCheckedElements();
		for (Object obj : checkedNodes) {
			RestoreFileTreeNode node = (RestoreFileTreeNode) obj;
			RestoreFileTreeNode parent = (RestoreFileTreeNode) node.getParent();
			if (node.getVersion() != null && parent.getFileVersion().getVersion().getTimestamp() != node.getVersion().getTimestamp()) {
				// Keyed by source path, so a later version for the same file replaces an earlier
				// one; enforceSingleVersionCheck keeps this to one per file.
				nonMatchingVersions.put(parent.getFileVersion().getBackupFile().getSourcePath(), node.getVersion());
			}
		}
		return nonMatchingVersions;
	}

	@Override
	public void modelUpdate(Model model) {
		// Updates for this viewer are expected through handleModelUpdate; with assertions disabled
		// this call does nothing.
		assert (false);
	}

	public void handleModelUpdate(RestoreFileTreeModel model) {
		if (getTree().isDisposed()) {
			return;
		}

		getTree().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The tree can be disposed between scheduling and running, so this is checked
				// again on the UI thread.
				if (getTree().isDisposed()) {
					return;
				}

				refresh();
			}
		});
	}

}
