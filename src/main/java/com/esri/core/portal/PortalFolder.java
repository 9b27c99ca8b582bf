package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a portal folder.
 * 
 */
public class PortalFolder {

  String folderId;
  String title;
  String username;
  long created;

  PortalFolder() {
  }

  /**
   * Returns null unless the parser is at an object start. Fields other than id, title, username
   * and created are skipped whole.
   */
  public static PortalFolder fromJson(JsonParser jsonparser) throws Exception {
    PortalFolder res = null;

    if (!JsonUtils.isObjectStart(jsonparser)) {
      return res;
    }

    res = new PortalFolder();
    // The feature stays enabled on the caller's parser after this method returns.
    jsonparser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

    while (jsonparser.nextToken() != JsonToken.END_OBJECT) {

      String fieldname = jsonparser.getCurrentName();
      // Moves from the field name to its value before reading it.
      jsonparser.nextToken();
      if (fieldname.equals("id")) {
        res.folderId = jsonparser.getText();
      } else if (fieldname.equals("title")) {
        res.title = jsonparser.getText();
      } else if (fieldname.equals("username")) {
        res.username = jsonparser.getText();
      } else if (fieldname.equals("created")) {
        // Milliseconds; stays 0 when the field is absent.
        res.created = jsonparser.getLongValue();
      } else {
        jsonparser.skipChildren();
      }
    }

    return res;
  }

  /**
   * Gets the folder ID.
   * 
   * @return The folder ID.
   */
  public String getFolderId() {
    return folderId;
  }

  private void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  /**
   * Gets the folder title.
   * 
   * @return The title.
   */
  public String getTitle() {
    return title;
  }

  private void setTitle(String title) {
    this.title = title;
  }

  /**
   * Gets the username of the folder owner.
   * 
   * @return The folder owner's username.
   */
  public String getUsername() {
    return username;
  }

  private void setUsername(String username) {
    this.username = username;
  }

  /**
   * Gets the long value of the time in milliseconds when the folder was created.
   * 
   * @return Time in milliseconds when the folder was created.
   */
  public long getCreated() {
    return created;
  }

  private void setCreated(long created) {
    this.created = created;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the long into an int by XOR of its high and low 32 bits.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((folderId == null) ? 0 : folderId.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  /**
   * Compares all four fields, matching hashCode.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof PortalFolder))
      return false;
    PortalFolder other = (PortalFolder) obj;
    if (created != other.created)
      return false;
    if (folderId == null) {
      if (other.folderId != null)
        return false;
    } else if (!folderId.equals(other.folderId))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "PortalFolder [folderId=" + folderId + ", title=" + title
        + ", username=" + username + ", created=" + created + "]";
  }

}
