/*
 * Exercises the REST client, AppCacheKeyBuilder, against a JDK HttpServer on a loopback port, and
 * DeviceApi's upgrade check against the services Rig starts. setUp binds the server, records every
 * request as a header line and a body, answers with canned JSON chosen by path, and points the
 * static ApiConstants.baseUrl at it, so every client call in a test reaches that server. Tests
 * then compare the recorded request lines and bodies by index in arrival order. The failure test
 * runs the client inside TaskActivity's background task and checks which handler the error
 * reaches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenretia.communication.testing.Rig;
import net.zenretia.communication.testing.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The REST client against an HTTP server on loopback, and the upgrade check against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * A new server on a new port for each test; stopped in tearDown.
     */
    private HttpServer server;

    /** Each request as "METHOD path?query accept content-type" and its body. */
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Used as the REST client; its methods take a path relative to ApiConstants.baseUrl.
     */
    private final AppCacheKeyBuilder client = new AppCacheKeyBuilder();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress in setUp.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is read fully before replying, so the recorded body holds the whole request
            // even for multipart uploads.
            BaseDao.copyStream(exchange.getRequestBody(), body);
            requests.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("accept") + " " + exchange.getRequestHeaders().getFirst("Content-Type"),
                    body.toString("UTF-8")});
            String path = exchange.getRequestURI().getPath();
            // /list gives two items, /page one item with page 2, pageSize 1 and total 3, and any
            // other path, /fail included, one object with value1 "one".
            String reply = path.equals("/list") ? "{\"Data\":{\"Items\":[{\"value1\":\"a\"},{\"value1\":\"b\"}]}}"
                    : path.equals("/page") ? "{\"Data\":{\"Items\":[{\"value1\":\"c\"}],\"Pagination\":{\"page\":2,\"pageSize\":1,\"total\":3}}}"
                    : "{\"Data\":{\"value1\":\"one\"}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // /fail gets status 500 with the same body, so only the status tells the client it
            // failed.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Static, so it must be set here before each test; the failure test overwrites it and the
        // next setUp sets it back.
        ApiConstants.baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getsReadTheDataObjectListAndPage() {
        Map<String, String> params = new HashMap<>();
        params.put("id", "7");
        assertEquals("one", client.getObject("/object", params, TextRecord.class).getValue1());
        // A GET sends no Content-Type header, so getFirst gives null and the line ends in "null";
        // the params map becomes the query id=7.
        assertEquals("GET /object?id=7 application/json null", requests.get(0)[0]);

        List<TextRecord> list = client.getList("/list", null, TextRecord.class);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.get(0).getValue1(), list.get(1).getValue1()));

        Pagination pagination = new Pagination();
        pagination.setPage(2);
        PageResult<TextRecord> page = client.getPage("/page", null, pagination, TextRecord.class);
        assertEquals("c", page.getItems().get(0).getValue1());
        assertEquals(3, page.getPagination().getTotal());
        assertEquals(2, page.getPagination().getPage());
        // The third request of this test; with null params the only query parameter is the page
        // number taken from pagination.
        assertEquals("GET /page?page=2 application/json null", requests.get(2)[0]);
    }

    @Test
    public void postsAndUploadsSendTheirBodies() throws Exception {
        Map<String, String> form = new HashMap<>();
        // A non-ASCII value with a space checks the form encoding: the body must be UTF-8
        // percent-encoded with the space as "+".
        form.put("name", "柜 1");
        assertEquals("one", client.postObject("/form", form, TextRecord.class).getValue1());
        assertEquals("POST /form application/json application/x-www-form-urlencoded; charset=UTF-8", requests.get(0)[0]);
        assertEquals("name=%E6%9F%9C+1", requests.get(0)[1]);

        JsonObject json = new JsonObject();
        json.addProperty("CellId", 3);
        client.postJsonBody("/json", json, TextRecord.class);
        assertEquals("{\"CellId\":3}", requests.get(1)[1]);
        client.postRaw("/raw", "plain text", TextRecord.class);
        assertEquals("plain text", requests.get(2)[1]);

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "JPEG bytes".getBytes(StandardCharsets.UTF_8));
        File receipt = File.createTempFile("receipt", ".txt");
        Files.write(receipt.toPath(), "receipt bytes".getBytes(StandardCharsets.UTF_8));
        // The form fields become multipart parts next to the file part, so one upload carries both
        // the name field and the photo's bytes.
        client.uploadFilesObject("/upload", form, Collections.singletonMap("photo", new FileParam(photo)), TextRecord.class);
        assertTrue(requests.get(3)[0].contains("multipart/form-data; boundary="));
        String upload = requests.get(3)[1];
        assertTrue(upload.contains("name=\"photo\"; filename=\"" + photo.getName() + "\"") && upload.contains("JPEG bytes"));
        assertTrue(upload.contains("name=\"name\"\r\n\r\n柜 1\r\n"));

        // With null form params the request still goes out, and a list under one field name sends
        // every file in it.
        client.uploadFileListsObject("/uploads", null, Collections.singletonMap("files",
                Arrays.asList(new FileParam(photo), new FileParam(receipt))), TextRecord.class);
        String uploads = requests.get(4)[1];
        assertTrue(uploads.contains("JPEG bytes") && uploads.contains("receipt bytes"));
        // The Accept header stays application/json for multipart uploads too.
        assertTrue(requests.get(4)[0].startsWith("POST /uploads application/json"));
    }

    @Test
    public void failuresReachTheTaskHandlers() throws Exception {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).create().get();
        // The first case reaches the server and gets a 500, which should end in
        // handleRemoteServerException for task 9; the second targets a port with nothing
        // listening, which should end in showNetworkUnavailableTip.
        String[][] cases = {
                {ApiConstants.baseUrl, "server 9"},
                {"http://localhost:" + Rig.freePort(), "network"},
        };
        for (String[] failure : cases) {
            ApiConstants.baseUrl = failure[0];
            activity.calls.clear();
            activity.work = args -> client.getObject("/fail", null, TextRecord.class);
            activity.startTask(9);
            // Waits for "hide", then checks that the expected handler entry is the third one in
            // calls, so both its presence and its place in the callback order are asserted.
            Rig.await(failure[1], 15000, () -> activity.calls.contains("hide"));
            assertEquals(failure[1], activity.calls.get(2));
        }
        // This socket is never accepted from or read, so the connection opens but no response ever
        // comes and the client's request must time out within the 15 s wait.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiConstants.baseUrl = "http://localhost:" + silent.getLocalPort();
            activity.calls.clear();
            // work is still the /fail call set in the loop above; only the base URL differs.
            activity.startTask(9);
            Rig.await("the timeout", 15000, () -> activity.calls.contains("hide"));
            assertEquals("timeout", activity.calls.get(2));
        }
    }

    @Test
    public void upgradeCheckAsksThePlatformForTheNewestVersion() {
        // The services started here answer DeviceApi's upgrade call.
        Rig.startServices();
        TextRecord request = new TextRecord();
        request.setValue1("cabinet-07");
        request.setValue3("net.zenretia.shop");
        request.setValue4("10");
        request.setValue5("1.0");
        TextRecord answer = new DeviceApi().checkUpgrade(request);
        // The answer keeps the device and package values and gives value2 "1", value4 "12" and
        // value5 "1.2", newer than the request's "10" and "1.0".
        assertEquals(Arrays.asList("cabinet-07", "1", "net.zenretia.shop", "12", "1.2"), Arrays.asList(answer.getValue1(),
                answer.getValue2(), answer.getValue3(), answer.getValue4(), answer.getValue5()));
    }
}
