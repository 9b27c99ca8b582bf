package com.esri.core.symbol.advanced;

import java.util.ArrayList;
import java.util.List;

/**
 * Symbol dictionary query object that contains strings and filters to query
 * the symbols from given symbol dictionary.
 */

public class SymbolDictionaryQuery {
	private ArrayList<SymbolDictionaryFilter> filters = new ArrayList<SymbolDictionaryFilter>();

	private ArrayList<String> keywords = new ArrayList<String>();

	/**
	 * Add a filter to the current list of filters.
	 * @param filter symbol dictionary filter
	 */
	public void addFilter(SymbolDictionaryFilter filter) {
		// Null filters and filters without a name are dropped silently. Duplicates are kept.
		if (filter != null && filter.getName() != null)
			filters.add(filter);
	}

	/**
	 * Add a keywork string to the query
	 * @param keyword String to be added to keywords
	 */
	public void addKeyword(String keyword) {
		// Null keywords are ignored. Duplicates are kept.
		if (keyword != null)
			keywords.add(keyword);
	}

	/**
	 * Clear all the filters and keywords.
	 */
	public void clear() {
		filters.clear();
		keywords.clear();
	}

	/**
	 * Get the current filters.
	 * @return The current list of filters.
	 */
	public List<SymbolDictionaryFilter> getFilters() {
		// A copy of the list is returned, so callers cannot change the query's list. The filter
		// objects themselves are shared.
		return new ArrayList<SymbolDictionaryFilter>(filters);
	}

	/**
	 * Get the current keywords.
	 * @return the keywords list.
	 */
	public List<String> getKeywords() {
		return new ArrayList<String>(keywords);
	}

	/**
	 * Remove the filter from current list.
	 * @param filter Symbol dictionary filter to be removed if it is in the current list
	 */
	public void removeFilter(SymbolDictionaryFilter filter) {
		// Removes only the first equal entry, so duplicates remain.
		filters.remove(filter);
	}

	/**
	 * Remove a keyword while querying.
	 * @param keyword keyword string to be removed if it is in the current list
	 */
	public void removeKeyword(String keyword) {
		keywords.remove(keyword);
	}
}
