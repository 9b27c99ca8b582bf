/*
 * Holds the settings of a portal and its organization as read from one JSON object, and downloads
 * the portal and organization thumbnail images on request. fromJson maps the JSON fields, several
 * under different names, onto package-private fields. It also turns each featured group into a
 * search query string and sets access to PUBLIC when none was given. The two public fetch methods
 * check that a thumbnail file name is present, then share loadThumbnail, which picks the URL and
 * the field to fill by ThumbnailType. A loaded Portal is needed for any download.
 */
package com.esri.core.portal;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.service.portal.ThumbnailTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalInfo
{

  /**
   * Image bytes, null until the matching fetch method succeeds. Neither byte field is part of
   * equals or hashCode.
   */
  byte[]          portalThumbnail;
  byte[]          organizationThumbnail;
  String                basemapGalleryGroupQuery;
  PortalAccess          access;
  /**
   * Read from the JSON "homePageFeaturedContent" field.
   */
  String                homepageFeaturedContentGroupQuery;
  PortalMode            portalMode;
  BaseMap               defaultBaseMap;
  MapGeometry           defaultExtent;
  /**
   * Read from the JSON "description" field.
   */
  String                organizationDescription;
  /**
   * Holds one query string per featured group, built in fromJson. It is empty rather than null
   * when featuredGroups is present but is not an array.
   */
  List<String>          featuredGroupsQueries;
  String                featuredItemsGroupQuery;
  /**
   * organizationId and organizationName come from the JSON "id" and "name" fields.
   */
  String                organizationId;
  String                organizationName;
  String                portalName;
  /**
   * From the JSON "portalThumbnail" field. A JSON null becomes the text "null" through getText,
   * and the fetch methods treat that text as absent.
   */
  String                portalThumbnailFileName;
  boolean               showHomePageDescription;
  /**
   * From the JSON "thumbnail" field, with the same handling of the text "null".
   */
  String                organizationThumbnailFileName;
  /**
   * Parsed from the JSON field of the same name; equals, hashCode and toString do not use it.
   */
  boolean               canSharePublic;
  /**
   * Gives loadThumbnail its sharing URL, credentials and loaded state.
   */
  Portal                portal;

  /**
   * Private, so instances come from fromJson.
   */
  @SuppressWarnings("unused")
  private PortalInfo(Portal portal)
  {
    this.portal = portal;
  }

  /**
   * Selects both the URL path and the field that loadThumbnail fills.
   */
  private enum ThumbnailType
  {
    PORTAL, ORGANIZATION
  }

  /**
   * Downloads one thumbnail on the download executor. On a successful status it stores the bytes
   * in the field for its type, then passes them to the listener. Callers check the file name
   * first; this method checks only that the portal is loaded.
   */
  private void loadThumbnail(final ThumbnailType thumbnailType, final PortalListener<byte[]> listener)
  {
    if (this.portal != null && this.portal.isLoaded())
    {
      StringBuilder buf = new StringBuilder();
      buf.append(portal.sharingUrl);

      if (thumbnailType == ThumbnailType.ORGANIZATION)
      {
        // Organization images sit under the portal's own resources. File logo.png gives the
        // sharing URL followed by /portals/self/resources/logo.png.
        buf.append("/portals").append("/self").append("/resources").append("/").append(this.organizationThumbnailFileName);
      }
      else if (thumbnailType == ThumbnailType.PORTAL)
      {
        // Portal images use the sharing URL followed by /info/ and the file name.
        buf.append("/info").append("/").append(this.portalThumbnailFileName);
      }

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
          listener.onError(th);
        }

        private void onThumbnailCompletion(short status, byte[] obj)
        {
          // status 1 means the task succeeded
          if (status == 1)
          {
            // The type captured from the outer call decides which field receives the bytes, so
            // both kinds of download share this listener code.
            if (thumbnailType == ThumbnailType.ORGANIZATION)
            {
              PortalInfo.this.organizationThumbnail = obj;
            }
            else if (thumbnailType == ThumbnailType.PORTAL)
            {
              PortalInfo.this.portalThumbnail = obj;
            }

            listener.onCallback(obj);
          }
        }
      });
      try
      {
        // A refused submission is routed to onError rather than thrown to the caller.
        TaskExecutors.downloadExecutor.submit(thumbSrv);
      }
      catch (RejectedExecutionException e)
      {
        listener.onError(e);
      }
    }
    else
    {
      // Without a loaded portal nothing is submitted, and the listener gets a PortalException.
      listener
          .onError(new PortalException(
              "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
    }
  }

  /**
   * Unlike a group thumbnail, a missing organization thumbnail is reported as an error rather than
   * as a null callback. The check runs before the portal state is examined.
   */
  public void fetchOrganizationThumbnail(final PortalListener<byte[]> portalListener)
  {
    if (this.organizationThumbnailFileName != null && !"null".equals(this.organizationThumbnailFileName))
    {
      loadThumbnail(ThumbnailType.ORGANIZATION, portalListener);
    }
    else
    {
      portalListener.onError(new PortalException("Thumbnail URL cannot be null."));
    }
  }

  /**
   * Fetches the portal thumbnail and passes its bytes to the listener.
   */
  public void fetchPortalThumbnail(final PortalListener<byte[]> portalListener)
  {
    // A file name that is null or the text "null" means there is no portal image, which is
    // reported through onError.
    if (this.portalThumbnailFileName != null && !"null".equals(this.portalThumbnailFileName))
    {
      loadThumbnail(ThumbnailType.PORTAL, portalListener);
    }
    else
    {
      portalListener.onError(new PortalException("Thumbnail URL cannot be null."));
    }
  }

  /**
   * Builds the info from the JSON object at the parser's position, or returns null if the parser
   * is not at one. As in PortalGroup.fromJson, each pass reads a field name, steps onto its value
   * and copies it. Unknown fields are skipped whole.
   */
  public static PortalInfo fromJson(JsonParser parser, Portal portal) throws Exception
  {
    if (!JsonUtils.isObjectStart(parser))
    {
      return null;
    }

    PortalInfo info = new PortalInfo(portal);

    parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    // Also accepts NaN and Infinity tokens as numbers instead of failing. Both settings stay on
    // the parser afterwards.
    parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldname = parser.getCurrentName();
      parser.nextToken();
      if (fieldname.equals("basemapGalleryGroupQuery"))
      {
        info.basemapGalleryGroupQuery = parser.getText();
      }
      else if (fieldname.equals("homePageFeaturedContent"))
      {
        info.homepageFeaturedContentGroupQuery = parser.getText();
      }
      else if (fieldname.equals("access"))
      {
        info.access = PortalAccess.fromLabel(parser.getText());
      }
      else if (fieldname.equals("defaultBasemap"))
      {
        // The basemap and extent values are handed to their own parsers, which read from the
        // current token.
        info.defaultBaseMap = BaseMap.fromJson(parser);
      }
      else if (fieldname.equals("defaultExtent"))
      {
        info.defaultExtent = GeometryEngine.jsonToGeometry(parser);
      }
      else if (fieldname.equals("description"))
      {
        info.organizationDescription = parser.getText();
      }
      else if (fieldname.equals("featuredGroups"))
      {
        info.featuredGroupsQueries = new ArrayList<String>();
        // Only an array is walked; any other value leaves the list empty.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY)
        {
          while (parser.nextToken() != JsonToken.END_ARRAY)
          {
            // Each element is parsed as a full group object. That call leaves the parser on the
            // element's closing brace, so the next nextToken reaches the following element or
            // END_ARRAY.
            PortalGroup g = PortalGroup.fromJson(parser, portal);

            // builds a query of the form title:"..." AND owner:"..."
            StringBuilder builder = new StringBuilder(32);
            if (g.title != null)
            {
              builder.append("title:\"").append(g.title).append("\"");
            }
            if (g.owner != null)
            {
              // AND joins the two parts only when a title came first. Title Maps with owner admin
              // gives title:"Maps" AND owner:"admin". An owner alone gives owner:"admin". A group
              // with neither gives an empty string, which is still added.
              if (builder.length() > 0)
              {
                builder.append(" AND ");
              }
              builder.append("owner:\"").append(g.owner).append("\"");
            }

            info.featuredGroupsQueries.add(builder.toString());
          }
        }
      }
      else if (fieldname.equals("featuredItemsGroupQuery"))
      {
        info.featuredItemsGroupQuery = parser.getText();
      }
      else if (fieldname.equals("id"))
      {
        info.organizationId = parser.getText();
      }
      else if (fieldname.equals("name"))
      {
        info.organizationName = parser.getText();
      }
      else if (fieldname.equals("portalName"))
      {
        info.portalName = parser.getText();
      }
      else if (fieldname.equals("portalThumbnail"))
      {
        info.portalThumbnailFileName = parser.getText();
      }
      else if (fieldname.equals("showHomePageDescription"))
      {
        info.showHomePageDescription = parser.getBooleanValue();
      }
      else if (fieldname.equals("thumbnail"))
      {
        info.organizationThumbnailFileName = parser.getText();
      }
      else if (fieldname.equals("canSharePublic"))
      {
        info.canSharePublic = parser.getBooleanValue();
      }
      else if (fieldname.equals("portalMode"))
      {
        info.portalMode = PortalMode.fromLabel(parser.getText());
      }
      else
      {
        parser.skipChildren();
      }
    }

    // A missing access field, or one that fromLabel turned into null, becomes PUBLIC, so an info
    // returned here always has an access value.
    if (info.access == null)
    {
      info.access = PortalAccess.PUBLIC;
    }

    return info;
  }

  public Portal getPortal()
  {
    return portal;
  }

  private void setPortal(Portal portal)
  {
    this.portal = portal;
  }

  public byte[] getPortalThumbnail()
  {
    // Null until fetchPortalThumbnail succeeds.
    return portalThumbnail;
  }

  private void setPortalThumbnail(byte[] portalThumbnail)
  {
    this.portalThumbnail = portalThumbnail;
  }

  public byte[] getOrganizationThumbnail()
  {
    // Null until fetchOrganizationThumbnail succeeds.
    return organizationThumbnail;
  }

  private void setOrganizationThumbnail(byte[] organizationThumbnail)
  {
    this.organizationThumbnail = organizationThumbnail;
  }

  public String getBasemapGalleryGroupQuery()
  {
    return basemapGalleryGroupQuery;
  }

  private void setBasemapGalleryGroupQuery(String basemapGalleryGroupQuery)
  {
    this.basemapGalleryGroupQuery = basemapGalleryGroupQuery;
  }

  public String getHomepageFeaturedContentGroupQuery()
  {
    return homepageFeaturedContentGroupQuery;
  }

  private void setHomepageFeaturedContentGroupQuery(String homepageFeaturedContentGroupQuery)
  {
    this.homepageFeaturedContentGroupQuery = homepageFeaturedContentGroupQuery;
  }

  /**
   * Null when the JSON had no defaultBasemap field.
   */
  public BaseMap getDefaultBaseMap()
  {
    return defaultBaseMap;
  }

  private void setDefaultBaseMap(BaseMap defaultBaseMap)
  {
    this.defaultBaseMap = defaultBaseMap;
  }

  public MapGeometry getDefaultExtent()
  {
    return defaultExtent;
  }

  private void setDefaultExtent(MapGeometry defaultExtent)
  {
    this.defaultExtent = defaultExtent;
  }

  public String getOrganizationDescription()
  {
    return organizationDescription;
  }

  private void setOrganizationDescription(String organizationDescription)
  {
    this.organizationDescription = organizationDescription;
  }

  /**
   * Null when the JSON had no featuredGroups field.
   */
  public List<String> getFeaturedGroupsQueries()
  {
    return featuredGroupsQueries;
  }

  private void setFeaturedGroupsQueries(List<String> featuredGroupsQueries)
  {
    this.featuredGroupsQueries = featuredGroupsQueries;
  }

  public String getFeaturedItemsGroupQuery()
  {
    return featuredItemsGroupQuery;
  }

  private void setFeaturedItemsGroupQuery(String featuredItemsGroupQuery)
  {
    this.featuredItemsGroupQuery = featuredItemsGroupQuery;
  }

  public String getOrganizationId()
  {
    return organizationId;
  }

  private void setOrganizationId(String organizationId)
  {
    this.organizationId = organizationId;
  }

  public String getOrganizationName()
  {
    return organizationName;
  }

  private void setOrganizationName(String organizationName)
  {
    this.organizationName = organizationName;
  }

  public String getPortalName()
  {
    return portalName;
  }

  private void setPortalName(String portalName)
  {
    this.portalName = portalName;
  }

  public String getPortalThumbnailFileName()
  {
    return portalThumbnailFileName;
  }

  private void setPortalThumbnailFileName(String portalThumbnailFileName)
  {
    this.portalThumbnailFileName = portalThumbnailFileName;
  }

  public boolean isShowHomePageDescription()
  {
    return showHomePageDescription;
  }

  private void setShowHomePageDescription(boolean showHomePageDescription)
  {
    this.showHomePageDescription = showHomePageDescription;
  }

  public String getOrganizationThumbnailFileName()
  {
    return organizationThumbnailFileName;
  }

  private void setOrganizationThumbnailFileName(String organizationThumbnailFileName)
  {
    this.organizationThumbnailFileName = organizationThumbnailFileName;
  }

  public boolean isCanSharePublic()
  {
    return canSharePublic;
  }

  private void setCanSharePublic(boolean canSharePublic)
  {
    this.canSharePublic = canSharePublic;
  }

  public PortalAccess getAccess()
  {
    return access;
  }

  private void setAccess(PortalAccess access)
  {
    this.access = access;
  }

  public PortalMode getPortalMode()
  {
    return portalMode;
  }

  private void setPortalMode(PortalMode portalMode)
  {
    this.portalMode = portalMode;
  }

  /**
   * Uses the same thirteen fields as equals, so equal infos hash alike. Nulls count as 0 and the
   * boolean as 1231 or 1237.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((access == null) ? 0 : access.hashCode());
    result = prime * result + ((portalMode == null) ? 0 : portalMode.hashCode());
    result = prime * result + ((basemapGalleryGroupQuery == null) ? 0 : basemapGalleryGroupQuery.hashCode());
    result = prime * result + ((homepageFeaturedContentGroupQuery == null) ? 0 : homepageFeaturedContentGroupQuery.hashCode());
    result = prime * result + ((organizationDescription == null) ? 0 : organizationDescription.hashCode());
    result = prime * result + ((featuredGroupsQueries == null) ? 0 : featuredGroupsQueries.hashCode());
    result = prime * result + ((featuredItemsGroupQuery == null) ? 0 : featuredItemsGroupQuery.hashCode());
    result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
    result = prime * result + ((organizationName == null) ? 0 : organizationName.hashCode());
    result = prime * result + ((portalName == null) ? 0 : portalName.hashCode());
    result = prime * result + ((portalThumbnailFileName == null) ? 0 : portalThumbnailFileName.hashCode());
    result = prime * result + (showHomePageDescription ? 1231 : 1237);
    result = prime * result + ((organizationThumbnailFileName != null) ? organizationThumbnailFileName.hashCode() : 0);
    return result;
  }

  /**
   * Compares access, portal mode, the four query strings, the featured group queries, the
   * organization id, name and description, the portal name, the show-description flag and both
   * thumbnail file names. The image bytes, default basemap, default extent, canSharePublic and
   * portal take no part.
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
    if (!(obj instanceof PortalInfo))
    {
      return false;
    }
    PortalInfo other = (PortalInfo) obj;
    // Unlike in PortalGroup, access is compared here with equals, after a null check.
    if (access == null)
    {
      if (other.access != null)
      {
        return false;
      }
    }
    else if (!access.equals(other.access))
    {
      return false;
    }
    if (portalMode == null)
    {
      if (other.portalMode != null)
      {
        return false;
      }
    }
    else if (!portalMode.equals(other.portalMode))
    {
      return false;
    }
    if (basemapGalleryGroupQuery == null)
    {
      if (other.basemapGalleryGroupQuery != null)
      {
        return false;
      }
    }
    else if (!basemapGalleryGroupQuery.equals(other.basemapGalleryGroupQuery))
    {
      return false;
    }
    if (homepageFeaturedContentGroupQuery == null)
    {
      if (other.homepageFeaturedContentGroupQuery != null)
      {
        return false;
      }
    }
    else if (!homepageFeaturedContentGroupQuery.equals(other.homepageFeaturedContentGroupQuery))
    {
      return false;
    }
    if (organizationDescription == null)
    {
      if (other.organizationDescription != null)
      {
        return false;
      }
    }
    else if (!organizationDescription.equals(other.organizationDescription))
    {
      return false;
    }
    if (featuredGroupsQueries == null)
    {
      if (other.featuredGroupsQueries != null)
      {
        return false;
      }
    }
    else if (!featuredGroupsQueries.equals(other.featuredGroupsQueries))
    {
      return false;
    }
    if (featuredItemsGroupQuery == null)
    {
      if (other.featuredItemsGroupQuery != null)
      {
        return false;
      }
    }
    else if (!featuredItemsGroupQuery.equals(other.featuredItemsGroupQuery))
    {
      return false;
    }
    if (organizationId == null)
    {
      if (other.organizationId != null)
      {
        return false;
      }
    }
    else if (!organizationId.equals(other.organizationId))
    {
      return false;
    }
    if (organizationName == null)
    {
      if (other.organizationName != null)
      {
        return false;
      }
    }
    else if (!organizationName.equals(other.organizationName))
    {
      return false;
    }
    if (portalName == null)
    {
      if (other.portalName != null)
      {
        return false;
      }
    }
    else if (!portalName.equals(other.portalName))
    {
      return false;
    }
    if (portalThumbnailFileName == null)
    {
      if (other.portalThumbnailFileName != null)
      {
        return false;
      }
    }
    else if (!portalThumbnailFileName.equals(other.portalThumbnailFileName))
    {
      return false;
    }
    if (showHomePageDescription != other.showHomePageDescription)
    {
      return false;
    }
    if (organizationThumbnailFileName == null)
    {
      if (other.organizationThumbnailFileName != null)
      {
        return false;
      }
    }
    else if (!organizationThumbnailFileName.equals(other.organizationThumbnailFileName))
    {
      return false;
    }
    return true;
  }

  /**
   * Shows the parsed values, with the thumbnail entries giving file names rather than bytes. The
   * portal, canSharePublic and the downloaded images are not printed.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("PortalInfo [");
    builder.append("basemapGalleryGroupQuery=").append(basemapGalleryGroupQuery).append(", ");
    builder.append("access=").append(access).append(", ");
    builder.append("homepageFeaturedContentGroupQuery=").append(homepageFeaturedContentGroupQuery).append(", ");
    builder.append("portalMode=").append(portalMode).append(", ");
    builder.append("defaultBaseMap=").append(defaultBaseMap).append(", ");
    builder.append("defaultExtent=").append(defaultExtent).append(", ");
    builder.append("organizationDescription=").append(organizationDescription).append(", ");
    builder.append("featuredGroups=").append(featuredGroupsQueries).append(", ");
    builder.append("featuredItemsGroupQuery=").append(featuredItemsGroupQuery).append(", ");
    builder.append("organizationId=").append(organizationId).append(", ");
    builder.append("organizationName=").append(organizationName).append(", ");
    builder.append("portalName=").append(portalName).append(", ");
    builder.append("portalThumbnail=").append(portalThumbnailFileName).append(", ");
    builder.append("showHomePageDescription=").append(showHomePageDescription).append(", ");
    builder.append("organizationThumbnail=").append(organizationThumbnailFileName).append(", ");
    builder.append("urlKey=").append("]");
    return builder.toString();
  }
}
