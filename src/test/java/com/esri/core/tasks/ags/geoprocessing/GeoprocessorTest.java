/*
 * Runs Geoprocessor calls over HTTP against StubServer, which is started once for the class and
 * whose TravelTime and StationAreas tasks compute their outputs from the inputs sent. One test
 * runs a synchronous execute. Another submits an asynchronous job, polls it through checkJobStatus
 * until it ends, then fetches each result and the map image. Further tests cover failures,
 * reported either as job messages or thrown as EsriServiceException, and the reading of task and
 * service descriptions. One test builds its own HttpServer that answers only submitJob, to show
 * that a SubmitJobTask whose status reads fail ends with the HTTP error instead of polling on.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GeoprocessingHandler;
import standin.StubServer;

/** Geoprocessing against the stub's TravelTime task. */
@RunWith(RobolectricTestRunner.class)
public class GeoprocessorTest {
	private static final String SERVICE = StubServer.URL + "/gp/Travel/GPServer";
	private static final String TASK = SERVICE + "/TravelTime";
	/**
	 * A fixed departure makes the expected arrival the same on every run; the arrival is checked
	 * as an offset from it.
	 */
	private static final Date DEPARTURE = new Date(1700000000000L);

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** 45 km at 90 km/h with 2 stops of a long-distance train (3 min each). */
	private static List<GPParameter> inputs(double speed) {
		// Returns a new mutable list on each call because tests append an Express flag or remove
		// the Train entry.
		return new ArrayList<GPParameter>(Arrays.asList(new GPString("Train", "IC 123"),
				new GPLinearUnit("Distance", 45000, "esriMeters"), new GPDouble("Speed", speed),
				new GPLong("Stops", 2), new GPDate("Departure", DEPARTURE)));
	}

	@Test
	public void executeReturnsOutputsComputedFromInputs() throws Exception {
		List<GPParameter> in = inputs(90);
		in.add(new GPBoolean("Express", false));
		GPResultResource result = new Geoprocessor(TASK).execute(in);
		GPParameter[] out = result.getOutputParameters();
		assertEquals("Minutes", out[0].getParamName());
		// 45 km at 90 km/h is 30 minutes of running, plus 2 stops of 3 minutes each, giving 36.
		assertEquals(36, ((GPLong) out[0]).getValue());
		// The arrival is the departure plus 36 × 60000 ms.
		assertEquals(DEPARTURE.getTime() + 36 * 60000, ((GPDate) out[1]).getValue().getTime());
		// Average speed over the whole trip: 45 km in 36 minutes, which is 45 / 0.6 h = 75 km/h.
		assertEquals(75.0, ((GPDouble) out[2]).getValue(), 1e-9);
		assertEquals("IC 123: 45.0 km, 2 stops, 36 min", ((GPString) out[3]).getValue());
		assertEquals("Succeeded.", result.getMessages()[result.getMessages().length - 1].getDescription());

		// A second Express entry is appended after the false one. The 30 minutes equal the running
		// time alone, so the stops are dropped and the true value is the one used.
		in.add(new GPBoolean("Express", true));
		assertEquals(30, ((GPLong) new Geoprocessor(TASK).execute(in).getOutputParameters()[0]).getValue());
	}

	/** Two stations 600 m apart, each with the area within 500 m of it, asked for in lon/lat. */
	@Test
	public void submittedJobRunsThroughItsStatesAndEachResultIsFetched() throws Exception {
		FeatureSet stations = new FeatureSet();
		// 102100 is web mercator, so the station x values of 0 and 600 are metres.
		stations.setSpatialReference(SpatialReference.create(102100));
		stations.setGraphics(new Graphic[] { station(0, "Amstel"), station(600, "Muiderpoort") });
		Geoprocessor gp = new Geoprocessor(SERVICE + "/StationAreas");
		// Results are asked for in lon/lat, so the buffers must be projected before they are
		// returned.
		gp.setOutSR(SpatialReference.create(4326));
		GPJobResource job = gp.submitJob(Arrays.<GPParameter> asList(new GPFeatureRecordSetLayer("Stations", stations),
				new GPLinearUnit("Distance", 0.5, "esriKilometers")));
		assertEquals(JobStatus.submitted, job.getJobStatus());
		List<JobStatus> seen = new ArrayList<JobStatus>();
		// Polling stops at success or after ten status reads, so a job that never finishes fails
		// the assertion instead of hanging the test.
		do {
			job = gp.checkJobStatus(job.getJobID());
			seen.add(job.getJobStatus());
		} while (seen.size() < 10 && job.getJobStatus() != JobStatus.succeeded);
		// The first status read gives executing and the second gives succeeded, so the job passes
		// through exactly one intermediate state.
		assertEquals(Arrays.asList(JobStatus.executing, JobStatus.succeeded), seen);

		FeatureSet areas = ((GPFeatureRecordSetLayer) gp.getResultData(job.getJobID(), "Areas")).getFeatureSet();
		assertEquals(4326, areas.getSpatialReference().getID());
		Graphic second = areas.getGraphics()[1];
		assertEquals("Muiderpoort", second.getAttributeValue("NAME"));
		Envelope extent = new Envelope();
		second.getGeometry().queryEnvelope(extent);
		// The second buffer spans x = 600 − 500 = 100 m to 600 + 500 = 1100 m. On the web mercator
		// sphere of radius 6378137 m, x metres is x / 6378137 radians of longitude.
		assertEquals(Math.toDegrees(100 / 6378137.0), extent.getXMin(), 1e-9);
		assertEquals(Math.toDegrees(1100 / 6378137.0), extent.getXMax(), 1e-9);
		double area = ((Number) second.getAttributeValue("AREA")).doubleValue();
		// A 500 m circle covers π·500² ≈ 785398 m²; the 1000 m² tolerance leaves room for the
		// buffer being a polygon.
		assertEquals(Math.PI * 500 * 500, area, 1000);
		// the two areas overlap, so together they cover less than twice one of them
		double total = ((GPDouble) gp.getResultData(job.getJobID(), "TotalArea")).getValue();
		// The centres are 600 m apart with radius 500 m, so the overlap lens is about 223600 m².
		// That leaves a union of about 1.72 times one circle, inside the bounds.
		assertTrue(total > 1.5 * area && total < 1.9 * area);

		// The image result is fetched separately from the data result of the same name. Its URL is
		// opened directly and the PNG decoded to check the 400-pixel size.
		GPMapImage image = (GPMapImage) gp.getResultImage(job.getJobID(), "Areas");
		assertEquals(400, image.getWidth());
		Bitmap png = BitmapFactory.decodeStream(new URL(image.getUrl()).openStream());
		assertEquals(400, png.getHeight());
	}

	private static Graphic station(double x, String name) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", name);
		// No symbol or info template is set; only the point and NAME matter to the task.
		return new Graphic(new Point(x, 0), null, attributes, null);
	}

	@Test
	public void failingTaskReportsItsMessages() throws Exception {
		Geoprocessor gp = new Geoprocessor(TASK);
		// Speed 0 makes the job fail. The loop polls until the job leaves the submitted and
		// executing states, with no cap on the number of reads.
		GPJobResource job = gp.submitJob(inputs(0));
		while (job.getJobStatus() == JobStatus.submitted || job.getJobStatus() == JobStatus.executing)
			job = gp.checkJobStatus(job.getJobID());
		assertEquals(JobStatus.failed, job.getJobStatus());
		GPMessage[] messages = job.getMessages();
		// The error is checked at the second-to-last position, with one more message after it.
		assertEquals("esriJobMessageTypeError", messages[messages.length - 2].getType());
		assertEquals("Speed must be greater than 0 km/h.", messages[messages.length - 2].getDescription());
		try {
			gp.getResultData(job.getJobID(), "Minutes");
			fail();
		} catch (EsriServiceException e) {
			// A failed job has no results, so getResultData throws. The message is passed to
			// assertTrue so that a mismatch shows it.
			assertTrue(e.getMessage(), e.getMessage().contains("has no results"));
		}
		// run at once, the failure is thrown
		List<GPParameter> in = inputs(90);
		// Removing index 0 drops the Train parameter, and the synchronous execute throws with the
		// server's message.
		in.remove(0);
		try {
			gp.execute(in);
			fail();
		} catch (EsriServiceException e) {
			assertEquals("Train is required.", e.getMessage());
		}
	}

	/** A job polled to its end on a server that answers its submit but then no status request. */
	@Test
	public void jobWhoseStatusCannotBeReadFailsItsSubmit() throws Exception {
		// This handler on its own server answers submitJob normally. Every other path under /gp/,
		// the job status URL included, gets a 503 with an empty body.
		GeoprocessingHandler gp = new GeoprocessingHandler();
		// Port 0 picks a free port, which is read back below to build the task URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gp/", ex -> {
			if (ex.getRequestURI().getPath().endsWith("/submitJob"))
				gp.handle(ex);
			else
				StubServer.send(ex, 503, "text/plain", new byte[0]);
		});
		server.start();
		// SubmitJobTask.execute submits the job and then polls it itself. Running it in a
		// FutureTask on a daemon thread bounds the wait to 10 seconds and keeps a stuck poll from
		// blocking JVM exit.
		FutureTask<GPJobResource> submit = new FutureTask<GPJobResource>(new SubmitJobTask(new GPTaskParams(inputs(90)),
				"http://127.0.0.1:" + server.getAddress().getPort() + "/gp/Travel/GPServer/TravelTime", null)::execute);
		Thread polling = new Thread(submit);
		polling.setDaemon(true);
		polling.start();
		try {
			submit.get(10, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			// The 503 from a status read surfaces as the cause, an EsriServiceException carrying
			// that code.
			assertEquals(503, ((EsriServiceException) e.getCause()).getCode());
		} finally {
			// Stopped in finally so that the port is freed whether or not the assertions hold.
			server.stop(0);
		}
	}

	@Test
	public void taskAndServiceInfoAreRead() throws Exception {
		GPTaskInfo task = GPTaskInfo.fetch(TASK, null);
		assertEquals("Travel Time", get(task, "getDisplayName"));
		assertEquals(GPTaskInfo.ExecutionType.esriExecutionTypeAsynchronous, get(task, "getExecutionType"));
		GPTaskInfo.GPParameterInfo[] params = (GPTaskInfo.GPParameterInfo[]) get(task, "getParameters");
		// Inputs and outputs are counted together, and the indexes below follow their order in the
		// task description.
		assertEquals(11, params.length);
		assertArrayEquals(new String[] { "commuter", "long-distance" }, params[1].getChoiceList());
		assertEquals(GPLinearUnit.class, params[2].getDataType());
		GPLinearUnit distance = (GPLinearUnit) params[2].getDefaultValue();
		assertEquals(10, distance.getDistance(), 0);
		assertEquals("esriKilometers", distance.getUnits());
		assertEquals(GPTaskInfo.ParamType.esriGPParameterTypeRequired, params[3].getParameterType());
		assertEquals(GPDate.class, params[6].getDataType());
		assertEquals(GPTaskInfo.ParamDirection.esriGPParameterDirectionOutput, params[7].getDirection());
		assertEquals("Summary", params[10].getName());
		// A data type read from a bare JSON object is also mapped to its GP class.
		assertEquals(GPRasterDataLayer.class, GPTaskInfo.GPParameterInfo
				.fromJson(JsonUtils.parserFromString("{\"dataType\":\"GPRasterDataLayer\"}")).getDataType());

		ServiceInfo service = ServiceInfo.fetch(SERVICE, null);
		assertArrayEquals(new String[] { "TravelTime", "StationAreas" }, (String[]) get(service, "getTasks"));
		assertEquals(1000, get(service, "getMaximumRecords"));
	}

	/** The info classes keep their getters private. */
	private static Object get(Object o, String getter) throws Exception {
		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones; setAccessible lifts the private access check.
		Method m = o.getClass().getDeclaredMethod(getter);
		m.setAccessible(true);
		return m.invoke(o);
	}
}
