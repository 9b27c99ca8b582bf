package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Every constant of the given R.java is the id aapt gave that resource (target/aapt-r/R.txt). */
public class RJavaMatchesAaptTest {
	@Test
	public void everyConstantMatchesAapt() throws Exception {
		Map<String, Integer> aapt = new HashMap<String, Integer>();
		for (String line : Files.readAllLines(Paths.get("target/aapt-r/R.txt"))) {
			String[] p = line.trim().split("\\s+"); // int <type> <name> 0x7f......
			if (p.length == 4 && p[0].equals("int"))
				aapt.put(p[1] + "/" + p[2], Integer.decode(p[3]));
		}
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				String key = type.getSimpleName() + "/" + f.getName();
				assertTrue("aapt has no " + key, aapt.containsKey(key));
				assertEquals(key, (int) aapt.get(key), f.getInt(null));
				checked++;
			}
		}
		assertEquals(aapt.size(), checked);
	}
}
