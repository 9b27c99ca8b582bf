/*
 * Holds the properties of one portal group read from a JSON object, and loads the group's member
 * lists and thumbnail image on request. fromJson walks the object's fields into the
 * package-private fields and keeps the Portal it was given. fetchUsers and fetchThumbnail use that
 * portal's sharing URL and credentials to build a request and submit a task to a shared executor.
 * On success they store the result on this object before calling the listener. Both fetch methods
 * need a loaded portal and otherwise report a PortalException.
 */
package com.esri.core.portal;

import com.esri.core.internal.service.portal.GroupMembers;
import com.esri.core.internal.service.portal.PortalRequest;
import com.esri.core.internal.service.portal.GroupUsersTask;
import com.esri.core.internal.service.portal.ThumbnailTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalGroup
{

  /**
   * Read from the JSON "id" field, and placed into the request paths of both fetch methods.
   */
  String               groupId;
  String               title;
  String               owner;
  String               description;
  String               snippet;
  List<String>         tags;
  /**
   * Read from the JSON "thumbnail" field. A JSON null arrives here as the text "null", because the
   * parser's getText renders that token that way, which is why fetchThumbnail checks for it.
   */
  String        thumbnailFileName;
  /**
   * Image bytes, null until fetchThumbnail succeeds. They are not part of equals, hashCode or
   * toString.
   */
  byte[]                  thumbnail;

  /**
   * created and modified are copied as they are from the JSON numbers of the same names.
   */
  long                 created;
  long                 modified;
  boolean              invitationOnly;
  /**
   * Built from the JSON "access" text by PortalAccess.fromLabel.
   */
  PortalAccess access;

  /**
   * users and admins are filled only by a successful fetchUsers and stay null before that.
   */
  List<String>          users;
  List<String>          admins;
  /**
   * Supplies the sharing URL, credentials and loaded state that both fetch methods depend on.
   */
  Portal                portal;

  /**
   * Private, so instances come from fromJson, which passes its portal on.
   */
  @SuppressWarnings("unused")
  private PortalGroup(Portal portal)
  {
    this.portal = portal;
  }

  /**
   * Requests the group's member list, copies its admins and users into this object, then calls
   * onCallback with null. The results are read afterwards through getUsers and getAdmins.
   */
  public void fetchUsers(final PortalListener<Void> portalListener)
  {
    if (this.portal != null && this.portal.isLoaded())
    {
      // With no group id there is nothing to ask for, so the listener gets a null callback at once
      // and no task is created.
      if ((groupId == null) || (("".equals(groupId))))
      {
        portalListener.onCallback(null);
        return;
      }
      
      PortalRequest req = new PortalRequest(this.portal);
      StringBuilder urlBuilder = new StringBuilder();
      // For group id abc the URL is the sharing URL followed by /community/groups/abc/users.
      urlBuilder.append(portal.sharingUrl).append("/community/groups/").append(groupId).append("/users");
      GroupUsersTask groupUserTask = new GroupUsersTask(req, urlBuilder.toString(), portal.credentials,
          new TaskListener<GroupMembers>()
          {
            @Override
            public void onCompletion(short status, GroupMembers obj)
            {
              onUsersCompletion(status, obj);
            }

            @Override
            public void onError(Throwable th)
            {
              portalListener.onError(th);
            }

            private void onUsersCompletion(short status, GroupMembers obj)
            {
              // status 1 means the task succeeded
              if (status == 1)
              {
                // A successful status with no body leaves users and admins as they were, but still
                // signals completion.
                if (obj != null)
                {
                  PortalGroup.this.admins = obj.getAdmins();
                  PortalGroup.this.users = obj.getUsers();
                }
                portalListener.onCallback(null);
              }
            }
          });
      try
      {
        // If the executor refuses the task, the RejectedExecutionException goes to onError instead
        // of being thrown to the caller.
        TaskExecutors.executor.submit(groupUserTask);
      }
      catch (RejectedExecutionException e)
      {
        portalListener.onError(e);
      }
    }
    else
    {
      // A missing or not yet loaded portal is reported through onError, and nothing is submitted.
      portalListener
          .onError(new PortalException(
              "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
    }
  }

  /**
   * Downloads the image named by thumbnailFileName, keeps the bytes in thumbnail and also hands
   * them to onCallback. For group abc with file pic.png, the URL is the sharing URL followed by
   * /community/groups/abc/info/pic.png.
   */
  public void fetchThumbnail(final PortalListener<byte[]> portalListener)
  {
    if (this.portal != null && this.portal.isLoaded())
    {
      // A group without a thumbnail answers with null, and no request is sent.
      if (thumbnailFileName == null || "null".equals(thumbnailFileName))
      {
        portalListener.onCallback(null);
        return;
      }
      StringBuilder buf = new StringBuilder();
      buf.append(portal.sharingUrl);
      buf.append("/community").append("/groups").append("/").append(groupId).append("/info").append("/").append(thumbnailFileName);

      ThumbnailTask thumbSrv = new ThumbnailTask(buf.toString(), portal.credentials, new TaskListener<byte[]>()
      {
        @Override
        public void onCompletion(short status, byte[] obj)
        {
          onThumbnailCompletion(status, obj);
        }

        @Override
        public void onError(Throwable th)
        {
          portalListener.onError(th);
        }

        private void onThumbnailCompletion(short status, byte[] obj)
        {
          // status 1 means the task succeeded
          if (status == 1)
          {
            PortalGroup.this.thumbnail = obj;
            portalListener.onCallback(obj);
          }
        }
      });
      try
      {
        // Thumbnails go to the download executor rather than the general executor used by
        // fetchUsers.
        TaskExecutors.downloadExecutor.submit(thumbSrv);
      }
      catch (RejectedExecutionException e)
      {
        portalListener.onError(e);
      }
    }
    else
    {
      portalListener
          .onError(new PortalException(
              "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
    }
  }

  /**
   * Builds a group from the JSON object at the parser's current position, or returns null if the
   * parser is not at an object start. Each loop pass reads a field name, steps onto its value and
   * copies it. The loop stops on the object's closing brace, so the parser is left there for the
   * caller.
   */
  public static PortalGroup fromJson(JsonParser parser, Portal portal) throws Exception
  {
    if (!JsonUtils.isObjectStart(parser))
    {
      return null;
    }

    PortalGroup group = new PortalGroup(portal);
    // Lets strings containing raw control characters, such as line breaks, parse without error.
    // The setting stays on the parser after this method returns.
    parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldname = parser.getCurrentName();
      // Moves from the field name onto its value, so the reads below see the value token.
      parser.nextToken();

      if (fieldname.equals("id"))
      {
        group.groupId = parser.getText();
      }
      else if (fieldname.equals("title"))
      {
        group.title = parser.getText();
      }
      else if (fieldname.equals("owner"))
      {
        group.owner = parser.getText();
      }
      else if (fieldname.equals("description"))
      {
        group.description = parser.getText();
      }
      else if (fieldname.equals("snippet"))
      {
        group.snippet = parser.getText();
      }
      else if (fieldname.equals("tags"))
      {
        group.tags = new ArrayList<String>();
        // Each element's text is added in order until the array closes. The outer loop then
        // continues from END_ARRAY.
        while (parser.nextToken() != JsonToken.END_ARRAY)
        {
          group.tags.add(parser.getText());
        }
      }
      else if (fieldname.equals("thumbnail"))
      {
        group.thumbnailFileName = parser.getText();
      }
      else if (fieldname.equals("created"))
      {
        group.created = parser.getLongValue();
      }
      else if (fieldname.equals("modified"))
      {
        group.modified = parser.getLongValue();
      }
      else if (fieldname.equals("access"))
      {
        group.access = PortalAccess.fromLabel(parser.getText());
      }
      else if (fieldname.equals("isInvitationOnly"))
      {
        group.invitationOnly = parser.getBooleanValue();
      }
      else
      {
        // Unknown fields are passed over. skipChildren jumps past a nested object or array and
        // does nothing for a plain value, so the next pass lands on the following field name.
        parser.skipChildren();
      }
    }

    return group;
  }

  public Portal getPortal()
  {
    return portal;
  }

  private void setPortal(Portal portal)
  {
    this.portal = portal;
  }

  public String getGroupId()
  {
    return groupId;
  }

  private void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public String getTitle()
  {
    return title;
  }

  private void setTitle(String title)
  {
    this.title = title;
  }

  public String getOwner()
  {
    return owner;
  }

  private void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getDescription()
  {
    return description;
  }

  private void setDescription(String description)
  {
    this.description = description;
  }

  public String getSnippet()
  {
    return snippet;
  }

  private void setSnippet(String snippet)
  {
    this.snippet = snippet;
  }

  public List<String> getTags()
  {
    // Null when the JSON had no tags field; an empty array gives an empty list.
    return tags;
  }

  private void setTags(List<String> tags)
  {
    this.tags = tags;
  }

  public String getThumbnailFileName()
  {
    return thumbnailFileName;
  }

  private void setThumbnailFileName(String thumbnailFileName)
  {
    this.thumbnailFileName = thumbnailFileName;
  }

  public byte[] getThumbnail()
  {
    // Null until fetchThumbnail has succeeded.
    return thumbnail;
  }

  private void setThumbnail(byte[] thumbnail)
  {
    this.thumbnail = thumbnail;
  }

  public long getCreated()
  {
    return created;
  }

  private void setCreated(long created)
  {
    this.created = created;
  }

  public long getModified()
  {
    return modified;
  }

  private void setModified(long modified)
  {
    this.modified = modified;
  }

  public boolean isInvitationOnly()
  {
    return invitationOnly;
  }

  private void setInvitationOnly(boolean invitationOnly)
  {
    this.invitationOnly = invitationOnly;
  }

  public PortalAccess getAccess()
  {
    return access;
  }

  private void setAccess(PortalAccess access)
  {
    this.access = access;
  }

  public List<String> getUsers()
  {
    // Null until fetchUsers has succeeded with a body; the same holds for getAdmins.
    return users;
  }

  private void setUsers(List<String> users)
  {
    this.users = users;
  }

  public List<String> getAdmins()
  {
    return admins;
  }

  private void setAdmins(List<String> admins)
  {
    this.admins = admins;
  }

  /**
   * Combines the same fields that equals compares, using the usual multiply-by-31 scheme. Nulls
   * count as 0, and booleans as 1231 or 1237 as in Boolean.hashCode.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((access == null) ? 0 : access.hashCode());
    result = prime * result + ((admins == null) ? 0 : admins.hashCode());
    // Folds the high 32 bits of the long into the low ones, as Long.hashCode does. For example,
    // created 4294967298 (2^32 plus 2) gives 1 xor 2, which is 3.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
    result = prime * result + (invitationOnly ? 1231 : 1237);
    result = prime * result + (int) (modified ^ (modified >>> 32));
    result = prime * result + ((owner == null) ? 0 : owner.hashCode());
    result = prime * result + ((portal == null) ? 0 : portal.hashCode());
    result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
    result = prime * result + ((tags == null) ? 0 : tags.hashCode());
    result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((users != null) ? users.hashCode() : 0);
    return result;
  }

  /**
   * Compares the parsed data, the portal and the user and admin lists field by field; the
   * thumbnail bytes are not compared.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof PortalGroup))
    {
      return false;
    }
    PortalGroup other = (PortalGroup) obj;
    // access is compared by reference, so this passes only when both hold the same PortalAccess
    // object or both are null.
    if (access != other.access)
    {
      return false;
    }
    if (admins == null)
    {
      if (other.admins != null)
      {
        return false;
      }
    }
    else if (!admins.equals(other.admins))
    {
      return false;
    }
    if (created != other.created)
    {
      return false;
    }
    if (description == null)
    {
      if (other.description != null)
      {
        return false;
      }
    }
    else if (!description.equals(other.description))
    {
      return false;
    }
    if (groupId == null)
    {
      if (other.groupId != null)
      {
        return false;
      }
    }
    else if (!groupId.equals(other.groupId))
    {
      return false;
    }
    if (invitationOnly != other.invitationOnly)
    {
      return false;
    }
    if (modified != other.modified)
    {
      return false;
    }
    if (owner == null)
    {
      if (other.owner != null)
      {
        return false;
      }
    }
    else if (!owner.equals(other.owner))
    {
      return false;
    }
    if (portal == null)
    {
      if (other.portal != null)
      {
        return false;
      }
    }
    else if (!portal.equals(other.portal))
    {
      return false;
    }
    if (snippet == null)
    {
      if (other.snippet != null)
      {
        return false;
      }
    }
    else if (!snippet.equals(other.snippet))
    {
      return false;
    }
    if (tags == null)
    {
      if (other.tags != null)
      {
        return false;
      }
    }
    else if (!tags.equals(other.tags))
    {
      return false;
    }
    if (thumbnailFileName == null)
    {
      if (other.thumbnailFileName != null)
      {
        return false;
      }
    }
    else if (!thumbnailFileName.equals(other.thumbnailFileName))
    {
      return false;
    }
    if (title == null)
    {
      if (other.title != null)
      {
        return false;
      }
    }
    else if (!title.equals(other.title))
    {
      return false;
    }
    if (users == null)
    {
      if (other.users != null)
      {
        return false;
      }
    }
    else if (!users.equals(other.users))
    {
      return false;
    }
    return true;
  }

  /**
   * Lists the parsed fields and member lists. The thumbnail entry shows the file name, not the
   * bytes, and the portal is left out.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("PortalGroup [");
    builder.append("groupId=").append(groupId).append(", ");
    builder.append("title=").append(title).append(", ");
    builder.append("owner=").append(owner).append(", ");
    builder.append("description=").append(description).append(", ");
    builder.append("snippet=").append(snippet).append(", ");
    builder.append("tags=").append(tags).append(", ");
    builder.append("thumbnail=").append(thumbnailFileName).append(", ");
    builder.append("created=").append(created).append(", ");
    builder.append("modified=").append(modified).append(", ");
    builder.append("access=").append(access).append(", ");
    builder.append("isInvitationOnly=").append(invitationOnly).append(", ");
    builder.append("users=").append(users).append(", ");
    builder.append("admins=").append(admins).append("]");
    return builder.toString();
  }
}
