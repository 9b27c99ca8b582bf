package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.symbol.advanced.SymbolDictionaryInternal;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The symbol dictionary contains all the filters and valid values of those
 * filters inside the display dictionary currently associated with the symbol
 * set. MIL-STD-2525c is the only symbol standard this version of dictionary
 * supports.
 */
public class SymbolDictionary {

	/**
	 * Dictionary type. MIL-STD-2525c is the only symbol standard this version
	 * of dictionary supports.
	 */
	public enum DictionaryType {
		/**
		 * The MIL-STD-2525c dictionary type.
		 */
		Mil2525C
	}

	/**
	 * Same default path as MessageProcessor.DEFAULT_DICTIONARY_FOLDER.
	 */
	private static final String DEFAULT_DICTIONARY_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

	private SymbolDictionaryInternal internalDictionary = null;

	/**
	 * Create a symbol dictionary from the default place: DEFAULT_DICTIONARY_FOLDER
	 * @param type dictionary type, for now only MIL-STD-2525c is supported.
	 */
	public SymbolDictionary(DictionaryType type) throws FileNotFoundException {
		this(type, DEFAULT_DICTIONARY_FOLDER);
	}

	/**
	 * Create a symbol dictionary from a custom folder.
	 * @param type dictionary type, for now only MIL-STD-2525c is supported.
	 * @param dictionaryFolder the symbol dictionary folder.
	 */
	public SymbolDictionary(DictionaryType type, String dictionaryFolder)
			throws FileNotFoundException {
		internalDictionary = new SymbolDictionaryInternal(type.name(),
				dictionaryFolder);
	}

	/**
	 * Get the symbol image of a given symbol name
	 * @param symbolName 
	 * @param bitmapImage the bitemap associated to the symbol name
	 * @return Ture if the symbol is existed, false otherwise
	 */
	public boolean getSymbolImage(String symbolName, Bitmap bitmapImage) {
		boolean retVal = false;
		// A null name returns false without calling native code or logging anything.
		if (internalDictionary != null && symbolName != null) {
			// The native call fills the supplied bitmap in place. A false result is logged as a
			// warning.
			retVal = nativeGetSymbolImage(internalDictionary.getHandle(),
					symbolName, bitmapImage);
			if (retVal == false) {
				Log.w("SymbolDictionary", String.format(
						"The image for the symbol %1$s could not be retrieved.", symbolName));
			}
		}
		return retVal;
	}

	native static boolean nativeGetSymbolImage(String handle, String symbolName,
			Bitmap bitmapImage);

	public Set<String> getFilterNames() {
		// internalDictionary is always set once a constructor returns, since the constructor
		// otherwise throws.
		return internalDictionary.getFilterNames();
	}

	public List<String> getFilterValues(String filterName) {
		return internalDictionary.getFilterValues(filterName);
	}

	public List<String> getKeywords() {
		return internalDictionary.getKeywords();
	}

	public List<String> getSymbolKeywords(String symbolName) {
		return internalDictionary.getSymbolKeywords(symbolName);
	}

	public List<String> getSymbolNames(SymbolDictionaryQuery query) {
		return internalDictionary.getSymbolNames(query);
	}

	public Map<String, String> getSymbolValues(String symbolName) {
		return internalDictionary.getSymbolValues(symbolName);
	}

	static volatile boolean librariesLoaded = false;

	/**
	 * Same loading pattern as MessageProcessor, with its own flag. Repeated System.loadLibrary
	 * calls for an already loaded name are ignored by the runtime.
	 */
	private static void loadLibraries() {
		if (!librariesLoaded) {
			librariesLoaded = true;
			try {
				System.loadLibrary("Geometry");
				System.loadLibrary("SQLite");
				System.loadLibrary("Skia");
				System.loadLibrary("Tess");
				System.loadLibrary("Xml");
			} catch (UnsatisfiedLinkError e) {

			}
			System.loadLibrary("GLMapCore");
		}
	}

	static {
		loadLibraries();
	}
}
