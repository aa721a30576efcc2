/*
 * Checks, under Robolectric, that every public constant in R's nested classes equals the id the
 * packaged resources report for the same type and name.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * R.java is committed with fixed numbers; the resources packaged by aapt must carry the same ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void everyIdInRMatchesThePackagedResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				String name = type.getSimpleName() + "/" + f.getName();
				// The lookup uses the field name as entry, the nested class name as type, and the
				// app package; a failure message names type/name.
				assertEquals(name, f.getInt(null),
						res.getIdentifier(f.getName(), type.getSimpleName(), "org.talvavan.www.layerpaint"));
				checked++;
			}
		}
		// A fixed total makes the test fail when R gains or loses fields, even if all still match.
		assertEquals(319, checked);
	}
}
