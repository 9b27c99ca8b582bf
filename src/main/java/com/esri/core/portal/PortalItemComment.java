package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A comment added by a portal user to a portal item.
 * 
 */
public class PortalItemComment {

	/**
	 * The owner of the comment.
	 */
	String owner;

	/**
	 * The comment id.
	 */
	String commentId;

	/**
	 * The comment.
	 */
	String comment;

	/**
	 * The created time.
	 */
	long created;

	/**
	 * Creates a portal item comment from a JSON object.The JSON object usually
	 * is returned by the server. This is an internal method.
	 * 
	 * @param jsonParser
	 *            The JSON object in String format.
	 * @return a {@link PortalItemComment}.
	 * @throws Exception
	 */
	public static PortalItemComment fromJson(JsonParser jsonParser)
			throws Exception {
		// A parser that is not positioned on a JSON object yields null and no comment.
		PortalItemComment comment = null;
		if (!JsonUtils.isObjectStart(jsonParser)) {
			return comment;
		} else {
			comment = new PortalItemComment();
			// Raw control characters inside strings, such as line breaks in comment text, are
			// accepted. The feature stays enabled on the caller's parser afterwards.
			jsonParser
					.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			// Each pass reads one field name and then steps onto its value. Only owner, id,
			// comment and created are kept.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if (fieldname.equals("owner")) {
					comment.owner = jsonParser.getText();
				} else if (fieldname.equals("id")) {
					comment.commentId = jsonParser.getText();
				} else if (fieldname.equals("comment")) {
					comment.comment = jsonParser.getText();
				} else if (fieldname.equals("created")) {
					comment.created = jsonParser.getLongValue();
				} else {
					// unknown field, skip its value
					jsonParser.skipChildren();
				}
			}
		}
		return comment;
	}

	/**
	 * Gets the owner.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Sets the comment owner.
	 */
	private void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Gets the comment id.
	 */
	public String getCommentId() {
		return commentId;
	}

	/**
	 * Sets the comment id.
	 */
	private void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	/**
	 * Gets the comment.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the comment.
	 */
	private void setComment(String comment) {
		this.comment = comment;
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

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// All four fields take part here and in equals, so the two must change together.
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result
				+ ((commentId == null) ? 0 : commentId.hashCode());
		// This folds the high and low 32 bits of the timestamp into one int.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((owner != null ? owner.hashCode() : 0));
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
		if (!(obj instanceof PortalItemComment))
			return false;
		PortalItemComment other = (PortalItemComment) obj;
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (commentId == null) {
			if (other.commentId != null)
				return false;
		} else if (!commentId.equals(other.commentId))
			return false;
		// Once the timestamps match, the owners are compared, with null equal only to null.
		if (created != other.created)
			return false;
		else if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "PortalItemComment [owner=" + owner + ", commentId=" + commentId
				+ ", comment=" + comment + ", created=" + created + "]";
	}

}
