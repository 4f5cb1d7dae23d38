package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** Stand-in for DSF's caching service: drops what a service has cached. */
public interface ICachingService {
	void flushCache(IDMContext context);
}
