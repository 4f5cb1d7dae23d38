package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

/** Stand-in for DSF's view-model element that stands for a data model context. */
public interface IDMVMContext extends IAdaptable {
	IDMContext getDMContext();
}
