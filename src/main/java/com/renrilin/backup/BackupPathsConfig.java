/*
 * Holds the backup selection as config items: the path set, user and system exclude patterns,
 * manual file-watch patterns and a lastModified timestamp. getPathSelectionRules combines the path
 * set with both exclude lists into rules for choosing files. After listenForChanges is called,
 * each path set modification event reaches handleEvent and stamps lastModified with the current
 * time. getMergeLists compares this config with another and reports the paths and user excludes
 * that differ.
 */
package com.renrilin.backup;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupPathsConfig implements IConfigComponent {


    private static final Logger log = Logger.getLogger(BackupPathsConfig.class.getName());

	/**
	 * Listener bound to this object. It is registered on the path set only by listenForChanges.
	 */
	private final IListener listener = new Listener(this);
	
	@ConfigId("lastModified")
	public ConfigItem<Long> lastModified = new ConfigItem<Long>(new Long(1));

	/** Pathset in xml format */
	@ConfigId("pathset")
	@XmlTransformer(PathSetXmlTransformer.class)
	public PathSetConfigItem pathSet = new PathSetConfigItem();

	/** User excluded files in set format */
	@ConfigId("excludeUser")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem userExcludes = new PatternListConfigItem();

	/** System excluded files in set format */
	@ConfigId("excludeSystem")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem systemExcludes = new PatternListConfigItem();	

	/** User excluded from file watch */
	@ConfigId("manualFileWatchPatterns")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();
	

	/* Events in the paths config */
	public interface Events {
		/**
		 * These event types have no members; listeners tell them apart only by class, as
		 * listenForChanges does with PathSetModifiedEvent.
		 */
		public class PathSetModifiedEvent extends AConfigItemModifiedEvent {
		}
		public class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
		}
		public class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
		}
		public class ManualFileWatchPatternsModifiedEvent extends AConfigItemModifiedEvent {
		}		
		public class LastModifiedEvent extends AConfigItemModifiedEvent {
		}
	}


	/**
	 * Clear all the path sets in this object.
	 */
	public void clear() {
		// Leaves manualFileWatchPatterns and lastModified unchanged.
		systemExcludes.clear();
		userExcludes.clear();
		pathSet.clear();
	}


	public PathSelectionRules getPathSelectionRules() {
		// Built from the values current at call time; manual file-watch patterns are not part of
		// the rules.
		PathSelectionRules rules = new PathSelectionRules(pathSet.getValue(), userExcludes.getValue(), systemExcludes.getValue());
		return rules;
	}

	
	public void setLastModifiedToNow() {
		lastModified.setValue(Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * From now on a change of the selection moves lastModified, so the destinations take the paths
	 * again at their next sync.
	 */
	public void listenForChanges() {
		// Only the path set is watched, so edits to the exclude lists do not move lastModified.
		pathSet.addListener(listener, Events.PathSetModifiedEvent.class);
	}

	public void handleEvent(Events.PathSetModifiedEvent event) {
		setLastModifiedToNow();
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupPathsConfig[");
		buffer.append("lastModified = ").append(lastModified);
		buffer.append(", pathset = ").append(pathSet);
		buffer.append(", userExcludes = ").append(userExcludes);
		// System excludes are printed only when FINER logging is on.
		if (log.isLoggable(Level.FINER)) {
			buffer.append(", systemExcludes = ").append(systemExcludes);
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Treats other as the base: additions are entries in this config but not in other, and
	 * removals the reverse. For paths {A,B} here and {B,C} in other, additions are [A] and
	 * removals [C]. System excludes and file-watch patterns are not compared.
	 */
	public MergeLists getMergeLists(BackupPathsConfig other) {
		MergeLists lists = new MergeLists();
		
		// get the pathset differences
		Collection<Path> thisAllPaths = pathSet.getValue().getAllPaths();
		Collection<Path> otherAllPaths = other.pathSet.getValue().getAllPaths();

		for (Path path : thisAllPaths) {
			if (!otherAllPaths.contains(path))
				lists.pathSetAdditions.add(path);
		}
		for (Path path : otherAllPaths) {
			if (!thisAllPaths.contains(path))					
				lists.pathSetRemovals.add(path);
		}
		
		// get the user excludes differences
		IPatternList thisUserExcludes = userExcludes.getValue();
		IPatternList otherUserExcludes = other.userExcludes.getValue();
		for (String pattern : thisUserExcludes.getPatternStrings()) {
			if (!otherUserExcludes.contains(pattern))
				lists.userExcludeAdditions.add(pattern);
		}
		for (String pattern : otherUserExcludes.getPatternStrings()) {
			if (!thisUserExcludes.contains(pattern))
				lists.userExcludeRemovals.add(pattern);
		}
		
		return lists;
	}
	
	/**
	 * Result of getMergeLists. The getters hand out the lists themselves, and getMergeLists fills
	 * them after construction.
	 */
	public static class MergeLists {
		private final List<Path> pathSetAdditions = new ArrayList<Path>();
		private final List<Path> pathSetRemovals = new ArrayList<Path>();
		private final List<String> userExcludeAdditions = new ArrayList<String>();
		private final List<String> userExcludeRemovals = new ArrayList<String>();
		public MergeLists() {
			
		}
		public List<Path> getPathSetAdditions() {
			return pathSetAdditions;
		}
		public List<Path> getPathSetRemovals() {
			return pathSetRemovals;
		}
		public List<String> getUserExcludeAdditions() {
			return userExcludeAdditions;
		}
		public List<String> getUserExcludeRemovals() {
			return userExcludeRemovals;
		}			
	}
	


}
