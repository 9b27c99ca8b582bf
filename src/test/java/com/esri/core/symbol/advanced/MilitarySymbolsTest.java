package com.esri.core.symbol.advanced;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The symbol dictionary the project ships, and messages processed into graphics by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MilitarySymbolsTest {
	static final String FOLDER = new File("target/classes/SymbolDictionary").getAbsolutePath();

	static SymbolDictionaryFilter filter(String name, String value) {
		SymbolDictionaryFilter f = new SymbolDictionaryFilter();
		f.setName(name);
		f.setValue(value);
		return f;
	}

	@Test
	public void dictionaryAnswersKeywordAndFilterQueries() throws Exception {
		SymbolDictionary dictionary = new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, FOLDER);
		assertEquals(Arrays.asList("Category", "Affiliation", "GeometryType"),
				Arrays.asList(dictionary.getFilterNames().toArray()));
		assertEquals(Arrays.asList("Air Track", "Land Unit", "Sea Surface Track", "Tactical Graphics"),
				dictionary.getFilterValues("Category"));
		assertTrue(dictionary.getKeywords().containsAll(Arrays.asList("infantry", "phase line")));
		assertEquals(Arrays.asList("infantry", "land", "unit", "combat"), dictionary.getSymbolKeywords("Infantry H"));
		assertEquals("SHGPUCI--------", dictionary.getSymbolValues("Infantry H").get("SymbolID"));

		SymbolDictionaryQuery query = new SymbolDictionaryQuery();
		query.addKeyword("Infantry");
		assertEquals(Arrays.asList("Infantry F", "Infantry H"), dictionary.getSymbolNames(query));
		query.addFilter(filter("Affiliation", "hostile"));
		assertEquals(Arrays.asList("Infantry H"), dictionary.getSymbolNames(query));
		query.clear();
		query.addFilter(filter("GeometryType", "Line"));
		query.addKeyword("boundary");
		assertEquals(Arrays.asList("Boundary"), dictionary.getSymbolNames(query));
		query.addKeyword("air");
		assertTrue(dictionary.getSymbolNames(query).isEmpty());
	}

	@Test
	public void symbolImageDrawnForAKnownNameOnly() throws Exception {
		SymbolDictionary dictionary = new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, FOLDER);
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		assertTrue(dictionary.getSymbolImage("Armour F", bitmap));
		assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
		assertNotEquals(bitmap.getPixel(0, 0), bitmap.getPixel(16, 16));
		Bitmap blank = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		assertFalse(dictionary.getSymbolImage("No Such Symbol", blank));
		assertEquals(0, blank.getPixel(16, 16));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingDictionaryRefused() throws Exception {
		new SymbolDictionary(SymbolDictionary.DictionaryType.Mil2525C, new File("target").getAbsolutePath());
	}
}
