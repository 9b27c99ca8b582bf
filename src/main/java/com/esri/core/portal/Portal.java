package com.esri.core.portal;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.service.portal.FindGroupsTask;
import com.esri.core.internal.service.portal.FindItemsTask;
import com.esri.core.internal.service.portal.PortalInfoTask;
import com.esri.core.internal.service.portal.PortalRequest;
import com.esri.core.internal.service.portal.PortalUserTask;
import com.esri.core.internal.service.portal.PortalVersionTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Represents a portal.
 * 
 */
public class Portal {

  /**
   * The error message used when the portal has not connected successfully.
   */
  static final String notConnectedMessage =
      "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

  String url = null;
  String sharingUrl = null;
  String version = null;
  UserCredentials credentials = null;
  PortalUser user = null;
  PortalInfo portalInfo = null;
  boolean loaded;
  String culture;

  Portal() {
  }

  /**
   * Creates a new instance of a Portal at the specified URL. When the instance
   * is created, the PortalListener is returned to the application.
   * 
   * @param portalUrl
   *          The URL of the portal.
   * @param portalListener
   *          The PortalListener returned when the portal is created.
   */
  public static void newInstance(final String portalUrl,
      final PortalListener<Portal> portalListener) {
    newInstance(portalUrl, null, portalListener);
  }

  /**
   * Creates a new instance of a Portal at the specified URL. When the instance
   * is created, the PortalListener is returned to the application.
   * 
   * @param portalUrl
   *          The URL of the portal.
   * @param credentials
   *          The user credentials for the portal.
   * @param portalListener
   *          The PortalListener returned when the portal is created.
   */
  public static void newInstance(final String portalUrl,
      final UserCredentials credentials,
      final PortalListener<Portal> portalListener) {

    // All loading happens on the shared executor, so this method returns at once and reports only
    // through portalListener. If the executor rejects the task, the listener gets the error.
    try {
      TaskExecutors.executor.submit(new Runnable() {
        @Override
        public final void run() {
          Portal portal = new Portal();
          portal.url = portalUrl;
          // Derived before the null check. A url of P gives P/sharing/rest, which setCredentials
          // and every request build on.
          portal.sharingUrl = portal.url + "/sharing/rest";
          portal.credentials = credentials;
          // This runs on the executor thread, so the error goes to the listener, not to the
          // caller of newInstance.
          if (portal.url == null) {
            portalListener.onError(new RuntimeException(
                "The Portal URL parameter cannot be null."));
            return;
          }

          // Get culture
          Locale loc = Locale.getDefault();
          // Builds language-country. For example, en and US give en-US, an empty country gives en,
          // an empty language with US gives US, and both empty give null.
          if (loc != null) {
            String culture = loc.getLanguage();
            String region = loc.getCountry();

            if (culture == null || "".equals(culture)) {
              culture = null;
            }

            if (region == null || "".equals(region)) {
              region = culture;
            } else {
              if (culture != null && !("".equals(culture))) {
                region = culture + "-" + region;
              }
            }

            portal.culture = region;
          }

          // Any Throwable, an interruption included, goes to onError.
          try {
            try {
              boolean loaded = false;

              // Without credentials, assume anonymous user (and load only
              // the portalInfo)
              if (credentials == null || credentials.getUserName() == null) {
                loaded = portal.loadPortalInfo();
              }

              // else load portalInfo and the user info
              else {
                // Must come after sharingUrl is set, since a missing token service URL is derived
                // from it.
                portal.setCredentials(credentials);
                if (portal.credentials != null
                    && portal.credentials.getUserName() != null) {
                  // Load user information
                  PortalRequest context = new PortalRequest(portal);
                  StringBuilder queryURL = new StringBuilder();
                  queryURL.append(portal.sharingUrl).append("/community/users/")
                      .append(portal.credentials.getUserName());
                  PortalUserTask desUser = new PortalUserTask(
                      context, queryURL.toString(), portal.credentials);
                  portal.user = desUser.execute();

                  if (portal.user != null) {
                    loaded = true;
                  }
                }

                // Load portal info
                loaded = loaded && portal.loadPortalInfo();
              }

              portal.loaded = loaded;

              // Load portal version
              portal.loadVersion();

              // Called whether or not loading succeeded, so the listener must check isLoaded.
              portalListener.onCallback(portal);
            } catch (ExecutionException e) {
              portalListener.onError(e);
            }
          } catch (InterruptedIOException intIO) {
            portalListener.onError(intIO);
          } catch (InterruptedException inte) {
            portalListener.onError(inte);
          } catch (Throwable e) {
            portalListener.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      portalListener.onError(e);
    }
  }

  /**
   * Same user request as in newInstance. Returns false without a user name or when the task
   * returns null.
   */
  final boolean loadUser() throws Exception {
    boolean loaded = false;
    if (credentials != null && credentials.getUserName() != null) {
      PortalRequest context = new PortalRequest(this);
      StringBuilder queryURL = new StringBuilder();
      queryURL.append(sharingUrl).append("/community/users/")
          .append(credentials.getUserName());
      PortalUserTask desUser = new PortalUserTask(
          context, queryURL.toString(), credentials);
      user = desUser.execute();

      if (user != null) {
        loaded = true;
      }
    }
    return loaded;
  }

  /**
   * Requests sharingUrl/portals/self and returns true only when the task returns portal info.
   */
  final boolean loadPortalInfo() throws Exception {
    PortalRequest context = new PortalRequest(this);
    StringBuilder queryURL = new StringBuilder();
    queryURL.append(sharingUrl).append("/portals/self");
    PortalInfoTask des = new PortalInfoTask(
        context, queryURL.toString(), credentials);
    portalInfo = des.execute();

    if (portalInfo != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns null on any failure; otherwise the caller owns the response stream.
   */
  public InputStream fetchTxtFileContents() {
    InputStream istream = null;

    try {
      HttpGet httpget = new HttpGet(url + "/arcgismobile.txt");
      HttpClient client = new DefaultHttpClient();
      istream = client.execute(httpget).getEntity().getContent();
    } catch (Exception ex) {
      // Ignore
    }
    return istream;
  }

  /**
   * The version request goes to sharingUrl itself. version keeps its old value when the task
   * returns null.
   */
  final void loadVersion() throws Exception {
    // Get Portal version information
    PortalRequest context = new PortalRequest(this);
    StringBuilder sb = new StringBuilder();
    sb.append(sharingUrl);
    PortalVersionTask desVersion = new PortalVersionTask(
        context, sharingUrl, credentials);
    Map<String, String> versionInfo = desVersion.execute();

    if (versionInfo != null) {
      version = versionInfo.get("version");
    }
  }

  /**
   * Finds items in a portal that match the search criteria.
   * 
   * @param queryParams
   *          The query parameters.
   * @param portalListener
   *          The listener for the result.
   */
  public void findItems(PortalQueryParams queryParams,
      final PortalListener<PortalQueryResultSet<PortalItem>> portalListener) {
    // Before a successful load, the error is reported on the calling thread and no request is
    // made.
    if (loaded == false) {
      portalListener.onError(new PortalException(notConnectedMessage));
    } else {
      PortalRequest context = new PortalRequest(this);
      context.setQueryParams(queryParams);
      StringBuilder queryURL = new StringBuilder();

      queryURL.append(sharingUrl).append("/search");
      FindItemsTask tasker = new FindItemsTask(
          context, queryURL.toString(), credentials,
          new TaskListener() {

            @Override
            public final void onCompletion(short operationStatusCode,
                Object result) {
              @SuppressWarnings("unchecked")
              PortalQueryResultSet<PortalItem> queryResult = (PortalQueryResultSet<PortalItem>) result;
              onQueryResult(operationStatusCode, queryResult);
            }

            @Override
            public final void onError(Throwable throwable) {
              portalListener.onError(throwable);
            }

            private void onQueryResult(short operationStatusCode,
                PortalQueryResultSet<PortalItem> queryResult) {
              // Only status code 1 reaches onCallback; other codes produce no callback at all.
              if (operationStatusCode == 1) {
                portalListener.onCallback(queryResult);
              }
            }
          });
      try {
        // A rejected submission is reported to the listener.
        TaskExecutors.executor.submit(tasker);
      } catch (RejectedExecutionException e) {
        portalListener.onError(e);
      }
    }
  }

  /**
   * Finds groups in a portal that match the search criteria.
   * 
   * @param queryParams
   *          The query parameters.
   * @param portalListener
   *          The listener for the result.
   */
  public void findGroups(PortalQueryParams queryParams,
      final PortalListener<PortalQueryResultSet<PortalGroup>> portalListener) {
    // Same as findItems: the error is reported on the calling thread before a successful load.
    if (loaded == false) {
      portalListener.onError(new PortalException(notConnectedMessage));
    } else {
      PortalRequest context = new PortalRequest(this);
      context.setQueryParams(queryParams);
      StringBuilder queryURL = new StringBuilder();

      queryURL.append(sharingUrl).append("/community/groups");
      FindGroupsTask tasker = new FindGroupsTask(
          context, queryURL.toString(), credentials,
          new TaskListener() {

            @Override
            public final void onCompletion(short operationStatusCode,
                Object result) {
              @SuppressWarnings("unchecked")
              PortalQueryResultSet<PortalGroup> queryResult = (PortalQueryResultSet<PortalGroup>) result;

              onQueryResult(operationStatusCode, queryResult);
            }

            @Override
            public final void onError(Throwable throwable) {
              portalListener.onError(throwable);
            }

            private void onQueryResult(short operationStatusCode,
                PortalQueryResultSet<PortalGroup> queryResult) {
              // Only status code 1 is forwarded, as in findItems.
              if (operationStatusCode == 1) {
                portalListener.onCallback(queryResult);
              }
            }
          });
      try {
        TaskExecutors.executor.submit(tasker);
      } catch (RejectedExecutionException e) {
        portalListener.onError(e);
      }
    }
  }

  /**
   * Gets the loaded state of the portal.
   * 
   * @return True if the portal is loaded; False if otherwise.
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Gets the URL of the portal.
   * 
   * @return The portal URL.
   */
  public String getUrl() {
    return url;
  }

  private void setUrl(String url) {
    this.url = url;
  }

  /**
   * Gets sharing URL of the portal. The sharing URL is used to access the
   * portal sharing REST API.
   * 
   * @return The sharing URL.
   */
  public String getSharingUrl() {
    return sharingUrl;
  }

  private void setSharingUrl(String sharingUrl) {
    this.sharingUrl = sharingUrl;
  }

  /**
   * Gets the portal's version.
   * 
   * @return The portal's version.
   */
  public String getVersion() {
    return version;
  }

  private void setVersion(String version) {
    this.version = version;
  }

  /**
   * Gets the user credentials used to connect to the portal.
   * 
   * @return The user credentials.
   */
  public UserCredentials getCredentials() {
    return credentials;
  }

  /**
   * Changes the passed credentials object in place and needs sharingUrl to be set.
   */
  final void setCredentials(UserCredentials credentials) {
    if (credentials == null) {
      this.credentials = null;
    } else {
      if (credentials.getTokenServiceUrl() == null) {
        String tokenServiceUrl = sharingUrl.replace("http://", "https://")
            + "/generateToken";
        credentials.setTokenServiceUrl(tokenServiceUrl);
      }
      this.credentials = credentials;
    }
  }

  /**
   * Gets the portal user information.
   * 
   * @return The portal user information.
   */
  public PortalUser getUser() {
    return user;
  }

  private void setUser(PortalUser user) {
    this.user = user;
  }

  /**
   * Gets information about the portal.
   * 
   * @return The portal information.
   */
  public PortalInfo getPortalInfo() {
    return portalInfo;
  }

  private void setPortalInfo(PortalInfo portalInfo) {
    this.portalInfo = portalInfo;
  }

  /**
   * Gets the portal's locale used for the culture information.
   * 
   * @return The locale as <language>-<country> (e.g., en-US for US English)
   */
  public String getCulture() {
    return culture;
  }

  /**
   * Sets the portal's locale used for specifying the culture.
   * 
   * @param culture
   *          The locale as <language>-<country> (e.g., en-US for US English)
   */
  public void setCulture(String culture) {
    this.culture = culture;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals. Credentials, user, loaded and culture are left out of
    // both.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((portalInfo == null) ? 0 : portalInfo.hashCode());
    result = prime * result
        + ((sharingUrl == null) ? 0 : sharingUrl.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result
        + ((version == null) ? 0 : version.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Portal))
      return false;
    Portal other = (Portal) obj;
    if (portalInfo == null) {
      if (other.portalInfo != null)
        return false;
    } else if (!portalInfo.equals(other.portalInfo))
      return false;
    if (sharingUrl == null) {
      if (other.sharingUrl != null)
        return false;
    } else if (!sharingUrl.equals(other.sharingUrl))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (version == null) {
      if (other.version != null)
        return false;
    } else if (!version.equals(other.version))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Credentials and user are left out of the text.
    return "Portal [url=" + url + ", sharingUrl=" + sharingUrl
        + ", version=" + version + ", portalInfo=" + portalInfo
        + ", portalLoaded=" + loaded + ", culture=" + culture + "]";
  }
}
