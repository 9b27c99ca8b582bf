/*
 * Loads the whole dictionary into memory once, in the constructor, and answers every later call
 * from those maps. The header line fixes the columns. Each symbol's values and its keywords are
 * stored in separate maps, both keyed by the symbol's Name, so the queries can match keywords and
 * filters per symbol.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.symbol.advanced.SymbolDictionaryFilter;
import com.esri.core.symbol.advanced.SymbolDictionaryQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the symbol dictionary file folder/dictName.dat: a header line of column names, then one
 * symbol a line, fields split by "|" and keywords by ";"; lines starting with "#" are comments.
 * The columns Name, SymbolID and Keywords hold the symbol's name, id code and keywords; every
 * other column is a filter.
 */
public class SymbolDictionaryInternal {

	private static final String NAME = "Name";
	private static final String SYMBOL_ID = "SymbolID";
	private static final String KEYWORDS = "Keywords";

	private final String handle;
	private final List<String> columns = new ArrayList<String>();
	/** The values of each symbol by column, keywords aside, in file order. */
	private final Map<String, Map<String, String>> symbols = new LinkedHashMap<String, Map<String, String>>();
	/**
	 * Keywords of each symbol, keyed by Name; it gets one entry for every entry put into symbols,
	 * even when the list is empty.
	 */
	private final Map<String, List<String>> keywords = new HashMap<String, List<String>>();

	public SymbolDictionaryInternal(String dictName, String folder) throws FileNotFoundException {
		File f = new File(folder == null ? "" : folder, dictName + ".dat");
		// A null or blank folder is rejected even if the file name would resolve against the
		// working directory.
		if (folder == null || folder.trim().length() == 0 || !f.isFile()) {
			throw new FileNotFoundException("The dictionary could not be found at the location provided: " + folder);
		}
		handle = f.getAbsolutePath();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank and "#" lines are skipped before the header check, so the header is the
				// first line that is neither.
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				// The -1 limit keeps trailing empty fields, so "A|B||" yields four fields and the
				// values stay aligned with their columns.
				String[] fields = line.split("\\|", -1);
				if (columns.isEmpty()) {
					columns.addAll(Arrays.asList(fields));
					continue;
				}
				Map<String, String> values = new LinkedHashMap<String, String>();
				List<String> words = new ArrayList<String>();
				// Fields past the header's column count are dropped; a short line simply has no
				// entries for its missing later columns.
				for (int i = 0; i < columns.size() && i < fields.length; i++) {
					if (KEYWORDS.equals(columns.get(i))) {
						for (String word : fields[i].split(";"))
							if (word.trim().length() > 0)
								words.add(word.trim());
					} else {
						values.put(columns.get(i), fields[i].trim());
					}
				}
				// A later line with the same Name replaces the earlier values and keywords but
				// keeps the first line's place in the order.
				symbols.put(values.get(NAME), values);
				keywords.put(values.get(NAME), words);
			}
		} catch (IOException e) {
			// A read error is raised as a FileNotFoundException naming the file path, the only
			// checked exception the constructor declares.
			throw new FileNotFoundException("The dictionary could not be read: " + handle);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// read already
			}
		}
	}

	/** The path of the dictionary file, by which the native side opens it. */
	public String getHandle() {
		return handle;
	}

	public Set<String> getFilterNames() {
		// The header's column order is kept; for example, columns Name|SymbolID|Keywords|Category
		// give just Category.
		Set<String> names = new LinkedHashSet<String>(columns);
		names.removeAll(Arrays.asList(NAME, SYMBOL_ID, KEYWORDS));
		return names;
	}

	/** The distinct values of a filter, sorted; empty for a name that is no filter. */
	public List<String> getFilterValues(String filterName) {
		Set<String> values = new TreeSet<String>();
		if (getFilterNames().contains(filterName))
			for (Map<String, String> symbol : symbols.values())
				values.add(symbol.get(filterName));
		return new ArrayList<String>(values);
	}

	/** All keywords of the dictionary, sorted. */
	public List<String> getKeywords() {
		Set<String> all = new TreeSet<String>();
		for (List<String> words : keywords.values())
			all.addAll(words);
		return new ArrayList<String>(all);
	}

	public List<String> getSymbolKeywords(String symbolName) {
		List<String> words = keywords.get(symbolName);
		return words == null ? new ArrayList<String>() : new ArrayList<String>(words);
	}

	/**
	 * The names of the symbols that carry every keyword of the query and match every filter,
	 * ignoring case, in dictionary order.
	 */
	public List<String> getSymbolNames(SymbolDictionaryQuery query) {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> symbol : symbols.values()) {
			String name = symbol.get(NAME);
			// Starts as true and is ANDed with each keyword and filter test, so a query with no
			// keywords and no filters matches every symbol.
			boolean match = true;
			for (String keyword : query.getKeywords())
				match &= containsIgnoreCase(keywords.get(name), keyword);
			for (SymbolDictionaryFilter filter : query.getFilters())
				match &= filter.getValue() != null && filter.getValue().equalsIgnoreCase(symbol.get(filter.getName()));
			if (match)
				names.add(name);
		}
		return names;
	}

	private static boolean containsIgnoreCase(List<String> words, String word) {
		for (String w : words)
			if (w.equalsIgnoreCase(word))
				return true;
		return false;
	}

	/** The symbol's values by column name (keywords aside); empty for an unknown symbol. */
	public Map<String, String> getSymbolValues(String symbolName) {
		Map<String, String> values = symbols.get(symbolName);
		return values == null ? new HashMap<String, String>() : new LinkedHashMap<String, String>(values);
	}
}
