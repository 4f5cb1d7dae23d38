package com.crt.utils.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;

import com.crt.debugcommon.utils.CRTDebugUtils;

/** Stand-in for the vendor's symbol reader: the global data symbols of the program, read with nm. */
public class SymbolWrapper {
	/** nm's letters of global data: initialized, bss, common, small and read-only data. */
	private static final String DATA_TYPES = "DBCGSRV"; //$NON-NLS-1$

	private final String name;

	public SymbolWrapper(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static List<SymbolWrapper> getGlobals(ILaunch launch) throws CoreException {
		String program = CRTDebugUtils.getProgramName(launch);
		List<SymbolWrapper> symbols = new ArrayList<SymbolWrapper>();
		try {
			Process nm = new ProcessBuilder("nm", "--defined-only", program).redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(nm.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.trim().split("\\s+"); //$NON-NLS-1$
					if (fields.length == 3 && fields[1].length() == 1 && DATA_TYPES.contains(fields[1])) {
						symbols.add(new SymbolWrapper(fields[2]));
					}
				}
			}
			if (nm.waitFor() != 0) {
				throw new CoreException(new Status(IStatus.ERROR, "host.stubs", "nm could not read " + program)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException | InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, "host.stubs", "nm failed on " + program, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return symbols;
	}
}
