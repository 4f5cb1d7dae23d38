package com.ralvelor.lpcxpresso.debug.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ActivatorTest {

	@Test
	public void everyImageKeyGivesAnImage() throws Exception {
		int keys = 0;
		for (Field field : Activator.class.getFields()) {
			if (field.getName().startsWith("IMG_")) {
				String key = (String) field.get(null);
				assertNotNull(key, Activator.getDefault().getImageDescriptor(key));
				keys++;
			}
		}
		assertTrue(keys == 11);
	}
}
