package com.esri.core.portal;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.service.portal.FetchUserContentTask;
import com.esri.core.internal.service.portal.PortalRequest;
import com.esri.core.internal.service.portal.PortalUserTask;
import com.esri.core.internal.service.portal.ThumbnailTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * User information used to store general information about a registered portal
 * user and provides the ability to get content.
 * 
 */
public class PortalUser {

	// members
	String username;
	String fullName;
	String thumbnailFileName;
	byte[] thumbnail;
	String email;
	List<String> tags;
	long created;
	long modified;
	List<PortalGroup> groups;
	PortalAccess access;
	String organizationId;
	Portal portal;

	/**
	 * Private, so within this class instances come only from fromJson, always tied to the given
	 * portal.
	 */
	private PortalUser(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Creates a new instance of a PortalUser object by making a web request to
	 * the REST API.
	 * 
	 * @param portal
	 *            The Portal object to use for the web request.
	 * @param username
	 *            The username of the user to fetch.
	 * @param portalListener
	 *            The listener to respond to the completed fetch of the
	 *            PortalUser.
	 */
	public static void newInstance(final Portal portal, final String username,
			final PortalListener<PortalUser> portalListener) {
		// Precondition: the portal must be loaded. Otherwise the error goes to the listener and no
		// request is made.
		if (portal == null || !portal.isLoaded()) {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for "
									+ "the PortalListener callback before using this method."));
			return;
		}

		PortalRequest userTaskHandler = new PortalRequest(
				portal);

		// generate the request URL
		StringBuilder b = new StringBuilder();
		// The username is appended to the URL as given, without encoding.
		b.append(portal.sharingUrl).append("/community/users/")
				.append(username);

		// create the task handler for the request
		PortalUserTask userTaskHandle = new PortalUserTask(
				userTaskHandler,
				b.toString(),
				portal.credentials,
				new TaskListener<PortalUser>() {
					@Override
					public final void onCompletion(short completionStatus,
							PortalUser newUserInfo) {
						notifyCompletion(completionStatus, newUserInfo);
					}

					@Override
					public void onError(Throwable throwable) {
						portalListener.onError(throwable);
					}

					// Only status 1 reaches the listener. Any other status produces no callback at
					// all, neither onCallback nor onError.
					private void notifyCompletion(short completionStatus,
							PortalUser newUserInfo) {
						// a status of 1 signals success
						if (completionStatus == 1) {
							portalListener.onCallback(newUserInfo);
						}
					}
				});

		// If the executor rejects the task, the listener gets the error.
		try {
			// execute the asynchronous task
			TaskExecutors.executor.submit(userTaskHandle);
		} catch (RejectedExecutionException e) {
			portalListener.onError(e);
		}
	}

	/**
	 * Fetches this user's content from the portal.
	 * 
	 * @param portalListener
	 *            The listener to respond to the completed fetch of this
	 *            user's content.
	 */
	public void fetchContent(final PortalListener<PortalUserContent> portalListener) {
		// A null folder id selects the root of the user's content area.
		fetchContentInFolder(null, portalListener);
	}

	/**
	 * Fetches the content of a particular folder in this user's content area
	 * from the portal.
	 * 
	 * @param folderId
	 *            The ID of the folder to retrieve.
	 * @param portalListener
	 *            The listener to respond to the completed fetch of this
	 *            user's content.
	 */
	public void fetchContentInFolder(String folderId,
			final PortalListener<PortalUserContent> portalListener) {
		if (portal == null || !portal.isLoaded()) {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for "
									+ "the PortalListener callback before using this method."));
			return;
		}

		// Content is fetched for the user named in the portal credentials, not for this object's
		// username.
		String username = null;
		if (portal.getCredentials() != null) {
			username = portal.getCredentials().getUserName();
		}
		// Without credentials, or with an empty user name, the listener gets onCallback(null)
		// instead of an error. Callers must handle a null result.
		if (username == null || "".equals(username)) {
			portalListener.onCallback(null);
			return;
		}

		// generate the URL to fetch content from
		StringBuilder b = new StringBuilder();
		b.append(portal.sharingUrl).append("/content/users/").append(username);
		// An empty folder id is treated like null and selects the root.
		if (folderId != null && !"".equals(folderId)) {
			b.append("/").append(folderId);
		}

		PortalRequest userTaskHandler = new PortalRequest(
				portal);

		// create the task handler for the request
		FetchUserContentTask userTaskHandle = new FetchUserContentTask(
				userTaskHandler,
				b.toString(),
				portal.credentials,
				new TaskListener<PortalUserContent>() {
					@Override
					public final void onCompletion(short completionStatus,
							PortalUserContent content) {
						notifyCompletion(completionStatus, content);
					}

					@Override
					public void onError(Throwable throwable) {
						portalListener.onError(throwable);
					}

					// As in newInstance, statuses other than 1 are dropped without any callback.
					private void notifyCompletion(short completionStatus,
							PortalUserContent content) {
						// a status of 1 signals success
						if (completionStatus == 1) {
							portalListener.onCallback(content);
						}
					}
				});

		try {
			// execute the asynchronous task
			TaskExecutors.executor.submit(userTaskHandle);
		} catch (RejectedExecutionException e) {
			portalListener.onError(e);
		}
	}

	/**
	 * Fetches the portal user's thumbnail associated with this user, if it
	 * exists.
	 * 
	 * @param portalListener
	 *            The listener to respond to the completed fetch of the
	 *            user's thumbnail.
	 */
	public void fetchThumbnail(final PortalListener<byte[]> portalListener) {
		if (portal == null || !portal.isLoaded()) {
			portalListener
					.onError(new PortalException(
							"This portal has not yet connected successfully. Please wait for "
									+ "the PortalListener callback before using this method."));
			return;
		}

		// A user without a thumbnail answers with null, and no request is sent.
		if (thumbnailFileName == null || "null".equals(thumbnailFileName)) {
			portalListener.onCallback(null);
			return;
		}

		// create the request URL
		StringBuilder b = new StringBuilder();
		// Built from username and thumbnailFileName, which are filled in by fromJson. The user
		// must be parsed first for this path to name a real file.
		b.append(portal.sharingUrl).append("/community/users/")
				.append(this.username).append("/info/")
				.append(this.thumbnailFileName);

		// create the task handler for the request
		ThumbnailTask userTaskHandle = new ThumbnailTask(
				b.toString(), portal.credentials, new TaskListener<byte[]>() {
					@Override
					public final void onCompletion(short completionStatus,
							byte[] newThumbnail) {
						notifyCompletion(completionStatus, newThumbnail);
					}

					@Override
					public void onError(Throwable throwable) {
						portalListener.onError(throwable);
					}

					private void notifyCompletion(short completionStatus,
							byte[] newThumbnail) {
						// a status of 1 signals success
						if (completionStatus == 1) {
							// The field is updated before the listener runs, so getThumbnail
							// inside the callback already returns the new bytes.
							thumbnail = newThumbnail;
							portalListener.onCallback(newThumbnail);
						}
					}
				});

		// Thumbnails go to the download executor, not the request executor used for user and
		// content fetches. A rejection goes to onError.
		try {
			// execute the asynchronous task
			TaskExecutors.downloadExecutor.submit(userTaskHandle);
		} catch (RejectedExecutionException e) {
			portalListener.onError(e);
		}
	}

	/**
	 * Parses a user object starting at the current token. Returns null if that token is not an
	 * object start. Unknown fields are skipped, and the parser is left on the closing END_OBJECT.
	 */
	public static PortalUser fromJson(JsonParser jsonParser, Portal portal)
			throws Exception {
		if (!JsonUtils.isObjectStart(jsonParser)) {
			return null;
		}

		PortalUser user = new PortalUser(portal);
		// This changes the caller's parser, and the feature stays enabled after return.
		jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			// Each pass reads a field name and then advances to its value. Every branch must
			// consume that value fully so the next token is the following field name.
			String jsonField = jsonParser.getCurrentName();
			// Move to value
			jsonParser.nextToken();

			if (jsonField.equals("created")) {
				user.created = jsonParser.getLongValue();
			} else if (jsonField.equals("email")) {
				user.email = jsonParser.getText();
			} else if (jsonField.equals("fullName")) {
				user.fullName = jsonParser.getText();
			} else if (jsonField.equals("groups")) {
				user.groups = new ArrayList<PortalGroup>();
				// Each element is parsed by PortalGroup.fromJson, which must leave the parser at
				// the element's end for this loop to stay aligned. An empty array gives an empty,
				// non-null list.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					PortalGroup group = PortalGroup.fromJson(jsonParser,
							portal);
					user.groups.add(group);
				}
			} else if (jsonField.equals("modified")) {
				user.modified = jsonParser.getLongValue();
			} else if (jsonField.equals("tags")) {
				user.tags = new ArrayList<String>();
				// An absent "tags" field leaves tags null, while an empty array yields an empty
				// list.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					user.tags.add(jsonParser.getText());
				}
			} else if (jsonField.equals("thumbnail")) {
				user.thumbnailFileName = jsonParser.getText();
			} else if (jsonField.equals("username")) {
				user.username = jsonParser.getText();
			} else if (jsonField.equals("access")) {
				user.access = PortalAccess.fromLabel(jsonParser.getText());
			} else if (jsonField.equals("orgId")) {
				user.organizationId = jsonParser.getText();
			} else {
				// skip all other property values
				jsonParser.skipChildren();
			}
		}
		return user;
	}

	/**
	 * Returns the portal reference.
	 * 
	 * @return the portal reference.
	 */
	public Portal getPortal() {
		return portal;
	}

	private void setPortal(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Returns the username of this user.
	 * 
	 * @return the username of this user.
	 */
	public String getUsername() {
		return username;
	}

	private void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the full name of this user.
	 * 
	 * @return the full name of this user.
	 */
	public String getFullName() {
		return fullName;
	}

	private void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Returns the thumbnail file name associated with this user.
	 * 
	 * @return the thumbnail file name associated with this user.
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	private void setThumbnailFileName(String thumbnailFileName) {
		this.thumbnailFileName = thumbnailFileName;
	}

	/**
	 * Returns the downloaded thumbnail bytes associated with this user. May be
	 * null if there is no thumbnail.
	 * 
	 * @return the downloaded thumbnail bytes associated with this user.
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	/**
	 * Sets the thumbnail downloaded from the server.
	 * 
	 * @param thumbnail
	 *            the thumbnail downloaded from the server.
	 */
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Returns the email of the user.
	 * 
	 * @return the email, if it is known.
	 */
	public String getEmail() {
		return email;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns a list of the keywords associated with this user.
	 * 
	 * @return a list of the keywords associated with this user.
	 */
	public List<String> getTags() {
		return tags;
	}

	private void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * Returns the created date.
	 * 
	 * @return the created date.
	 */
	public long getCreated() {
		return created;
	}

	private void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Returns the modified date.
	 * 
	 * @return the modified date.
	 */
	public long getModified() {
		return modified;
	}

	private void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * Returns a list of the groups the user belongs to.
	 * 
	 * @return a list of the groups the user belongs to.
	 */
	public List<PortalGroup> getGroups() {
		return groups;
	}

	private void setGroups(List<PortalGroup> groups) {
		this.groups = groups;
	}

	/**
	 * Returns the access level.
	 * 
	 * @return the access level.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	private void setAccess(PortalAccess access) {
		this.access = access;
	}

	/**
	 * Returns the organization ID the user is a member of.
	 * 
	 * @return the organization ID the user is a member of.
	 */
	public String getOrganizationId() {
		return organizationId;
	}

	private void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals. Portal and the downloaded thumbnail bytes are left out
		// of both, so fetching a thumbnail does not change equality.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		// A long is folded by xoring its two halves. For example, created = 0x100000001 gives 1 ^
		// 1 = 0.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result
				+ ((fullName == null) ? 0 : fullName.hashCode());
		result = prime * result + ((groups == null) ? 0 : groups.hashCode());
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime
				* result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName
						.hashCode());
		result = prime * result
				+ ((username == null) ? 0 : username.hashCode());
		result = prime
				* result
				+ ((organizationId != null) ? organizationId
						.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PortalUser)) {
			return false;
		}
		PortalUser other = (PortalUser) obj;
		if (access != other.access) {
			return false;
		}
		if (created != other.created) {
			return false;
		}
		if (email == null) {
			if (other.email != null) {
				return false;
			}
		} else if (!email.equals(other.email)) {
			return false;
		}
		if (fullName == null) {
			if (other.fullName != null) {
				return false;
			}
		} else if (!fullName.equals(other.fullName)) {
			return false;
		}
		if (groups == null) {
			if (other.groups != null) {
				return false;
			}
		} else if (!groups.equals(other.groups)) {
			return false;
		}
		if (modified != other.modified) {
			return false;
		}
		if (tags == null) {
			if (other.tags != null) {
				return false;
			}
		} else if (!tags.equals(other.tags)) {
			return false;
		}
		if (thumbnailFileName == null) {
			if (other.thumbnailFileName != null) {
				return false;
			}
		} else if (!thumbnailFileName.equals(other.thumbnailFileName)) {
			return false;
		}
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}
		if (organizationId == null) {
			if (other.organizationId != null) {
				return false;
			}
		} else if (!organizationId.equals(other.organizationId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "PortalUser [username=" + username + ", fullName=" + fullName
				+ ", thumbnail=" + thumbnailFileName + ", email=" + email
				+ ", tags=" + tags + ", created=" + created + ", modified="
				+ modified + ", groups=" + groups + ", access=" + access
				+ ", organizationId=" + organizationId + "]";
	}
}
