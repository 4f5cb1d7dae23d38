/*
 * Starts and stops the plugin, keeping a static reference to the running instance, and fills the
 * plugin's image registry with the toolbar icons. AbstractUIPlugin calls initializeImageRegistry
 * the first time getImageRegistry is used. Each key constant is then bound to a file under the
 * bundle's icons folder. getImage and getImageDescriptor look keys up in that registry, and they
 * return null for any icon that could not be found.
 */
package com.ralvelor.lpcxpresso.debug.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	
	public static final String PLUGIN_ID = "com.ralvelor.lpcxpresso.debug.ui"; //$NON-NLS-1$
	
	// The shared instance
	private static Activator plugin;
	
	/**
	 * Registry keys, not file names. Most icons come in pairs, where the _DIS key holds the greyed
	 * version that the actions return as their disabled image.
	 */
	public static final String IMG_GLOBALS_RUN = "img.globals.run";
	public static final String IMG_GLOBALS_RUN_DIS = "img.globals.run.disabled";
	
	public static final String IMG_GLOBALS_FILTER = "img.globals.filter";
	public static final String IMG_GLOBALS_FILTER_DIS = "img.globals.filter.disabled";
	
	public static final String IMG_GLOBALS_ADD = "img.globals";
	public static final String IMG_GLOBALS_ADD_DIS = "img.globals.disabled";
	
	public static final String IMG_GLOBALS_REMOVE = "img.globals.remove";
	public static final String IMG_GLOBALS_REMOVE_DIS = "img.globals.remove.disabled";
	
	public static final String IMG_PAUSE = "img.globals.pause";
	
	public static final String IMG_MULTIPLE_GRAPHS = "img.globals.multiple.graphs";
	
	public static final String IMG_STATISTICS = "img.globals.graphs.statistics";
	

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault returns null until the plugin is
		// fully started.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers during shutdown see null rather than a stopping
		// plugin.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Action constructors call this directly, so they need the plugin to be started or they
		// fail with a null reference.
		return plugin;
	}
	
	/**
	 * The registry passed in is the plugin's own, so descriptors put here are what getImage and
	 * getImageDescriptor later return.
	 */
	protected void initializeImageRegistry(ImageRegistry registry) {
		
		registerImage(registry, Activator.IMG_GLOBALS_RUN, "run_exc.gif"); //$NON-NLS-1$
		// Disabled variants live in the dis subfolder, so this resolves to
		// icons/dis/run_exc_dis.gif.
		registerImage(registry, Activator.IMG_GLOBALS_RUN_DIS, "dis/run_exc_dis.gif"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_GLOBALS_FILTER, "filter_ps.gif"); //$NON-NLS-1$
		registerImage(registry, Activator.IMG_GLOBALS_FILTER_DIS, "dis/filter_ps_dis.gif"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_GLOBALS_ADD, "watchlist_view.gif"); //$NON-NLS-1$
		registerImage(registry, Activator.IMG_GLOBALS_ADD_DIS, "dis/watchlist_view_dis.png"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_GLOBALS_REMOVE, "remove.png"); //$NON-NLS-1$
		registerImage(registry, Activator.IMG_GLOBALS_REMOVE_DIS, "dis/remove_dis.png"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_PAUSE, "suspend_co.png"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_MULTIPLE_GRAPHS, "multiple_graphs.gif"); //$NON-NLS-1$
		
		registerImage(registry, Activator.IMG_STATISTICS, "prop_ps.gif"); //$NON-NLS-1$
		
	}
	
	private void registerImage(ImageRegistry registry, String key,
			String fileName) {
		try {
			// The path is relative to the bundle root; for example, "remove.png" becomes
			// icons/remove.png.
			IPath path = new Path("icons/" + fileName);
			URL url = FileLocator.find(getBundle(), path, null);
			// FileLocator.find returns null when the file is not in the bundle, and then the key
			// is simply left unregistered.
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				registry.put(key, desc);
			}
		} catch(Exception e) {
			// Failures are printed and swallowed, so one bad icon does not stop the remaining
			// registrations.
			e.printStackTrace();
		}
	}
	
	public Image getImage(String key) {
		// The registry owns the returned Image and disposes it, so callers must not dispose it
		// themselves.
		return getImageRegistry().get(key);
	}
	
	public ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

}
