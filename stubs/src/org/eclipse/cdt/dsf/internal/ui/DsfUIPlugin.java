package org.eclipse.cdt.dsf.internal.ui;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** Stand-in for DSF's UI plug-in: the bundle context that services are tracked with. */
public class DsfUIPlugin {
	public static BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(DsfUIPlugin.class).getBundleContext();
	}
}
