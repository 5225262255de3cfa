/*
 * Converts a PathSet to and from a "paths" XML element. toXml writes the Os, a cleared flag when
 * set, and one path element per entry in the order getAllPaths returns, storing each path in
 * compare format under include or exclude. fromXml rebuilds the set by passing every entry through
 * addPath, so duplicates and children already covered by a parent are pruned while reading. A
 * missing "paths" element yields an empty PathSet.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PathSetXmlTransformer implements IXmlTransformer {

	private static final Logger log = Logger.getLogger(PathSetXmlTransformer.class.getName());

	private interface Xml {
		String PATHS = "paths";
		String OS = "os";
		String CLEARED = "cleared";
		String PATH = "path";
		String PATH_INCLUDE = "include";
		String PATH_EXCLUDE = "exclude";
		String PATH_TYPE = "type";
		String PATH_TYPE_WATCH = "w";
		String PATH_TYPE_NOWATCH = "n";
		String PATH_TYPE_SYSTEM = "s";
		String RELATIVE = "relative";
	}

	public Object fromXml(Object object, Node parent) throws Exception {
		PathSet pathSet = new PathSet();
		Element pathsElem = XmlTool.getElement((Element)parent, Xml.PATHS);
		if (pathsElem != null) {
			// Os
			String osString = XmlTool.get(pathsElem, Xml.OS);
			if(LangUtils.hasValue(osString)) {
				try {
					// An unknown name makes valueOf throw; the warning is logged and the Os stays
					// unset, so getOs later falls back to the system Os.
					Os os = Enum.valueOf(Os.class, osString);
					pathSet.setOs(os);
				} catch(Exception e) {
					log.warning("Invalid PathSet Os value - osString=" + osString + ", " + e);
				}
			}
			// cleared
			if (XmlTool.getBoolean(pathsElem, Xml.CLEARED)) {
				// addPath's prune recomputes cleared from whether any entries remain, so this flag
				// survives only if no path entry is kept.
				pathSet.setCleared(true);
			}
			// paths
			for (Element path : XmlTool.getElements(pathsElem, Xml.PATH)) {
				pathFromXml(pathSet, path);
			}
		}
		return pathSet;
	}

	public void toXml(Object object, Document doc, Node parent) throws Exception {
		PathSet pathSet = (PathSet)object;
		Element pathsElem = XmlTool.add(doc, parent, Xml.PATHS);
		// Os
		Os os = pathSet.getOs();
		// getOs fills in the system Os when none was set, so a set read without an Os is written
		// with the current one.
		XmlTool.set(pathsElem, Xml.OS, os.toString());
		// cleared
		if (pathSet.isCleared()) {
			XmlTool.setBoolean(pathsElem, Xml.CLEARED, true);
		}
		// paths
		for (Path path : pathSet.getAllPaths()) {
			pathToXml(doc, pathsElem, path);
		}
	}

	private void pathFromXml(PathSet pathSet, Element path) {
		// include - exclude
		String include = XmlTool.get(path, Xml.PATH_INCLUDE);
		if (include != null) {
			include = include.trim(); // should already be done, but make sure
			String type = XmlTool.get(path, Xml.PATH_TYPE);
			// only a missing type or the watch type marks the path as watched
			boolean watch = false;
			if(type == null || Xml.PATH_TYPE_WATCH.equals(type)) {
				watch = true;
			}
			// Relative includes are resolved against the working directory, and the filesystem
			// decides the directory flag.
			if (XmlTool.getBoolean(path, Xml.RELATIVE)) {
				File file = new File(include).getAbsoluteFile();
				include = Path.getComparePath(FileUtility.getSafePath(file, pathSet.getOs()), file.isDirectory());
			}
			// A trailing slash marks a directory, matching the compare format that toXml writes.
			Path p = new Path(include, include.endsWith("/"));
			p.setWatch(watch);
			pathSet.addPath(p);
		} else {
			// exclude
			String exclude = XmlTool.get(path, Xml.PATH_EXCLUDE);
			if (exclude != null) {
				exclude = exclude.trim(); // should already be done, but make sure
				Path p = new Path(exclude , exclude.endsWith("/"));
				// Excludes are unselected and unwatched; addPath drops one whose parent is already
				// unselected.
				p.setSelected(false).setWatch(false);
				pathSet.addPath(p);
			} else {
				log.warning("fromXml: 'path' element w/o valid include or exclude value - path=" + path);
			}
		}
	}

	private void pathToXml(Document doc, Element parent, Path path) {
		Element e = XmlTool.add(doc, parent, Xml.PATH);
		// include - exclude
		XmlTool.set(e, path.isSelected() ? Xml.PATH_INCLUDE : Xml.PATH_EXCLUDE, path.getComparePath()); // save as compare format, since makes for consistent comparison (fully normalized)
		// Reading treats a missing type as watched, so leaving it out for watched paths still
		// reads back the same.
		if(!path.isWatch() && path.isSelected()) { // type only written for selected non-watch paths
			XmlTool.set(e, Xml.PATH_TYPE, path.getType());
		}
	}
}
