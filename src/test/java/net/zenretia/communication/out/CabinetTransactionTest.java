/*
 * Drives CabinetTransaction through its public methods against a protocol-3 board peer on a pty, a
 * local platform and an MQTT broker, all provided by Rig. It checks both what the listener hears
 * through CabinetEvents and which frames the board receives. Each test starts a cabinet with a
 * chosen set of answering boards, a cell count and a door-close delay, then waits for the first
 * board check. tearDown resets Rig so the next test starts from a fresh singleton.
 */
package net.zenretia.communication.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.testing.BoardPeer;
import net.zenretia.communication.testing.CabinetEvents;
import net.zenretia.communication.testing.Rig;
import net.zenretia.communication.testing.Rig.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DeviceConfig;
import unnamed.DoorGoodsStatus;
import unnamed.TransactionManager;

/**
 * The façade as an embedding app drives it, over the protocol-3 board stand-in on a pty, the
 * platform stand-in and the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetTransactionTest {

    /**
     * Records listener callbacks (board checks, door changes, errors, iot states) in lists that
     * the tests poll.
     */
    private final CabinetEvents events = new CabinetEvents();

    private CabinetTransaction cabinet;

    /**
     * The board peer, recording each frame it receives together with the time it arrived.
     */
    private Board board;

    @Before
    public void setUp() {
        Rig.startServices();
    }

    @After
    public void tearDown() throws Exception {
        Rig.reset();
    }

    /**
     * answeringBoards is a comma list of boards that reply, for example "1,3" leaves board 2
     * silent. closeAfterSeconds is how long an opened door stays open before the peer reports it
     * closed.
     */
    private void start(String answeringBoards, int cellCount, int closeAfterSeconds) throws Exception {
        board = Rig.startCabinet(answeringBoards, cellCount, closeAfterSeconds, events);
        cabinet = CabinetTransaction.getInstance();
        // Waits up to 10 s for the first board check, which every start reports.
        Rig.await("the board check", 10000, () -> !events.boardChecks.isEmpty());
    }

    @Test
    public void startChecksTheBoardsRegistersTheDeviceAndConnects() throws Exception {
        start("1,2", 3, 5);
        // Only the boards that answer are reported.
        assertEquals(Arrays.asList(1, 2), events.boardChecks.get(0));

        Rig.await("the iot link", 15000, () -> events.iot.contains(true));
        DeviceConfig config = new DeviceConfig(IotApplication.getInstance());
        String deviceName = CabinetTransaction.getDeviceName();
        // Registration is stored: DeviceConfig holds the product key, the device name the façade
        // reports, and the secret the platform hands out for that pair.
        assertEquals(Rig.PRODUCT_KEY, config.getProductKey());
        assertEquals(deviceName, config.getDeviceName());
        assertEquals(Rig.register(Rig.PRODUCT_KEY, deviceName), config.getDeviceSecret());

        // Stopping the broker must be reported as a lost link. The broker restarts in finally, so
        // a failed wait does not leave it down for the remaining steps.
        Rig.stopBroker();
        try {
            Rig.await("the link to drop", 10000, () -> events.lastIot(false));
        } finally {
            Rig.startBroker();
        }
        // Reconnection happens without any call from the test.
        Rig.await("the link to come back", 15000, () -> events.lastIot(true));

        // a registration that fails, the platform out of reach, is told to the listener
        Rig.forgetLibrary();
        String proxyPort = System.getProperty("http.proxyPort");
        // Pointing the proxy at a free port, where nothing listens, makes the platform
        // unreachable; finally restores the old port.
        System.setProperty("http.proxyPort", String.valueOf(Rig.freePort()));
        CabinetEvents unregistered = new CabinetEvents();
        try {
            Rig.startCabinet("1,2", 3, 5, unregistered);
            Rig.await("the failed registration", 10000, () -> !unregistered.errors.isEmpty());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // The failure reaches the listener as error type 0 with code -3 and its message.
        assertEquals(Arrays.asList("0 -3 设备故障或初始化失败"), unregistered.errors);
    }

    @Test
    public void openedCellsReportTheirDoorsAndAnOfflineBoardAnError() throws Exception {
        // Four cells but only boards 1 to 3 answer, so cell 4 has no live board; doors close 7 s
        // after opening.
        start("1,2,3", 4, 7);
        for (int cell = 1; cell <= 3; cell++) {
            cabinet.openCell(cell);
        }
        // Cell n opens through port 5 on board n.
        board.awaitWrites("board 1 write port 5 value 1", "board 2 write port 5 value 1", "board 3 write port 5 value 1");
        for (int index = 0; index < 3; index++) {
            String cell = index + " DOOR_STATUS_";
            // Door events use zero-based indexes, so cell 1 is reported as index 0.
            Rig.await("cell " + (index + 1) + " opened", 10000, () -> events.doors.contains(cell + "OPENED"));
            Rig.await("cell " + (index + 1) + " closed", 15000, () -> events.doors.contains(cell + "CLOSED"));
        }

        cabinet.openCell(4);
        // Checked without waiting: the offline board's error must be reported before openCell
        // returns.
        assertEquals(Arrays.asList("4 1000 控制板不在线"), events.errors);

        int before = board.frames.size();
        cabinet.openAllCell();
        // openAllCell also reaches cell 4, so a second offline error marks the end of the run.
        Rig.await("cell 4 in the run", 5000, () -> events.errors.size() == 2);
        List<String> doorFrames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // frames and times are read under the list's lock because the peer keeps adding to them.
        synchronized (board.frames) {
            for (int i = before; i < board.frames.size(); i++) {
                if (board.frames.get(i).endsWith("write port 5 value 1")) {
                    doorFrames.add(board.frames.get(i));
                    times.add(board.times.get(i));
                }
            }
        }
        assertEquals(Arrays.asList("board 1 write port 5 value 1", "board 2 write port 5 value 1",
                "board 3 write port 5 value 1"), doorFrames);
        // Doors open one after another with a pause between them. For example, writes at 1000 ms
        // and 1550 ms give a gap of 550, inside the accepted 400 to 800.
        long gap = times.get(2) - times.get(1);
        assertTrue("gap " + gap, gap >= 400 && gap <= 800);
    }

    @Test
    public void oneCellsLightsAndHeatingAreSwitched() throws Exception {
        start("1,2,3", 3, 5);
        // The four switches of cell 2 land on board 2, ports 1 to 4, with value 1 for on and 0 for
        // off.
        cabinet.controlLight(2, true);
        cabinet.controlDisinfectLight(2, true);
        cabinet.controlIndicatorLight(2, true);
        cabinet.controlHeating(2, true);
        board.awaitWrites("board 2 write port 1 value 1", "board 2 write port 2 value 1",
                "board 2 write port 3 value 1", "board 2 write port 4 value 1");
        cabinet.controlLight(2, false);
        cabinet.controlDisinfectLight(2, false);
        cabinet.controlIndicatorLight(2, false);
        cabinet.controlHeating(2, false);
        board.awaitWrites("board 2 write port 1 value 0", "board 2 write port 2 value 0",
                "board 2 write port 3 value 0", "board 2 write port 4 value 0");
        // No switch may reach another board.
        for (String frame : board.writes()) {
            assertTrue(frame, frame.startsWith("board 2 "));
        }

        // the switched board is read already: more switches start no reads of their own
        int waiting = Rig.readsWaiting();
        // Ten alternating switches must not add pending reads. The 300 ms idle gives any read they
        // would schedule time to be queued before the count is compared.
        int writes = board.writes().size();
        for (int i = 0; i < 10; i++) {
            cabinet.controlLight(2, i % 2 == 0);
        }
        Rig.await("ten light switches", 10000, () -> board.writes().size() >= writes + 10);
        Rig.idle(300);
        assertTrue(Rig.readsWaiting() + " reads waiting, " + waiting + " before", Rig.readsWaiting() <= waiting);
    }

    @Test
    public void allCellsLightsAndHeatingAreSwitched() throws Exception {
        start("1,2,3", 3, 5);
        cabinet.controlAllLight(true);
        cabinet.controlAllDisinfectLight(true);
        cabinet.controlAllIndicatorLight(true);
        cabinet.controlAllHeating(true);
        // Every answering board gets all four ports switched, in both directions.
        for (int boardNo = 1; boardNo <= 3; boardNo++) {
            board.awaitWrites("board " + boardNo + " write port 1 value 1", "board " + boardNo + " write port 2 value 1",
                    "board " + boardNo + " write port 3 value 1", "board " + boardNo + " write port 4 value 1");
        }
        cabinet.controlAllLight(false);
        cabinet.controlAllDisinfectLight(false);
        cabinet.controlAllIndicatorLight(false);
        cabinet.controlAllHeating(false);
        for (int boardNo = 1; boardNo <= 3; boardNo++) {
            board.awaitWrites("board " + boardNo + " write port 1 value 0", "board " + boardNo + " write port 2 value 0",
                    "board " + boardNo + " write port 3 value 0", "board " + boardNo + " write port 4 value 0");
        }
    }

    @Test
    public void stateFollowsTheBoards() throws Exception {
        // Boards 1 and 3 answer, and the 30 s close delay keeps an opened door open through the
        // checks.
        start("1,3", 3, 30);
        // no board had answered when the start read the cells: each cell is scheduled for a read
        for (DoorGoodsStatus cell : TransactionManager.getInstance().getCellStatuses()) {
            assertTrue(cell.getStartTime() > 0);
        }
        // The board list holds only the boards that answered.
        assertEquals(Arrays.asList(1, 3), cabinet.getBoardNumberList());
        // Board info covers all three cells, silent board 2 included, with one cell each.
        List<BoardInfo> boards = cabinet.getAllBoardInfo();
        assertEquals(3, boards.size());
        assertEquals(2, boards.get(1).getBoardNo());
        assertEquals(1, boards.get(1).getCellCount());

        // Before any command, every door reads closed.
        assertEquals(Collections.nCopies(3, DoorStatus.DOOR_STATUS_CLOSED), doors());
        cabinet.openCell(3);
        // getCellStatusList follows the door state the board reports, here cell 3 at index 2.
        Rig.await("cell 3 opened", 10000, () -> doors().get(2) == DoorStatus.DOOR_STATUS_OPENED);
        assertEquals(Arrays.asList(DoorStatus.DOOR_STATUS_CLOSED, DoorStatus.DOOR_STATUS_CLOSED,
                DoorStatus.DOOR_STATUS_OPENED), doors());
    }

    private List<DoorStatus> doors() {
        List<DoorStatus> result = new ArrayList<>();
        for (CellStatus status : cabinet.getCellStatusList()) {
            result.add(status.getDoorStatus());
        }
        return result;
    }

    @Test
    public void reInitWithFewerCellsDrivesOnlyThoseBoards() throws Exception {
        start("1,2,3", 3, 5);
        // door polling starts with the full read, 5 s after the start
        Rig.idle(5500);
        // Counts the frames so far, then waits for the next one, a door read.
        int polled = board.frames.size();
        Rig.await("a door read", 3000, () -> board.frames.size() > polled);
        // The short sleep lets the board's reply reach the pty.
        Thread.sleep(50);
        // Three rounds of stop, a late frame and reInit with 2 cells; each round must yield a
        // fresh check reporting boards 1 and 2.
        for (int round = 0; round < 3; round++) {
            // first round: the board's reply is in, its quiet time not yet over
            TransactionManager.getInstance().stop();
            Rig.idle(100);
            // A CRC-framed reply written straight into the device end after stop arrives like a
            // late board answer.
            try (FileOutputStream late = new FileOutputStream(board.pty.deviceEnd)) {
                late.write(BoardPeer.withCrc(3, 0x03, 0x02, 0x00, 0x01));
            }
            Thread.sleep(50);
            int checks = events.boardChecks.size();
            cabinet.reInit(2);
            Rig.await("the board check", 10000, () -> events.boardChecks.size() > checks);
            assertEquals(Arrays.asList(1, 2), events.boardChecks.get(checks));
        }
        // After reInit(2) only two boards and two cells remain.
        int before = board.frames.size();
        assertEquals(2, cabinet.getAllBoardInfo().size());
        assertEquals(2, cabinet.getCellStatusList().length);

        // Clears old door events so that only this run's openings count.
        events.doors.clear();
        cabinet.openAllCell();
        board.awaitWrites("board 1 write port 5 value 1", "board 2 write port 5 value 1");
        Rig.await("both doors opened", 10000, () -> events.doors.containsAll(Arrays.asList(
                "0 DOOR_STATUS_OPENED", "1 DOOR_STATUS_OPENED")));
        // Copies the tail because frames keeps growing. None of these frames may address board 3,
        // and no error may arise.
        List<String> after = new ArrayList<>(board.frames.subList(before, board.frames.size()));
        for (String frame : after) {
            assertFalse(frame, frame.startsWith("board 3 "));
        }
        assertTrue(events.errors.isEmpty());
    }
}
