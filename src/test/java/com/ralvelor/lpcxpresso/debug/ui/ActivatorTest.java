/*
 * Checks through reflection that every public IMG_ constant of Activator gives both an image and
 * an image descriptor, and pins how many such keys exist.
 */
package com.ralvelor.lpcxpresso.debug.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class ActivatorTest {

	@Test
	public void everyImageKeyGivesAnImage() throws Exception {
		List<String> missing = new ArrayList<String>();
		int keys = 0;
		for (Field field : Activator.class.getFields()) {
			if (field.getName().startsWith("IMG_")) {
				String key = (String) field.get(null);
				// Each lookup runs on the display thread through syncExec, which blocks, so each
				// key is checked before the loop moves on.
				Display.getDefault().syncExec(() -> {
					if (Activator.getDefault().getImage(key) == null || Activator.getDefault().getImageDescriptor(key) == null) {
						missing.add(key);
					}
				});
				keys++;
			}
		}
		// Adding or removing an IMG_ key means changing this count.
		assertEquals(11, keys);
		assertEquals(List.of(), missing);
	}
}
