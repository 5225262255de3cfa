/*
 * Loads the application's images from the classpath into one shared JFace ImageRegistry and hands
 * them out by string id, loading them lazily on first request. getImage and getAnimatedGif choose
 * one of two batches: ids listed in splashImages trigger loadSplashImages, and any other id
 * triggers loadImages. Each batch runs at most once under repositoryMonitor and is skipped once
 * its sentinel id is in the registry. Every id is turned into a resource name by appending an
 * extension, and getUrl resolves that name by searching custom and OS-specific directories before
 * the plain path. Button and progress skins are assembled from several registered pieces whose ids
 * are a style name plus suffixes.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.AppTimer;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;

public class CPImage {
    private static final Logger log = Logger.getLogger(CPImage.class.getName());

    /**
     * Keys are ids without their extension. ImageRegistry creates each Image from its descriptor
     * on the first get and returns that same Image on later gets, so the images are shared by all
     * callers.
     */
    private static final ImageRegistry registry = new ImageRegistry();
    /**
     * Holds every frame of each animation, keyed by its Animation id. Only the two load methods
     * write it, and they do so while holding the monitor.
     */
    private static final HashMap<String, ImageLoader> animatedGifs = new HashMap<String, ImageLoader>();
    /**
     * Cache of progress skins by style name, so each style builds its ProgressSkin once and later
     * calls reuse it.
     */
    private static final Map<String, ImageSkin.ProgressSkin> skins = new HashMap<String, ImageSkin.ProgressSkin>();

    // Arbitrary lock object for concurrency controls
    private static final Object[] repositoryMonitor = new Object[0];

    /**
     * Top-level resource directory that getUrl searches before anything else, so an image placed
     * under it replaces the default image of the same name.
     */
    private static final String CUSTOM = "custom";
    public static final String VAULT = "vault";

    /**
     * These ids are loaded by loadImages through add, so their files are looked up under images/.
     */
    public static String ROUNDED_DS_TOP_LEFT = "box_upper_right_ds";
    public static String ROUNDED_DS_TOP = "box_top_ds";
    public static String TAB_DS = "destination_ds";

    /**
     * Ids served by the small splash batch, so the splash screen can show before the larger main
     * batch is loaded. LOADER is stored in animatedGifs, not in the registry.
     */
    private static List<String> splashImages = Arrays.asList(Skin.SPLASH_DEFAULT, Skin.LOGO_SPLASH, Animation.LOADER);

    /**
     * Suffixes that are appended to an id to form the resource name. The one-argument loaders pass
     * PNG directly.
     */
    public interface Ext {
        String PNG = ".png";
        String JPEG = ".jpg";
        String GIF = ".gif";
        String DEFAULT = PNG;
    }

    /**
     * These ids are loaded through addSkin, which resolves names without the images/ prefix that
     * the other groups use.
     */
    public interface Skin {
        String LOGO_MAIN = "logo_main";
        String LOGO_SPLASH = "logo_splash";
        String SPLASH_DEFAULT = "splash_default";
        String WINDOW_BG = "window_bg";
        String APP_16 = "icon_app_16x16";
        String APP_32 = "icon_app_32x32";
        String APP_64 = "icon_app_64x64";
        String APP_128 = "icon_app_128x128";
    }

    /**
     * Loaded with addButton, so each name expands into the state and side ids built from
     * ButtonElements.
     */
    public interface TaskTab {
        String BACKUP = "button_task_backup";
        String RESTORE = "button_task_restore";
        String FRIEND = "button_task_friends";
        String HISTORY = "button_task_history";
        String SETTINGS = "button_task_settings";
        String DESTINATIONS = "button_task_destinations";
    }

    public interface Animation {
        String LOADER = "loader";
        String ELLIPSES = "ellipses";
    }

    public interface Icon {
        String ARROW = "arrow";
        String STATUS_OK = "icon_status_ok";
        String STATUS_WARNING = "icon_status_warning";
        String STATUS_SEVERE = "icon_status_severe";
        String SEARCH_SMALL = "icon_search_small";
        String VERSION = "icon_version";
        String HOUSE_YELLOW = "icon_house_yellow";
        String HOUSE_RED = "icon_house_red";
        String GUY = "guy";
        String BACKUP_CODE = "icon_backup_code";
        String DISABLE = "icon_disable";
        String FRIEND = "icon_friend";
        String COMPUTER = "icon_computer";
        String DOWN = "icon_down";
        String ENVELOPE = "icon_envelope";
        String TWITTER = "icon_social_twitter";
    }

    public interface AddDestination {
        String FRIEND = "add_destination_friend";
        String COMPUTER = "add_destination_computer";
        String ONLINE = "add_destination_online";
        String EXTERNAL_DRIVE = "add_destination_external_drive";
    }

    public interface FileIcon {
        String FILE = "icon_file";
        String FILE_LINK = "icon_file_link";
        String NON_SELECTABLE_SYSTEM_FILE = "icon_non_selectable_system_file";
        String NON_SELECTABLE_FILE = "icon_non_selectable_user_file";
        String DELETED_FILE = "icon_deleted_file";
    }

    public interface FolderIcon {
        String FOLDER = "icon_folder";
        String FOLDER_LINK = "icon_folder_link";
        String DRIVE = "icon_folder_drive";
        String REMOVABLE_DRIVE = "icon_folder_removable_drive";
        String DESKTOP = "icon_folder_desktop";
        String COMPUTER = "icon_folder_computer";
        String DOCUMENTS = "icon_folder_documents";
        String MUSIC = "icon_folder_music";
        String PICTURES = "icon_folder_pictures";
        String VIDEOS = "icon_folder_videos";
        String LIBRARY = "icon_folder_library";
        String USER_HOME = "icon_folder_home";
    }

    /**
     * Combined as style + state + optional side. For example, "button" + "_hover" + "_left" gives
     * "button_hover_left". addButton registers these combinations and getButtonSkin reads them
     * back.
     */
    private interface ButtonElements {
        String ENABLED = "_enabled";
        String DISABLED = "_disabled";
        String HOVER = "_hover";
        String DOWN = "_down";
        String LEFT = "_left";
        String MIDDLE = "_middle";
        String RIGHT = "_right";
    }

    public interface ButtonStyle {
        String DEFAULT = "button";
        String BROWSE = "button_browse";
        String CLOSE_GRAY = "button_close_gray";
        String CLOSE_BEIGE = "button_close_beige";
        String CLOSE_BLUE = "button_close_blue";
        String INFO = "button_detailsLess";
        String INFO_SELECTED = "button_detailsMore";
        String PLAY = "button_play";
        String PAUSE = "button_pause";
        String PLUS = "button_plus";
        String MINUS = "button_minus";
        String SELECT_DATE = "button_select_date";
        String SEARCH = "button_search";
        String STOP = "button_stop";
    }

    /**
     * Each style is also loaded with "_background" and "_indeterminate" appended, giving three
     * images that getProgressSkin reads.
     */
    public interface ProgressStyle {
        String ACTIVE = "progress_active";
        String INACTIVE = "progress_inactive";
    }

    public interface ComputerState {
        String GREEN = "computer_dot_green";
        String YELLOW = "computer_dot_yellow";
        String RED = "computer_dot_red";
        String GRAY = "computer_dot_gray";
        String COMPLETE = "computer_dot_green_complete";
    }

    public interface Tab {
        public interface Active {
            String LEFT = "tab_active_left";
            String MIDDLE = "tab_active_middle";
            String RIGHT = "tab_active_right";
        }

        public interface Inactive {
            String LEFT = "tab_inactive_left";
            String MIDDLE = "tab_inactive_middle";
            String RIGHT = "tab_inactive_right";
        }

        String LINE = "tab_line";
    }

    /**
     * Loads the splash logo, the splash background and the loader animation. The check and the
     * load both sit inside the monitor, so a concurrent caller waits for the first one to finish
     * and then finds SPLASH_DEFAULT and returns. If SPLASH_DEFAULT cannot be found, it is never
     * registered, and every later splash request runs the whole batch again.
     */
    private static void loadSplashImages() {
        synchronized (repositoryMonitor) {
            if (registry.get(Skin.SPLASH_DEFAULT) != null) {
                return;
            }
            // The early return above skips both begin and end. end runs only after the lock has
            // been released.
            AppTimer.begin("LoadSplashImages");

            // First we load the skins (png 32bit)
            addSkin(Skin.LOGO_SPLASH);
            addSkin(Skin.SPLASH_DEFAULT, Ext.PNG);

            // Unfortunately we have a couple images that can't be 32bit png, so we'll have to use 8bit gif with transparency.
            // Now attempt to load the splash gif
            try {
                // The frames go into an ImageLoader rather than the registry, because the registry
                // keeps a single Image per key while ImageLoader keeps every frame.
                URL url = getImageUrl(Animation.LOADER + Ext.GIF, true);
                ImageLoader loader = new ImageLoader();
                loader.load(url.openStream());
                animatedGifs.put(Animation.LOADER, loader);
            } catch (IOException ioe) {
                // A read failure only prints the stack trace. getAnimatedGif then returns null for
                // LOADER.
                ioe.printStackTrace();
            }
        }
        AppTimer.end("LoadSplashImages");
    }

    /**
     * Loads the main batch, with LOGO_MAIN as its sentinel. This batch is independent of the
     * splash batch: loading one never loads the other, so a splash request does not wait for all
     * of these images.
     */
    private static void loadImages() {
        synchronized (repositoryMonitor) {
            if (registry.get(Skin.LOGO_MAIN) != null) {
                return;
            }
            AppTimer.begin("LoadImages");

            // First we load the skins (png 32bit)
            addSkin(Skin.LOGO_MAIN);
            // The window background is a JPEG. The four APP sizes are the ones
            // getApplicationImages returns.
            addSkin(Skin.WINDOW_BG, Ext.JPEG);
            addSkin(Skin.APP_16);
            addSkin(Skin.APP_32);
            addSkin(Skin.APP_64);
            addSkin(Skin.APP_128);

            // Images
            add(TAB_DS);
            add(VAULT);

            // Icons (gif 8bit with transparency)
            add(FolderIcon.FOLDER, Ext.GIF);
            add(FolderIcon.FOLDER_LINK, Ext.GIF);
            add(FolderIcon.DRIVE, Ext.GIF);
            add(FolderIcon.REMOVABLE_DRIVE, Ext.GIF);
            add(FolderIcon.DESKTOP, Ext.GIF);
            add(FolderIcon.COMPUTER, Ext.GIF);
            add(FolderIcon.DOCUMENTS, Ext.GIF);
            add(FolderIcon.PICTURES, Ext.GIF);
            add(FolderIcon.MUSIC, Ext.GIF);
            add(FolderIcon.VIDEOS, Ext.GIF);
            add(FolderIcon.LIBRARY, Ext.GIF);
            add(FolderIcon.USER_HOME, Ext.GIF);
            add(FileIcon.FILE, Ext.GIF);
            add(FileIcon.FILE_LINK, Ext.GIF);
            // Unlike the file icons around them, these two are PNGs.
            add(FileIcon.NON_SELECTABLE_SYSTEM_FILE);
            add(FileIcon.NON_SELECTABLE_FILE);
            add(FileIcon.DELETED_FILE, Ext.GIF);
            add(Icon.SEARCH_SMALL, Ext.GIF);

            // Other icons
            add(Icon.VERSION);
            add(Icon.ARROW);
            add(Icon.GUY);
            add(Icon.COMPUTER);
            add(Icon.HOUSE_RED, Ext.GIF);
            add(Icon.HOUSE_YELLOW, Ext.GIF);
            add(Icon.DISABLE);
            add(Icon.FRIEND);
            add(Icon.BACKUP_CODE);
            add(Icon.DOWN);
            add(Icon.ENVELOPE);
            add(Icon.TWITTER);

            // button skins- add null middle and right images to avoid too many
            // warnings on startup when we first load most buttons
            addButton(ButtonStyle.DEFAULT);
            addButton(ButtonStyle.CLOSE_GRAY);
            addButton(ButtonStyle.CLOSE_BEIGE);
            addButton(ButtonStyle.CLOSE_BLUE);
            addButton(ButtonStyle.SEARCH);
            addButton(ButtonStyle.BROWSE);
            addButton(ButtonStyle.SELECT_DATE);
            addButton(ButtonStyle.PAUSE);
            addButton(ButtonStyle.PLAY);
            addButton(ButtonStyle.STOP);
            addButton(ButtonStyle.INFO_SELECTED);
            addButton(ButtonStyle.INFO);
            addButton(TaskTab.BACKUP);
            addButton(TaskTab.FRIEND);
            addButton(TaskTab.HISTORY);
            addButton(TaskTab.SETTINGS);
            addButton(TaskTab.DESTINATIONS);
            addButton(TaskTab.RESTORE);
            addButton(ButtonStyle.PLUS);
            addButton(ButtonStyle.MINUS);

            // Tabs (png 32bit)
            add(Tab.Active.LEFT);
            add(Tab.Active.MIDDLE);
            add(Tab.Active.RIGHT);
            add(Tab.Inactive.LEFT);
            add(Tab.Inactive.MIDDLE);
            add(Tab.Inactive.RIGHT);
            add(Tab.LINE);

            // Computer states (png 32bit)
            add(ComputerState.GREEN);
            add(ComputerState.YELLOW);
            add(ComputerState.RED);
            add(ComputerState.GRAY);
            add(ComputerState.COMPLETE);

            // Status icons (png 32bit)
            add(Icon.STATUS_OK);
            add(Icon.STATUS_WARNING);
            add(Icon.STATUS_SEVERE);

            // Add Destinations (png 32bit)
            add(AddDestination.FRIEND);
            add(AddDestination.COMPUTER);
            add(AddDestination.ONLINE);
            add(AddDestination.EXTERNAL_DRIVE);

            // rounded box images (png 32bit)
            add(ROUNDED_DS_TOP_LEFT);
            add(ROUNDED_DS_TOP);

            // progress images
            add(ProgressStyle.ACTIVE);
            // These ids match the names that getProgressSkin builds, so a style's background and
            // indeterminate images come from this batch.
            add(ProgressStyle.ACTIVE + "_indeterminate");
            add(ProgressStyle.ACTIVE + "_background");
            add(ProgressStyle.INACTIVE);
            add(ProgressStyle.INACTIVE + "_indeterminate");
            add(ProgressStyle.INACTIVE + "_background");

            // Now attempt to load the animated gifs- Use 8bit gif with transparency.
            try {
                // ELLIPSES belongs to the main batch, so the first request for it loads every
                // image above.
                URL url = getImageUrl(Animation.ELLIPSES + Ext.GIF, true);
                ImageLoader loader = new ImageLoader();
                loader.load(url.openStream());
                animatedGifs.put(Animation.ELLIPSES, loader);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        AppTimer.end("LoadImages");
    }

    /**
     * Loads images/<id>.png and logs a warning if it is not found.
     */
    private static void add(String id) {
        add(id, Ext.PNG, true);
    }

    private static void add(String id, String ext) {
        add(id, ext, true);
    }

    /**
     * Registers images/<id><ext> under the bare id. For example, add("arrow") looks for
     * images/arrow.png and stores it under "arrow". When no resource is found, nothing is
     * registered and getImage later returns null for that id.
     */
    private static void add(String id, String ext, boolean warn) {
        // Ok we need to get access to the images/ subdir so the getUrl() helper method won't do
        URL url = getImageUrl(id + ext, warn);
        if (url != null) {
            ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                registry.put(id, image);
            }
        }
    }

    private static void addSkin(String id) {
        addSkin(id, Ext.PNG);
    }

    /**
     * Unlike add, this calls getUrl without the images/ prefix. For example, "logo_main.png" is
     * searched in custom/<os>/, then custom/, then <os>/, then the classpath root. A missing skin
     * is logged.
     */
    private static void addSkin(String id, String ext) {
        URL url = getUrl(id + ext, true);
        if (url != null) {
            ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                registry.put(id, image);
            }
        }
    }

    private static void addButton(String id) {
        addButton(id, Ext.PNG);
    }

    /**
     * Registers the bare id plus each of the four states, each in plain, left, middle and right
     * form, giving 17 names. warn is false, so a style that has only some pieces produces no log
     * noise. For example, addButton("button_plus") registers "button_plus_hover_left" only if a
     * file by that name exists.
     */
    private static void addButton(String id, String ext) {
        // Elements that don't exist are skipped without a warning.
        add(id + ButtonElements.ENABLED + ButtonElements.LEFT, ext, false);
        add(id, ext, false);
        add(id + ButtonElements.ENABLED, ext, false);
        add(id + ButtonElements.ENABLED + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.ENABLED + ButtonElements.RIGHT, ext, false);
        add(id + ButtonElements.DISABLED + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.DISABLED, ext, false);
        add(id + ButtonElements.DISABLED + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.DISABLED + ButtonElements.RIGHT, ext, false);
        add(id + ButtonElements.DOWN + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.DOWN, ext, false);
        add(id + ButtonElements.DOWN + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.DOWN + ButtonElements.RIGHT, ext, false);
        add(id + ButtonElements.HOVER + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.HOVER, ext, false);
        add(id + ButtonElements.HOVER + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.HOVER + ButtonElements.RIGHT, ext, false);
    }

    /**
     * Returns the icons in size order 16, 32, 64 and 128 and loads the main batch. An icon that is
     * missing becomes a null element.
     */
    public static Image[] getApplicationImages() {
        Image[] images = { CPImage.getImage(CPImage.Skin.APP_16), CPImage.getImage(CPImage.Skin.APP_32), CPImage.getImage(CPImage.Skin.APP_64),
                CPImage.getImage(CPImage.Skin.APP_128) };
        return images;
    }

    /**
     * Each call enters a load method, which takes the monitor even after its batch is loaded. The
     * result is null for an unknown id or a missing resource.
     */
    public static Image getImage(String descriptor) {
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        return registry.get(descriptor);
    }

    /**
     * Follows the same batch rule as getImage. Only LOADER and ELLIPSES are ever stored, so any
     * other id returns null.
     */
    public static ImageLoader getAnimatedGif(String descriptor) {
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        return animatedGifs.get(descriptor);
    }

    public static ImageSkin.ButtonSkin getButtonSkin() {
        return null;
    }

    /**
     * For each state, left and right come only from the _left and _right ids. The middle falls
     * back from _middle to the bare state id, and for the enabled state also to the plain style
     * name. For example, a style with only "button_plus.png" gets that image as enabled.middle,
     * and every other piece is null. A new skin is built on each call, but its images are the
     * registry's shared instances.
     */
    public static ImageSkin.ButtonSkin getButtonSkin(String styleName) {
        ImageSkin.ButtonSkin skin = new ImageSkin.ButtonSkin();
        // buttons might not all have all the elements; missing ones stay null.
        skin.enabled.left = getImage(styleName + ButtonElements.ENABLED + ButtonElements.LEFT);
        skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED + ButtonElements.MIDDLE);
        if (skin.enabled.middle == null) {
            skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED);
        }
        if (skin.enabled.middle == null) {
            skin.enabled.middle = getImage(styleName);
        }
        skin.enabled.right = getImage(styleName + ButtonElements.ENABLED + ButtonElements.RIGHT);

        skin.disabled.left = getImage(styleName + ButtonElements.DISABLED + ButtonElements.LEFT);
        skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED + ButtonElements.MIDDLE);
        if (skin.disabled.middle == null) {
            skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED);
        }
        skin.disabled.right = getImage(styleName + ButtonElements.DISABLED + ButtonElements.RIGHT);

        skin.hover.left = getImage(styleName + ButtonElements.HOVER + ButtonElements.LEFT);
        skin.hover.middle = getImage(styleName + ButtonElements.HOVER + ButtonElements.MIDDLE);
        if (skin.hover.middle == null) {
            skin.hover.middle = getImage(styleName + ButtonElements.HOVER);
        }
        skin.hover.right = getImage(styleName + ButtonElements.HOVER + ButtonElements.RIGHT);

        skin.down.left = getImage(styleName + ButtonElements.DOWN + ButtonElements.LEFT);
        skin.down.middle = getImage(styleName + ButtonElements.DOWN + ButtonElements.MIDDLE);
        if (skin.down.middle == null) {
            skin.down.middle = getImage(styleName + ButtonElements.DOWN);
        }
        skin.down.right = getImage(styleName + ButtonElements.DOWN + ButtonElements.RIGHT);

        return skin;
    }

    public static Image getSplashImage() {
        return getImage(Skin.SPLASH_DEFAULT);
    }

    /**
     * Built once per style from the style image, its _background image and its _indeterminate
     * image, then cached. Any piece that was not found is passed as null.
     */
    public static ImageSkin.ProgressSkin getProgressSkin(String styleName) {
        ImageSkin.ProgressSkin skin = skins.get(styleName);
        if (skin == null) {
            skin = new ImageSkin.ProgressSkin(getImage(styleName), getImage(styleName + "_background"), getImage(styleName + "_indeterminate"), false);
            skins.put(styleName, skin);
        }
        return skin;
    }

    /**
     * Prefixes images/ and then searches the same directories as getUrl.
     */
    private static URL getImageUrl(String name, boolean warn) {
        return getUrl("images/" + name, warn);
    }

    /**
     * The first match wins, searched in this order: custom/<os>/name, custom/name, <os>/name, then
     * name. For example, "images/arrow.png" on Windows is tried as custom/win/images/arrow.png,
     * custom/images/arrow.png, win/images/arrow.png and images/arrow.png. The method returns null
     * when all four miss.
     */
    private static URL getUrl(String name, boolean warn) {
        URL url = null;
        ClassLoader cl = CPImage.class.getClassLoader();

        // Get the OS specific subdir name
        String oscode =
                SystemProperties.isOs(Os.Windows) ? "win" : SystemProperties.isOs(Os.Macintosh) ? "mac" : SystemProperties.isOs(Os.Linux) ? "linux"
                        : null;

        // try custom/<os>/ first
        url = cl.getResource(CUSTOM + "/" + oscode + "/" + name);
        if (url == null) {
            // try image in custom/
            url = cl.getResource(CUSTOM + "/" + name);
            if (url == null) {
                // try image in <os>/
                url = cl.getResource(oscode + "/" + name);
                if (url == null) {
                    // try image directly without subdir
                    url = cl.getResource(name);

                    // finally, give up, and possibly give a warning
                    if (url == null && warn) {
                        // The exception is passed to the log record so the warning carries the
                        // stack of the caller that asked for the image.
                        DebugException de = new DebugException("Unable to load image '" + name + "'");
                        log.log(Level.WARNING, de.getMessage(), de);
                    }
                }
            }
        }
        return url;
    }
}
