/*
 * Exercises Portal, PortalItem, PortalUser, PortalGroup and PortalFolder against the portal that
 * StubServer serves on a local URL. Every call is asynchronous: a test passes an Answer as the
 * listener, then blocks on it until the callback or error arrives. connect() signs in or stays
 * anonymous, and all() follows a query page by page. The server is started once for the class, and
 * the Robolectric clock is reset before each test.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalQueryParams.PortalQuerySortOrder;
import android.os.SystemClock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StubServer;

/** The portal classes against the stub server's portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	/**
	 * All requests, token generation included, go under this base.
	 */
	static final String URL = StubServer.URL + "/portal";

	@BeforeClass
	public static void server() throws Exception {
		// Started once, so every test talks to the same server.
		StubServer.start();
	}

	/** The default query asks for items uploaded until now: the clock is set to the real time. */
	@Before
	public void clock() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	/** A listener whose answer the test waits for. */
	static final class Answer<T> implements PortalListener<T> {
		/**
		 * Opened by whichever callback comes first. A later callback can still change a field, but
		 * it cannot count the latch below zero.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written on the callback thread. countDown() before await() returns makes the write
		 * visible to the test thread.
		 */
		T result;
		Throwable error;

		@Override
		public void onCallback(T r) {
			result = r;
			done.countDown();
		}

		@Override
		public void onError(Throwable t) {
			error = t;
			done.countDown();
		}

		Answer<T> await() throws InterruptedException {
			// Fails after 20 seconds with no answer, so a lost callback does not hang the run.
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return this;
		}

		/**
		 * Used for calls expected to succeed: an error answer becomes a test failure carrying the
		 * cause.
		 */
		T get() throws InterruptedException {
			await();
			if (error != null)
				throw new AssertionError(error);
			return result;
		}
	}

	/**
	 * A null user connects with no credentials. Otherwise tokens are requested from generateToken
	 * under the portal URL.
	 */
	static Portal connect(String user, String password) throws Exception {
		UserCredentials credentials = null;
		if (user != null) {
			credentials = new UserCredentials();
			credentials.setUserAccount(user, password);
			credentials.setTokenServiceUrl(URL + "/sharing/rest/generateToken");
		}
		Answer<Portal> a = new Answer<Portal>();
		// Returns at once; the portal arrives through the listener.
		Portal.newInstance(URL, credentials, a);
		return a.get();
	}

	static Portal connect(String user) throws Exception {
		// The password used is the user name with ".pass" appended.
		return connect(user, user + ".pass");
	}

	/**
	 * Runs a query to its end. Each page must hold no more results than the limit of the
	 * parameters that asked for it. Every result's item or group id goes into ids in page order.
	 * The page's next parameters drive the following request until there are none. The groups flag
	 * picks findGroups over findItems.
	 */
	static <T> List<T> all(Portal portal, PortalQueryParams params, boolean groups, List<String> ids) throws Exception {
		List<T> found = new ArrayList<T>();
		while (params != null) {
			Answer<PortalQueryResultSet<T>> a = new Answer<PortalQueryResultSet<T>>();
			if (groups)
				portal.findGroups(params, (PortalListener) a);
			else
				portal.findItems(params, (PortalListener) a);
			PortalQueryResultSet<T> page = a.get();
			assertTrue(page.getResults().size() <= params.getLimit());
			for (T t : page.getResults())
				ids.add(t instanceof PortalItem ? ((PortalItem) t).getItemId() : ((PortalGroup) t).getGroupId());
			found.addAll(page.getResults());
			// A null here ends the loop after the last page.
			params = page.getNextQueryParams();
		}
		return found;
	}

	@Test
	public void connectsAndReadsThePortalInfo() throws Exception {
		Portal anonymous = connect(null);
		assertTrue(anonymous.isLoaded());
		assertEquals("1.6", anonymous.getVersion());
		// An anonymous portal has no user.
		assertNull(anonymous.getUser());
		PortalInfo info = anonymous.getPortalInfo();
		assertEquals("Stub Portal", info.getPortalName());
		assertEquals("Rail Operations", info.getOrganizationName());
		assertEquals(PortalAccess.PUBLIC, info.getAccess());
		assertEquals(PortalMode.MULTI_TENANT, info.getPortalMode());
		assertEquals(Arrays.asList("title:\"Rail Operators\" AND owner:\"jdoe\"",
				"title:\"Stations Public\" AND owner:\"asmith\""), info.getFeaturedGroupsQueries());
		// The default extent is wrapped with its reference; its Envelope's xmax is read exactly.
		assertEquals(-7455066, ((Envelope) info.getDefaultExtent().getGeometry()).getXMax(), 0);
		assertEquals("org.png", info.getOrganizationThumbnailFileName());

		// Signing in loads the user's profile and group list within the same connect.
		PortalUser jdoe = connect("jdoe").getUser();
		assertEquals("Jane Doe", jdoe.getFullName());
		assertEquals("jdoe@example.com", jdoe.getEmail());
		assertEquals(2, jdoe.getGroups().size());
		assertEquals("Timetable Team", jdoe.getGroups().get(1).getTitle());

		Answer<Portal> wrong = new Answer<Portal>();
		UserCredentials c = new UserCredentials();
		c.setUserAccount("jdoe", "guess");
		c.setTokenServiceUrl(URL + "/sharing/rest/generateToken");
		Portal.newInstance(URL, c, wrong);
		// await() is used in place of get(), which would throw on the error being checked for.
		assertTrue(wrong.await().error != null);
	}

	@Test
	public void findsItemsAndGroupsPageByPage() throws Exception {
		Portal anonymous = connect(null);
		List<String> ids = new ArrayList<String>();
		// Sorted by title, the ids must follow one order across all pages, so each page continues
		// where the previous one stopped.
		PortalQueryParams byTitle = new PortalQueryParams(null, 2).setSortField("title");
		List<PortalItem> items = all(anonymous, byTitle, false, ids);
		// the default query leaves out code attachments
		assertEquals(Arrays.asList("brokenmap", "railmap", "vrapp", "routesample", "routes", "stations1", "timetablemap",
				"trains1"), ids);
		// The fifth id, routes, is a FeatureService.
		assertEquals(PortalItemType.FeatureService, items.get(4).getType());

		Portal jdoe = connect("jdoe");
		ids.clear();
		// A type-only query as the signed-in user finds timetable, which the anonymous listing
		// lacked.
		all(jdoe, new PortalQueryParams().setQuery(PortalItemType.MapService, null, null), false, ids);
		assertEquals(Arrays.asList("stations1", "timetable"), ids);
		ids.clear();
		// Only the items shared with group g3 come back.
		all(anonymous, new PortalQueryParams().setQueryForItemsInGroup("g3"), false, ids);
		assertEquals(Arrays.asList("stations1", "routes"), ids);

		ids.clear();
		// Groups of one owner, sorted by title in descending order. g2 comes first and is private.
		PortalQueryParams groups = new PortalQueryParams().setQueryForGroups("asmith", null).setSortField("title")
				.setSortOrder(PortalQuerySortOrder.DESCENDING);
		List<PortalGroup> found = all(jdoe, groups, true, ids);
		assertEquals(Arrays.asList("g2", "g3"), ids);
		assertEquals(PortalAccess.PRIVATE, found.get(0).getAccess());
	}

	@Test
	public void fetchesAnItemWithItsDataCommentsAndRelatedItems() throws Exception {
		Portal portal = connect(null);
		Answer<PortalItem> a = new Answer<PortalItem>();
		PortalItem.fetchItem(portal, "stations1", a);
		PortalItem stations = a.get();
		assertEquals("Stations", stations.getTitle());
		assertEquals(PortalItemType.MapService, stations.getType());
		// The extent, reference, credits and float rating are all read from the item JSON.
		assertEquals(-124.4, stations.getExtent().getXMin(), 1e-9);
		assertEquals(42.0, stations.getExtent().getYMax(), 1e-9);
		assertEquals(102100, stations.getSpatialReference().getID());
		assertEquals("Rail Operations", stations.getCredits());
		assertEquals(4.5f, stations.getAvgRating(), 0);

		a = new Answer<PortalItem>();
		PortalItem.fetchItem(portal, "vrapp", a);
		PortalItem app = a.get();
		assertEquals(2, app.getNumComments());
		Answer<JsonParser> data = new Answer<JsonParser>();
		// fetchData hands back a parser already on the data's START_OBJECT, ready for
		// readValueAsTree.
		app.fetchData(data);
		JsonParser parser = data.get();
		assertEquals(JsonToken.START_OBJECT, parser.getCurrentToken());
		assertEquals("Rail Mobile", parser.readValueAsTree().get("appName").getTextValue());

		Answer<List<PortalItemComment>> comments = new Answer<List<PortalItemComment>>();
		app.fetchComments(comments);
		// Calling get() again returns the stored list without waiting, since the latch is already
		// open.
		assertEquals("asmith", comments.get().get(0).getOwner());
		assertEquals("Please add timetables.", comments.get().get(1).getComment());

		Answer<List<PortalItem>> related = new Answer<List<PortalItem>>();
		// The forward relation leads from the app to its code item.
		app.fetchRelatedItems(PortalRelationshipType.MobileApp2Code, related);
		assertEquals("vrcode", related.get().get(0).getItemId());
		PortalItem code = related.get().get(0);
		related = new Answer<List<PortalItem>>();
		// REVERSE walks the same relationship back from the code item, finding one item, the app.
		code.fetchRelatedItems(PortalRelationshipType.MobileApp2Code, PortalRelationshipDirection.REVERSE, related);
		assertEquals(1, related.get().size());
		assertEquals("Rail Mobile", related.get().get(0).getTitle());
	}

	@Test
	public void fetchesAUserWithFoldersAndContent() throws Exception {
		Portal portal = connect("jdoe");
		Answer<PortalUser> a = new Answer<PortalUser>();
		// Fetches another user's profile through a signed-in portal.
		PortalUser.newInstance(portal, "asmith", a);
		assertEquals("Alan Smith", a.get().getFullName());

		Answer<PortalUserContent> content = new Answer<PortalUserContent>();
		// Lists the signed-in user's root content; the folder's item is fetched separately below.
		portal.getUser().fetchContent(content);
		List<String> ids = new ArrayList<String>();
		for (PortalItem item : content.get().getItems())
			ids.add(item.getItemId());
		assertEquals(Arrays.asList("stations1", "trains1", "vrapp", "vrcode"), ids);
		PortalFolder depots = content.get().getFolders().get(0);
		assertEquals("Depots", depots.getTitle());
		content = new Answer<PortalUserContent>();
		// Lists a folder's content by its id. This folder holds one layer package and no
		// subfolders.
		portal.getUser().fetchContentInFolder(depots.getFolderId(), content);
		assertEquals(1, content.get().getItems().size());
		assertEquals(PortalItemType.LayerPackage, content.get().getItems().get(0).getType());
		assertTrue(content.get().getFolders().isEmpty());
		// a field with a nested value is skipped whole
		PortalFolder folder = PortalFolder.fromJson(JsonUtils.parserFromString(
				"{\"id\":\"f1\",\"extra\":{\"a\":[1]},\"title\":\"Depots\",\"created\":5}"));
		assertEquals("Depots", folder.getTitle());
		assertEquals(5, folder.getCreated());

		// without credentials there is no content of one's own
		a = new Answer<PortalUser>();
		// The same user reached anonymously: fetchContent answers null through onCallback, not an
		// error, since get() does not throw.
		PortalUser.newInstance(connect(null), "jdoe", a);
		content = new Answer<PortalUserContent>();
		a.get().fetchContent(content);
		assertNull(content.get());
	}

	@Test
	public void fetchesAGroupsMembers() throws Exception {
		Portal portal = connect(null);
		Answer<PortalQueryResultSet<PortalGroup>> a = new Answer<PortalQueryResultSet<PortalGroup>>();
		// Finds a group by owner and title and takes the first result.
		portal.findGroups(new PortalQueryParams().setQueryForGroups("jdoe", "Rail Operators"), a);
		PortalGroup group = a.get().getResults().get(0);
		Answer<Void> members = new Answer<Void>();
		// fetchUsers answers with nothing; the admins and users are stored on the group object and
		// read after the answer.
		group.fetchUsers(members);
		members.get();
		assertEquals(Arrays.asList("jdoe"), group.getAdmins());
		assertEquals(Arrays.asList("asmith", "pkent"), group.getUsers());
	}

	@Test
	public void fetchesThumbnails() throws Exception {
		Portal portal = connect("jdoe");
		// The opening bytes every thumbnail is expected to start with.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		List<Answer<byte[]>> answers = new ArrayList<Answer<byte[]>>();
		for (int i = 0; i < 5; i++)
			answers.add(new Answer<byte[]>());
		Answer<PortalItem> item = new Answer<PortalItem>();
		PortalItem.fetchItem(portal, "stations1", item);
		// Five thumbnail sources are requested at once: the item, the user's first group, the
		// user, the portal and the organization. All are awaited in the loop below.
		item.get().fetchThumbnail(answers.get(0));
		portal.getUser().getGroups().get(0).fetchThumbnail(answers.get(1));
		portal.getUser().fetchThumbnail(answers.get(2));
		portal.getPortalInfo().fetchPortalThumbnail(answers.get(3));
		portal.getPortalInfo().fetchOrganizationThumbnail(answers.get(4));
		for (Answer<byte[]> a : answers)
			assertArrayEquals(png, Arrays.copyOf(a.get(), 4));
		// The item and the user keep the very array they passed to the listener.
		assertTrue(item.get().getThumbnail() == answers.get(0).get());
		assertTrue(portal.getUser().getThumbnail() == answers.get(2).get());
		// the answers differ as the file names do
		assertFalse(Arrays.equals(answers.get(3).get(), answers.get(4).get()));
	}

	@Test
	public void reportsAMissingItemThroughTheListener() throws Exception {
		Answer<PortalItem> a = new Answer<PortalItem>();
		// The missing id reaches the listener as an EsriServiceException carrying the server's
		// code and message.
		PortalItem.fetchItem(connect(null), "nope", a);
		EsriServiceException e = (EsriServiceException) a.await().error;
		assertEquals(400, e.getCode());
		assertEquals("Item does not exist or is inaccessible.", e.getMessage());
	}

	@Test
	public void answersTheRelatedItemsOfAMissingItemOnceWithAnError() throws Exception {
		Answer<PortalItem> a = new Answer<PortalItem>();
		PortalItem.fetchItem(connect(null), "vrapp", a);
		PortalItem missing = a.get();
		// Setting itemId directly, possible from the same package, makes the related-items request
		// name an id the server lacks.
		missing.itemId = "nope";
		Answer<List<PortalItem>> related = new Answer<List<PortalItem>>();
		List<PortalItem> unanswered = new ArrayList<PortalItem>();
		// Seeds result with a marker list, which any later onCallback would replace.
		related.result = unanswered;
		missing.fetchRelatedItems(PortalRelationshipType.MobileApp2Code, related);
		assertTrue(related.await().error instanceof EsriServiceException);
		// no completion follows the error
		Thread.sleep(500);
		assertTrue(related.result == unanswered);
	}
}
