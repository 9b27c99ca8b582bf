package com.esri.core.symbol.advanced;

/**
 * The symbol dictionary filter is a name and a value in this dictionary.
 */
public class SymbolDictionaryFilter {
	private String name, value;

	/**
	 * Gets filter name. 
	 * @return filter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets filter name. 
	 * @param name filter name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets filter value. 
	 * @return filter value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets filter value. 
	 * @param value filter value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Hash and equality cover both name and value, and tolerate nulls.
	 * SymbolDictionaryQuery.removeFilter relies on this, so a different instance with the same
	 * name and value removes the stored one.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a plain filter.
		if (getClass() != obj.getClass())
			return false;
		SymbolDictionaryFilter other = (SymbolDictionaryFilter) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
