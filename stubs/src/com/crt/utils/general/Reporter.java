package com.crt.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Stand-in for the vendor's reporter: the error log, message boxes and the status line. */
public class Reporter {

	public static void log(Throwable e) {
		Platform.getLog(Reporter.class).log(new Status(IStatus.ERROR, "host.stubs", String.valueOf(e.getMessage()), e)); //$NON-NLS-1$
	}

	/** Shows an SWT message box of the given style (SWT.ICON_* and button bits). */
	public static void showMessageBox(final String title, final String message, final int style) {
		Display.getDefault().syncExec(() -> {
			MessageBox box = new MessageBox(Display.getDefault().getActiveShell(), style);
			box.setText(title);
			box.setMessage(message);
			box.open();
		});
	}

	/** Writes the message on the status line of the active view. */
	public static void statusMessage(final String message, final boolean error) {
		Display.getDefault().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPart part = window == null ? null : window.getPartService().getActivePart();
			if (part != null && part.getSite() instanceof IViewSite) {
				if (error) {
					((IViewSite) part.getSite()).getActionBars().getStatusLineManager().setErrorMessage(message);
				} else {
					((IViewSite) part.getSite()).getActionBars().getStatusLineManager().setMessage(message);
				}
			}
		});
	}

	public static void reportError(final String title, final String message) {
		Display.getDefault().asyncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), title, message));
	}
}
