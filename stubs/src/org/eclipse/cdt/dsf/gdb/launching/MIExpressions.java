package org.eclipse.cdt.dsf.gdb.launching;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IExpressions;

/**
 * Stand-in for GDB's expressions service and the target's memory: the values are the
 * "name=value" lines of a text file beside the program, read again after each flush of the cache.
 */
public class MIExpressions implements IExpressions, ICachingService {
	private final File memory;
	private Properties cache;

	public MIExpressions(File memory) {
		this.memory = memory;
	}

	public synchronized String getExpressionValue(String expression) {
		if (cache == null) {
			cache = new Properties();
			try (Reader reader = new FileReader(memory)) {
				cache.load(reader);
			} catch (IOException e) {
				// No memory file: no values
			}
		}
		String value = cache.getProperty(expression);
		return value == null ? null : value.trim();
	}

	public synchronized void flushCache(IDMContext context) {
		cache = null;
	}
}
