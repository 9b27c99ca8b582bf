/*
 * Builds a web map model (base map, operational layers and version) in one of two ways.
 * Asynchronously, it starts from a portal item, an item URL or an item id. Synchronously, it
 * starts from a JSON parser or a given base map. The asynchronous factories run on the shared task
 * executor and chain into each other: the URL form derives a portal root and credentials, creates
 * a Portal, fetches the item, and hands it to the item form. The item form fetches the item data
 * and parses it with readWebMapJson. Results and errors reach the caller only through the callback
 * listener. The synchronous forms attach a new PortalItem that carries only an initial extent,
 * projected to spatial reference 4326 when needed.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMap {
	/**
	 * The item the map came from; for maps built from a parser or base map it is a bare item whose
	 * extent getInitExtent reads.
	 */
	PortalItem portalItem;
	/**
	 * Null for maps built from a parser or base map, in which case getCredentials returns null.
	 */
	Portal portal;
	BaseMap baseMap;
	/**
	 * Stays null unless the JSON has an operationalLayers field; the getter returns this same list
	 * object.
	 */
	List<WebMapLayer> operationalLayers;
	String version;

	public PortalItem getInfo() {
		return portalItem;
	}

	public BaseMap getBaseMap() {
		return baseMap;
	}

	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	public String getVersion() {
		return version;
	}

	protected WebMap() {
	}

	/**
	 * If the executor rejects the task, the listener gets the error.
	 */
	public static void newInstance(final PortalItem portalItem,
			final CallbackListener<WebMap> callbackListener) {
		try {
			TaskExecutors.executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// The map is filled in place by the listener below and handed to the
						// callback only after parsing finishes.
						final WebMap webMap = new WebMap();
						webMap.portalItem = portalItem;
						webMap.portal = portalItem.portal;

						webMap.portalItem.fetchData(new PortalListener() {

							@Override
							public void onError(Throwable e) {
								callbackListener
										.onError(new PortalException(
												"Unable to construct a WebMap",
												e));
							}

							private void handleParser(final JsonParser parser) {
								try {
									// Item data that is not a JSON object is treated as a single
									// service: the item's title and URL become the base map, and
									// no operational layers are set.
									if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
										webMap.baseMap = new BaseMap(
												webMap.portalItem.getTitle(), webMap.portalItem.url);
									} else {
										webMap.readWebMapJson(parser);
									}
									callbackListener.onCallback(webMap);
								} catch (Exception e) {
									// Reached for a parse failure and also if the caller's own
									// onCallback throws, since that call sits inside the same try.
									callbackListener
											.onError(new PortalException(
													"Unable to construct a WebMap",
													e));
								}
							}

							@Override
							public void onCallback(Object result) {
								handleParser((JsonParser) result);
							}
						});

					} catch (Throwable t) {
						// Catches failures raised before fetchData returns, such as a null
						// portalItem when its portal is read.
						callbackListener.onError(t);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			callbackListener.onError(e);
		}
	}

	/**
	 * A token found in the URL's query takes precedence over username and password, which are used
	 * only when both are non-null and non-empty.
	 */
	public static void newInstance(final URL itemIdURL, final String username,
			final String password, final CallbackListener<WebMap> callbackListener) {
		try {
			// Handle encoded "?" and "=" characters

			TaskExecutors.executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// A one-element array, because the nested listeners can only capture
						// effectively final locals, while the id is assigned in several branches.
						String itemIds[] = new String[1];

						String itemIdStr = itemIdURL.toString();
						if (itemIdStr.contains("%3D")) {
							itemIdStr = itemIdStr.replace("%3D", "=");
						} else if (itemIdStr.contains("%3d")) {
							itemIdStr = itemIdStr.replace("%3d", "=");
						}

						if (itemIdStr.contains("%3F")) {
							itemIdStr = itemIdStr.replace("%3F", "?");
						} else if (itemIdStr.contains("%3f")) {
							itemIdStr = itemIdStr.replace("%3f", "?");
						}

						String token = null;
						if (itemIdStr.contains("token=")) {
							token = getQueryParameter(itemIdStr, "token=");
						}

						UserCredentials credentials = new UserCredentials();

						if (token == null) {
							if (username != null && !username.equals("")
									&& password != null
									&& !password.equals("")) {
								credentials.setUserAccount(username, password);
							}
						} else {
							// The referer is read from the same query string and is null when
							// absent.
							credentials.setUserToken(token,
									getQueryParameter(itemIdStr, "referer="));
						}

						// The first matching form gives the id, checked in this order; for example
						// "…/home/webmap/viewer.html?webmap=abc" gives "abc", and
						// "…/sharing/rest/content/items/abc?f=json" gives "abc", cut at the '?'.
						// With no match the id stays null.
						if (itemIdStr.contains("?id=")) {
							itemIds[0] = getQueryParameter(itemIdStr, "id=");
						} else if (itemIdStr.contains("?webmap=")) {
							itemIds[0] = getQueryParameter(itemIdStr,
									"webmap=");
						} else if (itemIdStr.contains("?services=")) {
							itemIds[0] = getQueryParameter(itemIdStr,
									"services=");
						} else if (itemIdStr.contains("/sharing/content/items/")) {
							int startPos = itemIdStr
									.indexOf("/sharing/content/items/");
							itemIds[0] = itemIdStr
									.substring(startPos
											+ "/sharing/content/items/"
													.length());

							if (itemIds[0] != null
									&& itemIds[0].contains("?")) {
								itemIds[0] = itemIds[0].substring(0,
										itemIds[0].indexOf("?"));
							}
						} else if (itemIdStr.contains("/sharing/rest/content/items/")) {
							int startPos = itemIdStr
									.indexOf("/sharing/rest/content/items/");
							itemIds[0] = itemIdStr
									.substring(startPos
											+ "/sharing/rest/content/items/"
													.length());

							if (itemIds[0] != null
									&& itemIds[0].contains("?")) {
								itemIds[0] = itemIds[0].substring(0,
										itemIds[0].indexOf("?"));
							}
						}

						Portal.newInstance(itemIdURL.getProtocol() + "://"
								+ itemIdURL.getAuthority() + itemIdURL.getPath().replaceFirst("/(sharing|home)/.*", ""), credentials,
								new PortalListener() {

									@Override
									public void onError(Throwable e) {
										callbackListener.onError(e);
									}

									private void fetchItemsFromPortal(
											final Portal portal) {
										PortalItem.fetchItem(portal,
												itemIds[0],
												new PortalListener() {

													@Override
													public void onError(
															Throwable e) {
														callbackListener
																.onError(e);
													}

													private void createMapFromItem(
															final PortalItem item) {
														// Hands the fetched item to the item form with the
														// same listener, so that form's fetch and parse
														// deliver the final result or error.
														WebMap.newInstance(
																item,
																callbackListener);
													}

													@Override
													public void onCallback(
															Object result) {
														createMapFromItem((PortalItem) result);
													}
												});
									}

									@Override
									public void onCallback(Object result) {
										fetchItemsFromPortal((Portal) result);
									}
								});
					} catch (Throwable t) {
						callbackListener.onError(t);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			callbackListener.onError(e);
		}
	}

	public static void newInstance(final String itemId, final Portal portal,
			final CallbackListener<WebMap> callbackListener) {
		try {
			TaskExecutors.executor.execute(new Runnable() {
				public void run() {
					try {
						// Same chain as the URL form without URL parsing or portal creation,
						// because the caller supplies the portal.
						PortalItem.fetchItem(portal, itemId,
								new PortalListener() {

									@Override
									public void onError(Throwable e) {
										callbackListener.onError(e);
									}

									private void createMap(final PortalItem item) {
										WebMap.newInstance(item,
												callbackListener);
									}

									@Override
									public void onCallback(Object result) {
										createMap((PortalItem) result);
									}
								});
					} catch (Throwable t) {
						callbackListener.onError(t);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			callbackListener.onError(e);
		}
	}

	/**
	 * Runs on the calling thread and lets exceptions propagate; the parser must be on the map's
	 * START_OBJECT, because readWebMapJson reads fields up to the matching END_OBJECT.
	 */
	public static WebMap newInstance(final JsonParser parser,
			final Envelope extent, final SpatialReference sr) throws Exception {
		final WebMap webMap = new WebMap();
		webMap.readWebMapJson(parser);

		Envelope newExtent = null;

		// No projection when either argument is null or the extent is already in 4326; otherwise
		// sr must describe the extent's coordinates for the projection to 4326 to be correct.
		if ((extent == null) || (sr == null) || (sr.getID() == 4326))
			newExtent = extent;
		else {// need to reproject
			newExtent = (Envelope) GeometryEngine.project(extent, sr,
					SpatialReference.create(4326));
		}

		PortalItem item = new PortalItem();
		item.extent = newExtent;

		webMap.portalItem = item;

		return webMap;
	}

	public static WebMap newInstance(final BaseMap basemap, Envelope extent,
			SpatialReference sr) {
		// A null base map yields null instead of an exception.
		if (basemap == null)
			return null;

		WebMap webmap = new WebMap();
		webmap.baseMap = basemap;

		// Unlike the parser form, an empty extent is passed through without projecting.
		if ((extent != null) && !extent.isEmpty() && (sr != null)
				&& sr.getID() != 4326) {
			extent = (Envelope) GeometryEngine.project(extent, sr,
					SpatialReference.create(4326));
		}

		PortalItem item = new PortalItem();
		item.extent = extent;
		webmap.portalItem = item;

		return webmap;
	}

	/**
	 * Returns the value of a parameter, or null when the string does not contain exactly one '?'
	 * or no pair contains queryString.
	 * With several '&'-separated pairs, the last pair containing queryString wins. For example,
	 * "h/home?webmap=abc&token=xyz" with "token=" gives "xyz".
	 */
	static String getQueryParameter(String itemIdStr, String queryString) {

		String delims = "?";
		String paramValue = null;

		StringTokenizer tokenizer = new StringTokenizer(itemIdStr, delims);
		if (tokenizer.countTokens() == 2) {
			tokenizer.nextToken();

			String parameterValues = tokenizer.nextToken();
			// An encoded '&' is decoded before splitting, so pairs joined by %26 separate the same
			// way as pairs joined by '&'.
			if (parameterValues.contains("%26")) {
				parameterValues = parameterValues.replace("%26", "&");
			}

			if (parameterValues.contains("&")) {
				delims = "&";

				StringTokenizer tokenizer2 = new StringTokenizer(
						parameterValues, delims);

				while (tokenizer2.hasMoreTokens()) {

					String parameter = tokenizer2.nextToken();
					if (parameter.contains(queryString)) {
						// For the pair "webmap=abc" the first '=' is at index 6, so the value is
						// the substring from index 7, "abc".
						int value = parameter.indexOf("=");
						paramValue = parameter.substring(value + 1,
								parameter.length());
					}
				}

			} else if (parameterValues.contains(queryString)) {
				// With a single pair, the text after its first '=' is returned if the pair
				// contains queryString.
				int value = parameterValues.indexOf("=");
				paramValue = parameterValues.substring(value + 1,
						parameterValues.length());
			}
		}

		return paramValue;

	}

	/**
	 * Reads one JSON object from the parser's current START_OBJECT and stops on its END_OBJECT.
	 * Fields other than the three handled ones are passed over with skipChildren, so nested values
	 * do not throw the loop out of step.
	 */
	final void readWebMapJson(JsonParser parser) throws Exception {
		// Lets backslash escapes that JSON does not define parse instead of failing; the setting
		// stays on the caller's parser after return.
		parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			// Moves from the field name to its value, which each branch below starts on.
			parser.nextToken();
			if ("operationalLayers".equals(fieldName)) {
				// Created before the type check, so a present but non-array value leaves an empty
				// list rather than null.
				operationalLayers = new ArrayList<WebMapLayer>();
				if (parser.getCurrentToken() != JsonToken.START_ARRAY)
					continue;

				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// fromJson leaves the parser on the layer's END_OBJECT, which the next
					// nextToken steps past; a non-object element adds a null entry.
					WebMapLayer oml = WebMapLayer.fromJson(parser);
					operationalLayers.add(oml);
				}
			} else if ("baseMap".equals(fieldName)) {
				baseMap = BaseMap.fromJson(parser);
			} else if ("version".equals(fieldName)) {
				version = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
	}

	public UserCredentials getCredentials() {
		if (portal == null)
			return null;
		return portal.credentials;
	}

	/**
	 * For maps built from a parser or base map, this is the extent the factory stored, in 4326
	 * when a projection was done.
	 */
	public Envelope getInitExtent() {
		return portalItem.getExtent();
	}
}
