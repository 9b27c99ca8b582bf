package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.service.portal.CommentsTask;
import com.esri.core.internal.service.portal.DataTask;
import com.esri.core.internal.service.portal.FetchItemTask;
import com.esri.core.internal.service.portal.PortalRequest;
import com.esri.core.internal.service.portal.RelatedItemsTask;
import com.esri.core.internal.service.portal.ThumbnailTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A representation of the portal item.
 * 
 */

public class PortalItem {

	/**
	 * These package-private fields are filled directly by fromJson. Only some of them take part in
	 * equals and hashCode.
	 */
	String itemId;
	String owner;
	long created;
	long modified;
	String name;
	String title;
	PortalItemType type;
	String description;
	List<String> tags;
	String snippet;
	String thumbnailFileName;
	byte[] thumbnail;
	Envelope extent;
	SpatialReference spatialReference;
	String credits;
	String licenseInfo;
	int numComments;
	int numRatings;
	float avgRating;
	int numViews;
	PortalAccess access;
	/**
	 * The URL of the item.
	 */
	String url;

	/**
	 * The parent portal.
	 */
	Portal portal;

	/**
	 * Creates an empty portal item.
	 */
	PortalItem() {
	};

	/**
	 * Creates a portal item with a parent portal.
	 * 
	 * @param portal
	 *            the parent portal.
	 */
	private PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Fetches the portal item from a portal.
	 * 
	 * @param portal
	 *            the parent portal.
	 * @param itemId
	 *            the item id.
	 * @param portalListener
	 */
	public static void fetchItem(Portal portal, String itemId,
			final PortalListener<PortalItem> portalListener) {

		// Nothing is queued until the portal has loaded. A null or unloaded portal fails at once
		// through onError with a PortalException.
		if (portal != null && portal.isLoaded()) {
			PortalRequest fPortalRequest = new PortalRequest(portal);
			StringBuilder urlBuilder = new StringBuilder();
			// For an id of abc this builds <sharingUrl>/content/items/abc.
			urlBuilder.append(portal.sharingUrl).append("/content/items/")
					.append(itemId);
			FetchItemTask task = new FetchItemTask(fPortalRequest,
					urlBuilder.toString(), portal.credentials,
					new TaskListener<PortalItem>() {

						@Override
						public void onCompletion(short taskId, PortalItem item) {
							// Only a completion reported with task id 1 reaches the listener. Any
							// other id is dropped without a callback.
							if (taskId == 1) {
								portalListener.onCallback(item);
							}
						}

						@Override
						public void onError(Throwable throwable) {
							portalListener.onError(throwable);
						}
					});
			// If the executor rejects the task, the listener gets the error.
			try {
				TaskExecutors.executor.submit(task);
			} catch (RejectedExecutionException e) {
				portalListener.onError(e);
			}
		} else {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
		}

	}

	/**
	 * Gets the portal item data from a portal.
	 * 
	 * @param portalListener
	 */
	final void fetchData(final PortalListener<JsonParser> portalListener) {
		if (portal != null && portal.isLoaded()) {
			// An item with a null or empty id answers with a null parser instead of an error, and
			// no request is sent.
			if (itemId == null || "".equals(itemId)) {
				portalListener.onCallback(null);
				return;
			}

			PortalRequest fPortalRequest = new PortalRequest(portal);
			StringBuilder urlBuilder = new StringBuilder();
			// For an id of abc this builds <sharingUrl>/content/items/abc/data.
			urlBuilder.append(portal.sharingUrl).append("/content/items/")
					.append(itemId).append("/data");
			DataTask task = new DataTask(fPortalRequest, urlBuilder.toString(),
					portal.credentials, new TaskListener<JsonParser>() {

						@Override
						public void onCompletion(short taskId, JsonParser parser) {
							// As in fetchItem, completions with any task id other than 1 are
							// dropped.
							if (taskId == 1) {
								portalListener.onCallback(parser);
							}
						}

						@Override
						public void onError(Throwable throwable) {
							portalListener.onError(throwable);
						}
					});
			try {
				// A rejected submission is reported to the listener.
				TaskExecutors.executor.submit(task);
			} catch (RejectedExecutionException e) {
				portalListener.onError(e);
			}
		} else {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
		}

	}

	/**
	 * Gets the portal comments from a portal.
	 * 
	 * @param portalListener
	 */
	public void fetchComments(
			final PortalListener<List<PortalItemComment>> portalListener) {

		if (portal != null && portal.isLoaded()) {
			// An item with a null or empty id answers with a null list instead of an error, and no
			// request is sent.
			if (itemId == null || "".equals(itemId)) {
				portalListener.onCallback(null);
				return;
			}

			PortalRequest fPortalRequest = new PortalRequest(portal);

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(portal.sharingUrl).append("/content/items/")
					.append(itemId).append("/comments");
			CommentsTask task = new CommentsTask(fPortalRequest,
					urlBuilder.toString(), portal.credentials,
					new TaskListener<List<PortalItemComment>>() {

						@Override
						public void onCompletion(short taskId,
								List<PortalItemComment> comments) {
							// As in fetchItem, completions with any task id other than 1 are
							// dropped.
							if (taskId == 1) {
								portalListener.onCallback(comments);
							}
						}

						@Override
						public void onError(Throwable throwable) {
							portalListener.onError(throwable);
						}
					});
			try {
				// A rejected submission is reported to the listener.
				TaskExecutors.executor.submit(task);
			} catch (RejectedExecutionException e) {
				portalListener.onError(e);
			}
		} else {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
		}

	}

	/**
	 * Gets the portal item related to the current item from a portal.
	 * 
	 * @param relationshipType
	 *            the relationship type.
	 * @param portalListener
	 */
	protected void fetchRelatedItems(PortalRelationshipType relationshipType,
			final PortalListener<List<PortalItem>> portalListener) {
		// Delegates with a null direction, so the request carries only the relationship type.
		fetchRelatedItems(relationshipType, null, portalListener);
	}

	/**
	 * Gets the portal item related to the current item from a portal.
	 * 
	 * @param relationshipType
	 *            the relationship type.
	 * @param relationshipDirection
	 *            the direction of the relationship, or null.
	 * @param portalListener
	 */
	protected void fetchRelatedItems(PortalRelationshipType relationshipType,
			PortalRelationshipDirection relationshipDirection,
			final PortalListener<List<PortalItem>> portalListener) {

		// The portal check comes before the id check. An unloaded portal therefore gives an error
		// even when the item has no id.
		if (portal == null || !portal.isLoaded()) {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
			return;
		}

		// A null or empty id answers with a null list, and no request is sent.
		if (itemId == null || "".equals(itemId)) {
			portalListener.onCallback(null);
			return;
		}

		final PortalRequest fPortalRequest = new PortalRequest(portal);
		// A missing relationship type is reported through onError, and nothing is submitted.
		if (relationshipType == null) {
			// a relationship type is required
			portalListener
					.onError(new PortalException(
							PortalRelationshipType.class.getSimpleName()
									+ " parameter cannot be null."));
		} else {
			fPortalRequest.setRelationshipType(relationshipType);

			// The direction is optional and is only set on the request when given.
			if (relationshipDirection != null) {
				fPortalRequest.setRelationshipDirection(relationshipDirection);
			}

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(portal.sharingUrl).append("/content/items/")
					.append(itemId).append("/relatedItems");
			RelatedItemsTask task = new RelatedItemsTask(fPortalRequest,
					urlBuilder.toString(), portal.credentials,
					new TaskListener<List<PortalItem>>() {

						@Override
						public void onCompletion(short taskId, List<PortalItem> item) {
							if (taskId == 1) {
								portalListener.onCallback(item);
							}
						}

						@Override
						public void onError(Throwable throwable) {
							portalListener.onError(throwable);
						}
					});
			try {
				// A rejected submission is reported to the listener.
				TaskExecutors.executor.submit(task);
			} catch (RejectedExecutionException e) {
				portalListener.onError(e);
			}
		}

	}

	/**
	 * Fetches the portal item thumbnail from a portal.
	 * 
	 * @param portalListener
	 */
	public void fetchThumbnail(
			final PortalListener<byte[]> portalListener) {

		if (portal != null && portal.isLoaded()) {
			// As in the other fetch methods, an item without an id, or here without a thumbnail,
			// answers with null and no request is sent.
			if (itemId == null || "".equals(itemId) || thumbnailFileName == null
					|| "null".equals(thumbnailFileName)) {
				portalListener.onCallback(null);
				return;
			}
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(portal.sharingUrl).append("/content/items/")
					.append(itemId).append("/info/").append(thumbnailFileName);
			ThumbnailTask task = new ThumbnailTask(urlBuilder.toString(),
					portal.credentials, new TaskListener<byte[]>() {

						@Override
						public void onCompletion(short taskId, byte[] thumbnail) {
							if (taskId == 1) {
								// The bytes are stored before the listener runs, so getThumbnail
								// already returns them inside onCallback.
								PortalItem.this.thumbnail = thumbnail;
								portalListener.onCallback(thumbnail);
							}
						}

						@Override
						public void onError(Throwable throwable) {
							portalListener.onError(throwable);
						}
					});
			try {
				// Thumbnails go to their own executor instead of the shared executor.
				TaskExecutors.downloadExecutor.submit(task);
			} catch (RejectedExecutionException e) {
				portalListener.onError(e);
			}
		} else {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
		}
	}

	/**
	 * Creates a portal item from a JSON object. The JSON object usually is
	 * returned by the server. This is an internal method.
	 * 
	 * @param jsonParser
	 *            The JSON object in string format.
	 * @param portal
	 *            the parent portal.
	 * @return a {@link PortalItem} or null if jsonParser is not a JSON object.
	 * @throws Exception
	 */
	public static PortalItem fromJson(JsonParser jsonParser, Portal portal)
			throws Exception {
		PortalItem item = null;
		// A parser that is not positioned on a JSON object yields null and no item.
		if (!JsonUtils.isObjectStart(jsonParser)) {
			return item;
		} else {
			item = new PortalItem(portal);
			// Both features stay enabled on the caller's parser after this method returns.
			jsonParser
					.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			// allow NaN for avgRating
			jsonParser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
			// Each pass reads one field name, then steps onto its value. Every branch must leave
			// the parser on the last token of that value, or the next pass reads the wrong token.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if (fieldname.equals("accessInformation")) {
					item.credits = jsonParser.getText();
				} else if (fieldname.equals("avgRating")) {
					item.avgRating = jsonParser.getFloatValue();
				} else if (fieldname.equals("description")) {
					item.description = jsonParser.getText();
				} else if (fieldname.equals("extent")) {// continue only if
					// extent is
					// not null
					if (jsonParser.getText().equals("null")) {
						item.extent = null;
					} else {
						jsonParser.nextToken();// read [
						try {
							// The extent is expected as two coordinate pairs, lower-left then
							// upper-right. For example, [[-118.5,33.7],[-117.6,34.3]] gives
							// Envelope(-118.5, 33.7, -117.6, 34.3). Any other shape leaves extent
							// unset.
							if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
								jsonParser.nextToken();// read lower-left x
								double minX = jsonParser.getDoubleValue();
								jsonParser.nextToken();// read lower-left y
								double minY = jsonParser.getDoubleValue();
								jsonParser.nextToken();// read ]
								jsonParser.nextToken();// read [
								jsonParser.nextToken();// read upper-right x
								double maxX = jsonParser.getDoubleValue();
								jsonParser.nextToken();// read upper-right y
								double maxY = jsonParser.getDoubleValue();
								jsonParser.nextToken();// read ]
								jsonParser.nextToken();// read the outer ]
								item.extent = new Envelope(minX, minY, maxX,
										maxY);
							}
						} catch (JsonParseException e) {
							// A parse error inside the pairs is only logged, and extent keeps its
							// previous value.
							System.err
									.println("Error occurred while parsing the extent field of this Item : "
											+ item.itemId);
						}
					}
				} else if (fieldname.equals("id")) {
					item.itemId = jsonParser.getText();
				} else if (fieldname.equals("modified")) {
					item.modified = jsonParser.getLongValue();
				} else if (fieldname.equals("name")) {
					item.name = jsonParser.getText();
				} else if (fieldname.equals("numComments")) {
					item.numComments = jsonParser.getIntValue();
				} else if (fieldname.equals("numRatings")) {
					item.numRatings = jsonParser.getIntValue();
				} else if (fieldname.equals("numViews")) {
					item.numViews = jsonParser.getIntValue();
				} else if (fieldname.equals("owner")) {
					item.owner = jsonParser.getText();
				} else if (fieldname.equals("snippet")) {
					item.snippet = jsonParser.getText();
				} else if (fieldname.equals("spatialReference")) {
					// A numeric value is taken as a well-known id. Any other text is passed to the
					// text form of SpatialReference.create. A failure there is logged and leaves
					// the field unset.
					String text = jsonParser.getText();
					if (text != null && !"null".equals(text)) {
						try {
							item.spatialReference = SpatialReference
									.create(Integer.parseInt(text));
						} catch (NumberFormatException e) {
							// not a numeric id, try the text form
							try {
								item.spatialReference = SpatialReference
										.create(jsonParser.getText());
							} catch (Exception e1) {
								System.err
										.println("Unable to construct spatial reference from "
												+ jsonParser.getText());
							}
						}
					} else {
						item.spatialReference = null;
					}
				} else if (fieldname.equals("tags")) {
					item.tags = new ArrayList<String>();
					// This consumes tokens up to the closing bracket of the array. Tags keep their
					// server order.
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						item.tags.add(jsonParser.getText());
					}
				} else if (fieldname.equals("thumbnail")) {
					item.thumbnailFileName = jsonParser.getText();
				} else if (fieldname.equals("title")) {
					item.title = jsonParser.getText();
				} else if (fieldname.equals("type")) {
					// A display name that matches no PortalItemType leaves type null.
					item.type = PortalItemType.fromDisplayName(jsonParser
							.getText());
				} else if (fieldname.equals("created")) {
					item.created = jsonParser.getLongValue();
				} else if (fieldname.equals("access")) {
					item.access = PortalAccess.fromLabel(jsonParser.getText());
				} else if (fieldname.equals("url")) {
					item.url = jsonParser.getText();
				} else {
					// An unknown object or array value is skipped whole. An unknown scalar needs
					// no skipping, because the parser already stands on it.
					jsonParser.skipChildren();
				}
			}
		}
		return item;
	}

	/**
	 * Gets the parent portal.
	 */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * Sets the parent portal.
	 */
	public void setPortal(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Gets the item id.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Sets the item id.
	 */
	private void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Gets the owner.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Sets the owner.
	 */
	private void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Gets the created time.
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Sets the created time.
	 */
	private void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Gets the modified time.
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * Sets the modified time.
	 */
	private void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * Gets the name.
	 */
	private String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 */
	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the item type.
	 */
	public PortalItemType getType() {
		return type;
	}

	/**
	 * Sets the item type.
	 */
	public void setType(PortalItemType type) {
		this.type = type;
	}

	/**
	 * Gets the item description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the item description.
	 */
	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the item tags. This is an ordered list.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Sets the tags. This is an ordered list.
	 */
	private void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * Gets the snippet.
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * Sets the snippet.
	 */
	private void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/**
	 * Gets the thumbnail file name.
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	/**
	 * Sets the thumbnail file name.
	 */
	private void setThumbnailFileName(String thumbnailFileName) {
		this.thumbnailFileName = thumbnailFileName;
	}

	/**
	 * Gets the thumbnail.
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	/**
	 * Sets the thumbnail.
	 */
	private void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Gets the extent of this item.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Sets the extent.
	 */
	private void setExtent(Envelope extent) {
		this.extent = extent;
	}

	/**
	 * Gets the spatial reference.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Sets the spatial reference.
	 */
	private void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	/**
	 * Gets the credits.
	 */
	public String getCredits() {
		return credits;
	}

	/**
	 * Sets the credits.
	 */
	private void setCredits(String credits) {
		this.credits = credits;
	}

	/**
	 * Gets the license info.
	 */
	public String getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * Sets the license info.
	 */
	private void setLicenseInfo(String licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	/**
	 * Gets the number of comments.
	 */
	public int getNumComments() {
		return numComments;
	}

	/**
	 * Sets the number of comments.
	 */
	private void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	/**
	 * Gets the number of ratings.
	 */
	public int getNumRatings() {
		return numRatings;
	}

	/**
	 * Sets the number of ratings.
	 */
	private void setNumRatings(int numRatings) {
		this.numRatings = numRatings;
	}

	/**
	 * Gets the average rating.
	 */
	public float getAvgRating() {
		return avgRating;
	}

	/**
	 * Sets the average.
	 */
	private void setAvgRating(float avgRating) {
		this.avgRating = avgRating;
	}

	/**
	 * Gets the number of view.
	 */
	public int getNumViews() {
		return numViews;
	}

	/**
	 * Sets the number of view.
	 */
	private void setNumViews(int numViews) {
		this.numViews = numViews;
	}

	/**
	 * Gets the access.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	/**
	 * Sets the access.
	 */
	private void setAccess(PortalAccess access) {
		this.access = access;
	}

	/**
	 * Gets the item's URL.
	 */
	final String getUrl() {
		return url;
	}

	/**
	 * Sets the URL.
	 */
	private void setUrl(String url) {
		this.url = url;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The fields used here must match those compared in equals. Extent, spatialReference,
		// thumbnail bytes, url and portal are left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		result = prime * result + ((credits == null) ? 0 : credits.hashCode());
		// The raw bits are used so that NaN, which the parser allows for avgRating, hashes
		// consistently.
		result = prime * result + Float.floatToIntBits(avgRating);
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result
				+ ((licenseInfo == null) ? 0 : licenseInfo.hashCode());
		// This folds the high and low 32 bits together. For example, 0x100000001 becomes
		// 0x100000001 ^ 0x1 = 0x100000000, which casts to 0.
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + numComments;
		result = prime * result + numRatings;
		result = prime * result + numViews;
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime
				* result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName
						.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type != null ? type.hashCode() : 0));
		result = prime * result + (int) (created ^ (created >>> 32));
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalItem))
			return false;
		PortalItem other = (PortalItem) obj;
		// Enum values are compared by identity.
		if (access != other.access)
			return false;
		if (credits == null) {
			if (other.credits != null)
				return false;
		} else if (!credits.equals(other.credits))
			return false;
		// Comparing bits makes NaN equal to NaN, but makes 0.0f differ from -0.0f.
		if (Float.floatToIntBits(avgRating) != Float
				.floatToIntBits(other.avgRating))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (licenseInfo == null) {
			if (other.licenseInfo != null)
				return false;
		} else if (!licenseInfo.equals(other.licenseInfo))
			return false;
		if (modified != other.modified)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (numComments != other.numComments)
			return false;
		if (numRatings != other.numRatings)
			return false;
		if (numViews != other.numViews)
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		if (snippet == null) {
			if (other.snippet != null)
				return false;
		} else if (!snippet.equals(other.snippet))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (thumbnailFileName == null) {
			if (other.thumbnailFileName != null)
				return false;
		} else if (!thumbnailFileName.equals(other.thumbnailFileName))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		if (created != other.created)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The thumbnail bytes, url and portal are not printed. The "thumbnail" key shows the file
		// name.
		return "PortalItem [itemId=" + itemId + ", owner=" + owner
				+ ", created=" + created + ", modified=" + modified + ", name="
				+ name + ", title=" + title + ", type=" + type
				+ ", description=" + description + ", tags=" + tags
				+ ", snippet=" + snippet + ", thumbnail=" + thumbnailFileName
				+ ", extent=" + extent
				+ ", spatialReference=" + spatialReference
				+ ", credits=" + credits + ", licenseInfo=" + licenseInfo
				+ ", numComments=" + numComments + ", numRatings=" + numRatings
				+ ", avgRating=" + avgRating + ", numViews=" + numViews
				+ ", access=" + access
				+ "]";
	}

	/**
	 * Clears this item.
	 */
	public void clear() {
		// Only reference fields are reset. Counts, ratings, timestamps, thumbnailFileName and url
		// keep their values.
		access = null;		
		credits = null;
		description = null;
		extent = null;
		itemId = null;
		licenseInfo = null;
		name = null;
		owner = null;
		portal = null;
		snippet = null;
		spatialReference = null;
		tags = null;
		thumbnail = null;
		title = null;
		type = null;
	}

}
