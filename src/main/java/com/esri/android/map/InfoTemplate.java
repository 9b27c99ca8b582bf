/*
 * Stores two template strings without checking or processing them; both stay null until their
 * setters are called.
 */
package com.esri.android.map;

/**
 * The title and content templates of a graphic's callout.
 */
public class InfoTemplate {
	private String titleTemplate;
	private String contentTemplate;

	public InfoTemplate() {
	}

	public String getTitleTemplate() {
		return titleTemplate;
	}

	public void setTitleTemplate(String titleTemplate) {
		this.titleTemplate = titleTemplate;
	}

	public String getContentTemplate() {
		return contentTemplate;
	}

	public void setContentTemplate(String contentTemplate) {
		this.contentTemplate = contentTemplate;
	}
}
