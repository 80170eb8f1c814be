/*
 * Drives the library end to end from the platform side. Each test publishes JSON commands on the
 * device's get topic through a test MQTT client, then waits for replies on get, for reports the
 * device sends unprompted on update, or for the frames the simulated boards record. setUp must run
 * in this order: services, then the client, then the topic names built from the device name, then
 * the cabinet start, which blocks until the library reports its IoT link as up. Board writes are
 * compared as "board N write port P value V" strings, and reports are picked out by their business
 * code, such as 1004 or 1001.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.iot.model.IotCell;
import net.zenretia.communication.iot.model.IotRequestData;
import net.zenretia.communication.out.CabinetTransaction;
import net.zenretia.communication.testing.CabinetEvents;
import net.zenretia.communication.testing.ManagerEvents;
import net.zenretia.communication.testing.Platform;
import net.zenretia.communication.testing.Rig;
import net.zenretia.communication.testing.Rig.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The platform's commands and the device's reports over MQTT, with the cabinet started as the
 * façade starts it: three cells on protocol-3 boards, of which boards 1 and 2 answer.
 */
@RunWith(RobolectricTestRunner.class)
public class IotPlatformTest {

    /**
     * Collects the cabinet's callbacks; its iot list records the link up and down events that the
     * waits below poll.
     */
    private final CabinetEvents events = new CabinetEvents();

    private Platform platform;

    /**
     * Handle on the simulated boards returned by the cabinet start, used to await and list the
     * frames written to them.
     */
    private Board board;

    /**
     * Topic the platform publishes commands on and the device answers most commands on: "/<product
     * key>/<device name>/get".
     */
    private String get;

    /**
     * Topic of the reports the device sends on its own, such as door and scan code events.
     */
    private String update;

    @Before
    public void setUp() throws Exception {
        Rig.startServices();
        platform = new Platform();
        String name = CabinetTransaction.getDeviceName();
        get = "/" + Rig.PRODUCT_KEY + "/" + name + "/get";
        update = "/" + Rig.PRODUCT_KEY + "/" + name + "/update";
        startCabinet();
    }

    private void startCabinet() throws Exception {
        // Only boards 1 and 2 answer, so cell 3 sits on a silent board, which the bulk and failure
        // tests rely on.
        board = Rig.startCabinet("1,2", 3, 8, events);
        // Waits up to 15 seconds for an event saying the link is up; the 300 ms idle gives the
        // start a moment more before a test publishes.
        Rig.await("the iot link", 15000, () -> events.lastIot(true));
        Rig.idle(300);
    }

    @After
    public void tearDown() throws Exception {
        // The client is closed before the rig is reset, and setUp builds a fresh one for each
        // test.
        platform.close();
        Rig.reset();
    }

    /**
     * Builds a command in which a null businessId leaves the key out entirely, and cells are raw
     * JSON objects joined by commas: command("s2", 2, null, "{\"CellId\":2}") gives
     * {"RequestId":"s2","Command":2,"Device":{"Cells":[{"CellId":2}]}}.
     */
    private static String command(String requestId, int command, String businessId, String... cells) {
        return "{\"RequestId\":\"" + requestId + "\",\"Command\":" + command
                + (businessId == null ? "" : ",\"BusinessId\":\"" + businessId + "\"")
                + ",\"Device\":{\"Cells\":[" + String.join(",", cells) + "]}}";
    }

    /**
     * Returns each CellId of the reply's Device.Cells in reply order, so the asserts also check
     * ordering.
     */
    private static List<Integer> cellIds(JsonObject reply) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement cell : reply.getAsJsonObject("Device").getAsJsonArray("Cells")) {
            ids.add(cell.getAsJsonObject().get("CellId").getAsInt());
        }
        return ids;
    }

    @Test
    public void controlCommandDrivesTheBoardsThenReplies() throws Exception {
        // Both cells share front door, flood light and warm set to 1; the back light values differ
        // so the two boards' frames can be told apart.
        String cell = ",\"FrontDoor\":1,\"FloodLight\":1,\"Warm\":1";
        platform.publish(get, command("c1", 1, null, "{\"CellId\":1" + cell + ",\"BackLight\":1}",
                "{\"CellId\":2" + cell + ",\"BackLight\":2}"));
        // The reply is awaited first, then all eight frames; cell 2's BackLight 2 shows as port 3
        // value 0, while BackLight 1 gives value 1.
        JsonObject reply = platform.await("the device report", get, Platform.reply("c1"));
        // the cabinet was started with isTest false, and the back light is switched all the same
        board.awaitWrites("board 1 write port 5 value 1", "board 1 write port 1 value 1", "board 1 write port 3 value 1",
                "board 1 write port 4 value 1", "board 2 write port 5 value 1", "board 2 write port 1 value 1",
                "board 2 write port 3 value 0", "board 2 write port 4 value 1");
        // A command without BusinessId gets a reply without one, and the reply keeps the cells in
        // request order and echoes their fields.
        assertFalse(reply.has("BusinessId"));
        assertEquals(Arrays.asList(1, 2), cellIds(reply));
        assertTrue(reply.getAsJsonObject("Device").getAsJsonArray("Cells").get(0).getAsJsonObject().has("FrontDoor"));

        // The doors count as open only once the status list, indexed from 0 for cell 1, reads both
        // as opened.
        CabinetTransaction cabinet = CabinetTransaction.getInstance();
        Rig.await("both doors read open", 15000, () -> cabinet.getCellStatusList()[1].getDoorStatus()
                == net.zenretia.communication.out.DoorStatus.DOOR_STATUS_OPENED
                && cabinet.getCellStatusList()[0].getDoorStatus() == net.zenretia.communication.out.DoorStatus.DOOR_STATUS_OPENED);
        // With both doors open, a second control command carrying b-9 must yield exactly one 1004
        // report per open cell, each with that business id.
        platform.publish(get, command("c2", 1, "b-9", "{\"CellId\":1,\"FloodLight\":2}", "{\"CellId\":2,\"FloodLight\":2}"));
        Rig.await("a 1004 report for each open cell", 10000, () -> platform.on(update, Platform.report("1004")
                .and(json -> "b-9".equals(json.get("BusinessId").getAsString()))).size() == 2);
    }

    @Test
    public void statusQueriesAreAnsweredOnTheRequestTopic() throws Exception {
        // Command 2 answers only the listed cells, here just cell 2, whose FrontDoor reads 3 and
        // whose entry leaves Infrared out.
        platform.publish(get, command("s2", 2, null, "{\"CellId\":2}"));
        JsonObject listed = platform.await("the listed cells", get, Platform.reply("s2"));
        JsonObject cell = listed.getAsJsonObject("Device").getAsJsonArray("Cells").get(0).getAsJsonObject();
        assertEquals(2, cell.get("CellId").getAsInt());
        assertEquals(3, cell.get("FrontDoor").getAsInt());
        assertFalse(cell.has("Infrared"));

        // Command 3 has no Device part and is answered with every cell, 1 to 3.
        platform.publish(get, "{\"RequestId\":\"s3\",\"Command\":3}");
        assertEquals(Arrays.asList(1, 2, 3), cellIds(platform.await("all cells", get, Platform.reply("s3"))));
    }

    private static Map<Integer, String> cellCodes() {
        Map<Integer, String> codes = new HashMap<>();
        // Reads the saved bindings straight from DeviceConfig rather than through MQTT; each entry
        // of "cells" maps cellNo to cellName.
        String text = new DeviceConfig(IotApplication.getInstance()).getCellCodes();
        for (JsonElement cell : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("cells")) {
            codes.put(cell.getAsJsonObject().get("cellNo").getAsInt(), cell.getAsJsonObject().get("cellName").getAsString());
        }
        return codes;
    }

    @Test
    public void barCodeBindingsAreKeptAndReadBackOnTheNextStart() throws Exception {
        // Command 6 binds the BarCode to each listed cell and is acknowledged on get with Command
        // 6.
        platform.publish(get, "{\"RequestId\":\"b1\",\"Command\":6,\"BarCode\":\"A\",\"Device\":{\"Cells\":[{\"CellId\":1},{\"CellId\":2}]}}");
        assertEquals(6, platform.await("the ack", get, Platform.reply("b1")).get("Command").getAsInt());
        // Binding B to cell 2 replaces A there and leaves cell 1 on A, so the map is {1=A, 2=B}.
        platform.publish(get, "{\"RequestId\":\"b2\",\"Command\":6,\"BarCode\":\"B\",\"Device\":{\"Cells\":[{\"CellId\":2}]}}");
        platform.await("the second ack", get, Platform.reply("b2"));
        Map<Integer, String> expected = new HashMap<>();
        expected.put(1, "A");
        expected.put(2, "B");
        assertEquals(expected, cellCodes());

        // Drops the library's in-process state before restarting the cabinet; clearing the
        // recorded link events makes startCabinet wait for the new start's link instead of the old
        // one.
        Rig.forgetLibrary();
        events.iot.clear();
        startCabinet();
        // Binding C to cell 3 after the restart adds to the bindings read back from storage,
        // giving {1=A, 2=B, 3=C}.
        platform.publish(get, "{\"RequestId\":\"b3\",\"Command\":6,\"BarCode\":\"C\",\"Device\":{\"Cells\":[{\"CellId\":3}]}}");
        platform.await("the ack after the restart", get, Platform.reply("b3"));
        expected.put(3, "C");
        assertEquals(expected, cellCodes());
    }

    @Test
    public void bulkCommandsReachEveryAnsweringBoard() throws Exception {
        // Commands 7 to 11 carry no cells, and each must reach boards 1 and 2: 7 writes port 5
        // value 1, 8 and 9 set port 4 to 1 and then 0, and 10 and 11 set port 1 to 1 and then 0.
        platform.publish(get, "{\"RequestId\":\"k7\",\"Command\":7}");
        board.awaitWrites("board 1 write port 5 value 1", "board 2 write port 5 value 1");
        platform.publish(get, "{\"RequestId\":\"k8\",\"Command\":8}");
        board.awaitWrites("board 1 write port 4 value 1", "board 2 write port 4 value 1");
        platform.publish(get, "{\"RequestId\":\"k9\",\"Command\":9}");
        board.awaitWrites("board 1 write port 4 value 0", "board 2 write port 4 value 0");
        platform.publish(get, "{\"RequestId\":\"k10\",\"Command\":10}");
        board.awaitWrites("board 1 write port 1 value 1", "board 2 write port 1 value 1");
        platform.publish(get, "{\"RequestId\":\"k11\",\"Command\":11}");
        board.awaitWrites("board 1 write port 1 value 0", "board 2 write port 1 value 0");
        // Board 3, which does not answer, must have had no frame written at all.
        for (String frame : board.writes()) {
            assertFalse(frame, frame.startsWith("board 3 "));
        }
    }

    @Test
    public void doorReportsCarryTheBusinessIdTheCommandGaveTheCell() throws Exception {
        // The business id given with the open command is kept per cell and attached to both the
        // open (1004) and the later close (1005) report for cell 2.
        platform.publish(get, command("d1", 1, "b-7", "{\"CellId\":2,\"FrontDoor\":1}"));
        JsonObject opened = platform.await("1004", update, Platform.report("1004").and(json -> json.get("CellId").getAsInt() == 2));
        assertEquals("b-7", opened.get("BusinessId").getAsString());
        JsonObject closed = platform.await("1005", update, Platform.report("1005").and(json -> json.get("CellId").getAsInt() == 2));
        assertEquals("b-7", closed.get("BusinessId").getAsString());
    }

    @Test
    public void failuresAndScanCodesAreReported() throws Exception {
        // A 1001 report naming board 3 as offline arrives with no command sent.
        assertTrue(platform.await("the offline board", update, Platform.report("1001"))
                .get("ExceptionMsg").getAsString().contains("3号控制板不在线"));
        // A command for cell 3 goes to the silent board and is reported as a 1001 carrying the
        // lock board timeout message.
        platform.publish(get, command("t1", 1, null, "{\"CellId\":3,\"FrontDoor\":1}"));
        platform.await("the timed out frame", update, Platform.report("1001")
                .and(json -> json.get("ExceptionMsg").getAsString().equals("锁控板请求超时")));

        ManagerEvents feedback = new ManagerEvents();
        TransactionManager manager = TransactionManager.getInstance();
        manager.setCallback(feedback);
        // Maps each scan mode to its expected report: 0 gives 1008, 1 gives 1009, 3 gives 1006 and
        // 4 gives 1011; the 20 ms idle spaces the reports out.
        String[][] modes = {{"0", "1008"}, {"1", "1009"}, {"3", "1006"}, {"4", "1011"}};
        for (String[] mode : modes) {
            manager.reportScanCode("code-" + mode[0], Integer.parseInt(mode[0]));
            Rig.idle(20);
        }
        for (String[] mode : modes) {
            JsonObject report = platform.await(mode[1], update, Platform.report(mode[1]));
            // Every report echoes its scanned code as BarCode except 1011, which carries none.
            assertEquals(mode[1].equals("1011") ? null : "code-" + mode[0],
                    report.has("BarCode") ? report.get("BarCode").getAsString() : null);
        }
        // The platform answers the 1009 report by reusing its RequestId with Code and Msg, and the
        // manager's callback records that answer as "<business code> <code> <msg>".
        String requestId = platform.on(update, Platform.report("1009")).get(0).get("RequestId").getAsString();
        platform.publish(get, "{\"RequestId\":\"" + requestId + "\",\"Code\":200,\"Msg\":\"已收到\"}");
        Rig.await("the code feedback", 10000, () -> !feedback.feedback.isEmpty());
        assertEquals(Arrays.asList("1009 200 已收到"), feedback.feedback);

        // MessagePublisher sends the given cells on update under the given request id, outside any
        // command, and is unregistered afterward.
        MessagePublisher publisher = new MessagePublisher();
        IotCell cell = new IotCell();
        cell.setCellId(2);
        cell.setFrontDoor(1);
        publisher.publishCells("p1", Collections.singletonList(cell));
        JsonArray cells = platform.await("the cells", update, Platform.reply("p1")).getAsJsonArray("Cells");
        assertEquals(2, cells.get(0).getAsJsonObject().get("CellId").getAsInt());
        assertEquals(1, cells.get(0).getAsJsonObject().get("FrontDoor").getAsInt());
        publisher.unregister();
    }

    @Test
    public void messagesAreHeldWhileTheLinkIsDown() throws Exception {
        TransactionManager manager = TransactionManager.getInstance();
        // While the network flag is down the scan report is held; 500 ms without a 1008 shows it
        // was not sent, and it goes out once the flag is back.
        IotApplication.getInstance().setNetworkConnected(false);
        manager.reportScanCode("held-1", 0);
        Rig.idle(500);
        assertTrue(platform.on(update, Platform.report("1008")).isEmpty());
        IotApplication.getInstance().setNetworkConnected(true);
        platform.await("the held report", update, Platform.report("1008"));

        // Stopping the broker drops the library's link, and the report made while it is down must
        // be sent after the link returns. The finally restarts the broker even when the wait
        // fails, so later steps and tests still have one.
        Rig.stopBroker();
        try {
            Rig.await("the link to drop", 10000, () -> events.lastIot(false));
            manager.reportScanCode("held-2", 1);
            Rig.idle(300);
        } finally {
            Rig.startBroker();
        }
        // The test client lost its own connection with the broker and must reconnect before it can
        // see the held 1009.
        platform.connect();
        platform.await("the report held while the broker was down", update, Platform.report("1009"));

        // the link came back: the command reaches the library once
        String request = command("h3", 2, null, "{\"CellId\":1}");
        // The 500 ms idle gives a second delivery time to show before AppLogger's entries are
        // counted; a doubled subscription after the reconnect would log the command twice.
        platform.publish(get, request);
        platform.await("the answer after the reconnect", get, Platform.reply("h3"));
        Rig.idle(500);
        assertEquals(1, AppLogger.getEntries().stream()
                .filter(entry -> entry.getMessage().endsWith("data = " + request)).count());
    }

    @Test
    public void rrpcIsAnsweredOnItsResponseTopicRepeatsAreDroppedAndAcksReported() throws Exception {
        String name = CabinetTransaction.getDeviceName();
        // An rrpc request is answered on the response topic ending in the same id, 42.
        platform.publish("/sys/" + Rig.PRODUCT_KEY + "/" + name + "/rrpc/request/42", command("q1", 2, null, "{\"CellId\":1}"));
        platform.await("the rrpc answer", "/sys/" + Rig.PRODUCT_KEY + "/" + name + "/rrpc/response/42", Platform.reply("q1"));

        // a command for the back light alone, sent twice, is answered once
        platform.publish(get, command("q2", 1, null, "{\"CellId\":2,\"BackLight\":1}"));
        // The repeat with the same RequestId is dropped; the one-second idle gives any second
        // reply time to appear before counting.
        platform.publish(get, command("q2", 1, null, "{\"CellId\":2,\"BackLight\":1}"));
        platform.await("the answer", get, Platform.reply("q2"));
        Rig.idle(1000);
        assertEquals(1, platform.on(get, Platform.reply("q2")).size());

        List<String> acked = Collections.synchronizedList(new ArrayList<>());
        // A separate IotManager whose callback only records results as "<request id> <success>".
        IotManager manager = new IotManager(new IotManager.Callback() {
            @Override
            public void onResponse(IotRequest response) {
            }

            @Override
            public void onConnectionChanged(boolean connected) {
            }

            @Override
            public void onResult(IotRequest request, boolean success) {
                acked.add(request.getRequestId() + " " + success);
            }
        });
        // A 1011 status report with request id a1 is sent on update, and its acknowledgment must
        // reach onResult as a success within ten seconds.
        IotRequestData data = new IotRequestData();
        data.setRequestId("a1");
        data.setBusinessCode("1011");
        IotRequest request = new IotRequest();
        request.setRequestData(data);
        request.setTopic(update);
        manager.reportStatus(request);
        Rig.await("the ack", 10000, () -> acked.contains("a1 true"));
        // Closing ends this manager's own connection.
        manager.close();
    }
}
