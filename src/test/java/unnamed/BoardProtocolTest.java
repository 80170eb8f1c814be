/*
 * Runs each board protocol end to end through the TransactionManager singleton, with the test
 * playing the boards. Each test opens Pty pairs, gives the device end to a BoardPeer whose reply
 * function builds the board's answer to each frame it reads, and builds a SerialConfig naming the
 * library end, with a board version that selects the protocol. Assertions then wait on the
 * callbacks ManagerEvents collects, on the cell statuses the manager keeps, or on the frames a
 * BoardPeer recorded. Because the manager is one shared instance, setUp re-registers the callback
 * and tearDown calls Rig.reset between tests.
 */
package unnamed;

import static net.zenretia.communication.testing.BoardPeer.unsigned;
import static net.zenretia.communication.testing.BoardPeer.withCrc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.BoardType;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SerialPortServiceConfig;
import net.zenretia.communication.serialport.model.SingleCellCommand;
import net.zenretia.communication.testing.BoardPeer;
import net.zenretia.communication.testing.ManagerEvents;
import net.zenretia.communication.testing.Platform;
import net.zenretia.communication.testing.Rig;
import net.zenretia.communication.testing.Rig.Pty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each board protocol as an embedding app runs it through TransactionManager, with the test
 * playing the boards on a pty from the frame layouts the protocol classes describe.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardProtocolTest {

    /**
     * A new collector for each test, registered on the shared manager in setUp.
     */
    private final ManagerEvents events = new ManagerEvents();

    private TransactionManager manager;

    @Before
    public void setUp() {
        // The same instance in every test, so state left by one test must be cleared by Rig.reset
        // in tearDown.
        manager = TransactionManager.getInstance();
        manager.setCallback(events);
    }

    @After
    public void tearDown() throws Exception {
        Rig.reset();
    }

    /**
     * A boardVersion of 0 leaves SerialConfig's default version; the short-reply test relies on
     * that default talking the XOR lock frames (0x80 queries).
     */
    private static SerialConfig config(int boardVersion, Pty pty, BoardInfo... boards) {
        SerialConfig config = new SerialConfig();
        if (boardVersion > 0) {
            config.setBoardVersion(boardVersion);
        }
        // The library opens the pty's library end as the door port, while the peer sits on the
        // device end.
        config.setDoorPort(pty.libraryEnd);
        for (BoardInfo board : boards) {
            config.getSerialPortConfig().addBoardInfo(board);
        }
        return config;
    }

    private static BoardInfo board(int boardNo, int cellCount) {
        return new BoardInfo(BoardType.BOARD_TYPE_ALL_FUNCTION, boardNo, cellCount);
    }

    /** A serial port of 1-cell boards whose cells are numbered from startCellNo. */
    private static SerialPortServiceConfig port(Pty pty, int startCellNo, BoardInfo... boards) {
        // The board count is taken from the boards given, so port(first, 1, board(1, 1), board(2,
        // 1)) covers cells 1 and 2.
        SerialPortServiceConfig port = new SerialPortServiceConfig(pty.libraryEnd, startCellNo, boards.length);
        port.setBoardInfoList(Arrays.asList(boards));
        return port;
    }

    /** SimpleBoardProtocol's boards: a read of port 1 gives door[board], of port 2 goods[board], else 1; writes are echoed. */
    private static Function<byte[], byte[]> simpleBoards(Map<Integer, Integer> door, Map<Integer, Integer> goods) {
        // Byte 1 is the function: 0x06 writes are echoed back unchanged, and anything else is
        // answered as a read of the register whose low byte is f[3].
        return frame -> {
            int[] f = unsigned(frame);
            if (f[1] == 0x06) {
                return frame;
            }
            // A board missing from a map reads 1; for example door {2: 0} makes board 2's port 1
            // read 0 while every other board reads 1.
            int value = f[3] == 1 ? door.getOrDefault(f[0], 1) : f[3] == 2 ? goods.getOrDefault(f[0], 1) : 1;
            // Read reply: board, function 0x03, byte count 2, then the 16-bit value 0x00 and
            // value, with the CRC added by withCrc.
            return withCrc(f[0], 0x03, 0x02, 0x00, value);
        };
    }

    private static Predicate<byte[]> write(int boardNo, int port, int value) {
        // Matches an 8-byte write with the board at byte 0, the port at byte 3 and the value's low
        // byte at byte 5; write(1, 5, 1) is a door-open write to board 1.
        return frame -> frame.length == 8 && frame[1] == 0x06 && frame[0] == boardNo && frame[3] == port && frame[5] == value;
    }

    /**
     * Appends one check byte, the XOR of all the others; xorFrame(0x8A, 1, 5, 0x11) gives 8A 01 05
     * 11 9F, since 0x8A ^ 0x01 ^ 0x05 ^ 0x11 is 0x9F.
     */
    private static byte[] xorFrame(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            frame[values.length] ^= frame[i];
        }
        return frame;
    }

    @Test
    public void defaultXorLockBoardReadsDoorsFromItsBitmapAndReportsThem() throws Exception {
        Rig.startServices();
        Platform platform = new Platform();
        Pty pty = new Pty();
        int[] bitmap = {0};
        // A 0x80 query gets the 24-bit door bitmap in three bytes, high to low, followed by 0x33;
        // every other frame is echoed.
        BoardPeer board = new BoardPeer(pty, 5, frame -> frame[0] == (byte) 0x80
                ? xorFrame(0x80, frame[1], bitmap[0] >> 16, bitmap[0] >> 8, bitmap[0], 0x33) : frame);
        SerialConfig config = config(0, pty, new BoardInfo(BoardType.BOARD_TYPE_LOCK, 1, 8));
        XorBoardProtocol protocol = new XorBoardProtocol(manager.getSerialListener(), pty.libraryEnd, 9600,
                config.getSerialPortConfig().getAllBoardInfoList());
        manager.start(config, protocol);
        Rig.connectIot();
        String update = IotApplication.PUB_TOPIC;

        // Bit 2 set; the library reports that bit as door 3, since door n sits at bit n - 1.
        bitmap[0] = 0x04;
        Rig.await("door 3 opened", 10000, () -> events.doors.contains("3 DOOR_STATUS_OPENED"));
        bitmap[0] = 0;
        Rig.await("door 3 closed", 10000, () -> events.doors.contains("3 DOOR_STATUS_CLOSED"));
        // Exactly one event per change: the all-closed bitmap read at start gives no event.
        assertEquals(Arrays.asList("3 DOOR_STATUS_OPENED", "3 DOOR_STATUS_CLOSED"), events.doors);
        // Each door change is published to the platform on the publish topic, and both reports
        // carry CellId 3.
        assertEquals(3, platform.await("1004", update, Platform.report("1004")).get("CellId").getAsInt());
        assertEquals(3, platform.await("1005", update, Platform.report("1005")).get("CellId").getAsInt());

        manager.openDoorLocal(5, true);
        // Open-door frame: 0x8A, board 1, door 5, 0x11, then the XOR byte.
        board.await("the door frame", frame -> Arrays.equals(frame, xorFrame(0x8A, 1, 5, 0x11)));
        // light, heating and freezing share the 0x9A (on) / 0x9B (off) frame, which the board echoes
        SerialPortRequestData light = protocol.controlLight(1, 2, true);
        SerialPortRequestData heating = protocol.controlHeating(1, 2, false);
        // Waits only on the second request; the assertion then also requires the first to have
        // succeeded.
        Rig.await("both answered", 10000, () -> heating.getReceiveData() != null);
        assertTrue(light.isSuccess() && heating.isSuccess());
        platform.close();
    }

    @Test
    public void aShortReplyIsRefusedAndTheNextReplyIsRead() throws Exception {
        // Set to make the next matching reply short exactly once; each board section below sets it
        // again.
        boolean[] cut = {true};
        Pty xorPty = new Pty();
        new BoardPeer(xorPty, 5, frame -> {
            if (frame[0] != (byte) 0x80) {
                return frame;
            }
            if (cut[0]) {
                cut[0] = false;
                // A 4-byte reply where a full one has 7 bytes; the library must reject it and read
                // door 3 from the full reply at the next poll.
                return xorFrame(0x80, frame[1], 0);
            }
            return xorFrame(0x80, frame[1], 0, 0, 0x04, 0x33);
        });
        manager.startWith(config(0, xorPty, new BoardInfo(BoardType.BOARD_TYPE_LOCK, 1, 8)));
        Rig.await("door 3 opened after a 4-byte reply", 10000, () -> events.doors.contains("3 DOOR_STATUS_OPENED"));

        cut[0] = true;
        events.doors.clear();
        int[] flags = {0, 1};
        Pty doorPty = new Pty();
        new BoardPeer(doorPty, 8, frame -> {
            int[] f = unsigned(frame);
            if (f[1] == 0x06) {
                return frame;
            }
            if (f[3] != 1) {
                return withCrc(f[0], 0x03, 0x02, 0x00, 0x01);
            }
            // The first port-1 read gets 5 bytes with no CRC, and the flags switch from {0, 1}
            // (closed) to {1, 0} (opened), so the opening is seen only if the next full reply is
            // read.
            if (cut[0] && flags[0] == 0) {
                cut[0] = false;
                flags[0] = 1;
                flags[1] = 0;
                return new byte[]{(byte) f[0], 0x03, 0x04, 0x00, 0x01};
            }
            return withCrc(f[0], 0x03, 0x04, 0, flags[0], 0, flags[1]);
        });
        manager.startWith(config(5, doorPty, board(1, 1)));
        Rig.await("the door opened after a 5-byte reply", 10000, () -> !events.doors.isEmpty());
        // The closed state read at start gives no event, and the short reply gives none either.
        assertEquals(Arrays.asList("0 DOOR_STATUS_OPENED"), events.doors);

        cut[0] = true;
        Map<Integer, Integer> doors = new ConcurrentHashMap<>();
        Pty bracedPty = new Pty();
        new BoardPeer(bracedPty, 17, frame -> {
            if (frame[1] == 0x03 && frame[7] == 1 && cut[0]) {
                cut[0] = false;
                doors.put(1, 0x01);
                // The truncated reply says cell 1 is open; the map is then changed so that every
                // later read has cell 1 closed and cell 2 open.
                byte[] opened = Arrays.copyOf(bracedBoard(frame, doors), 12);
                doors.put(1, 0x00);
                doors.put(2, 0x01);
                return opened;
            }
            return bracedBoard(frame, doors);
        });
        manager.startWith(config(2, bracedPty, board(1, 4)));
        Rig.await("cell 2 read open after a 12-byte reply", 10000, () -> manager.getCellStatuses()[1].getDoorStatus() == 1);
        // Cell 1 still reads closed (3), showing the 12-byte reply was never applied.
        assertEquals(3, manager.getCellStatuses()[0].getDoorStatus());
    }

    /** BracedFrameProtocol's board: each reply repeats the request's header; doors[cell] is a door's state byte. */
    private static byte[] bracedBoard(byte[] frame, Map<Integer, Integer> doors) {
        // Replies keep the request's first 8 bytes, including the 0x7B start byte, the function at
        // byte 1 and the cell at byte 7, and zero the data bytes 8 to 13.
        int[] f = unsigned(frame);
        int[] reply = Arrays.copyOf(f, 14);
        Arrays.fill(reply, 8, 14, 0);
        if (f[1] == 0x02) {
            // Function 0x02 is the board check; its reply carries 0x8F at byte 7.
            reply[7] = 0x8F;
        } else if (f[1] == 0x03) {
            // Function 0x03 reads one door: byte 8 is doors[cell], 0 when the cell is not in the
            // map.
            reply[8] = doors.getOrDefault(f[7], 0);
        } else if (f[1] == 0x11 && (f[7] == 0x07 || f[7] == 0x08)) {
            // batch door reads (7); batch goods reads (8) find a cell's goods under 100 + its number
            for (int i = 8; i < 14 && f[i] != 0; i++) {
                // Cells listed from byte 8 up to the first 0; for a goods read listing cells 2 and
                // 3, bytes 8 and 9 come from doors[102] and doors[103].
                reply[i] = doors.getOrDefault(f[i] + (f[7] == 0x08 ? 100 : 0), 0);
            }
        } else if (f[1] != 0x13) {
            // Other functions, 0x13 aside, answer success with 1 at byte 8; 0x13 gets all data
            // bytes 0.
            reply[8] = 0x01;
        }
        byte[] bytes = new byte[17];
        for (int i = 0; i < 14; i++) {
            bytes[i] = (byte) reply[i];
        }
        // CRC16 over the 14 bytes, stored high byte first at 14 and 15, then the end byte 0x7D,
        // for a 17-byte frame.
        int crc = BoardPeer.crc16(bytes, 14);
        bytes[14] = (byte) (crc >> 8);
        bytes[15] = (byte) crc;
        bytes[16] = 0x7D;
        return bytes;
    }

    @Test
    public void bracedFramesCheckReadOpenAndRunSingleAndBatchCellCommands() throws Exception {
        Pty pty = new Pty();
        Map<Integer, Integer> doors = new ConcurrentHashMap<>();
        doors.put(2, 0x01);
        BoardPeer board = new BoardPeer(pty, 17, frame -> bracedBoard(frame, doors));
        SerialConfig config = config(2, pty, board(1, 4));
        BracedFrameProtocol protocol = new BracedFrameProtocol(manager.getSerialListener(), pty.libraryEnd, 9600,
                config.getSerialPortConfig().getAllBoardInfoList());
        manager.start(config, protocol);
        Rig.await("the board check", 10000, () -> !events.boardChecks.isEmpty());
        // Board 1 is the only board that answered the check.
        assertEquals(Arrays.asList(1), events.boardChecks.get(0));
        Rig.await("cell 2 read open", 10000, () -> manager.getCellStatuses()[1].getDoorStatus() == 1);
        // A door byte of 1 reads as status 1 (open) and 0 as status 3 (closed); cell 2 starts
        // open.
        assertEquals(3, manager.getCellStatuses()[0].getDoorStatus());
        // Cell 3 opens only after batch reading has begun, so its opening must come through a
        // batch read.
        board.await("the first batch read", frame -> frame[1] == 0x11 && frame[7] == 0x07);
        doors.put(3, 0x01);
        Rig.await("cell 3 opened later", 10000, () -> events.doors.contains("3 DOOR_STATUS_OPENED"));
        List<Integer> read = new ArrayList<>();
        for (DoorGoodsStatus status : manager.getCellStatuses()) {
            read.add(status.getDoorStatus());
        }
        // Cells 2 and 3 open, 1 and 4 closed.
        assertEquals(Arrays.asList(3, 1, 1, 3), read);

        manager.openDoorLocal(3, true);
        // Open-door frame: start 0x7B, function 5, board 1 at byte 6, cell 3 at byte 7, 1 (open)
        // at byte 8, end 0x7D at byte 16.
        board.await("the door frame", frame -> frame[0] == 0x7B && frame[1] == 5 && frame[6] == 1 && frame[7] == 3
                && frame[8] == 1 && frame[16] == 0x7D);

        SingleCellCommand command = new SingleCellCommand();
        command.setOpenDoor(DoorAction.OPEN);
        command.setOpenLight(DoorAction.OPEN);
        command.setOpenDisinfectLight(DoorAction.CLOSE);
        command.setOpenBackgroundLight(DoorAction.OPEN);
        command.setOpenHeating(DoorAction.OPEN);
        doors.put(4, 0x01);
        protocol.sendSingleCellCommand(1, 4, command).setLocalRead(true);
        Rig.await("cell 4 updated", 10000, () -> manager.getCellStatuses()[3].getDoorStatus() == 1);
        DoorGoodsStatus cell = manager.getCellStatuses()[3];
        assertEquals(Arrays.asList(1, 2, 1, 1), Arrays.asList(cell.getDoorCount(), cell.getGoodsCount(),
                cell.getRowCount(), cell.getColumnCount()));
        byte[] sent = board.matching(frame -> frame[1] == 0x13).get(0);
        // Bytes 8 to 13 follow the setters' order, door, light, disinfect light, background light,
        // heating, with OPEN sent as 1 and CLOSE as 0, then a trailing 0.
        assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 0}, Arrays.copyOfRange(sent, 8, 14));

        doors.put(1, 0x01);
        doors.put(2, 0x00);
        // A batch read of cells 1 to 4 must apply cell 1 now open and cell 2 now closed.
        protocol.readGoodsStatus(1, 1, 4).setLocalRead(true);
        Rig.await("the batch read applied", 10000, () -> manager.getCellStatuses()[0].getDoorStatus() == 1
                && manager.getCellStatuses()[1].getDoorStatus() == 3);
        // Goods are read from doors[100 + cell], so cells 2 and 3 have goods, and the library
        // answers each with a light-on frame (function 6, cell at byte 7, 1 at byte 8).
        doors.put(102, 0x01);
        doors.put(103, 0x01);
        protocol.readAllGoodsStatus(1, 1, 4).setLocalRead(true);
        board.await("cell 2's light on for its goods", frame -> frame[1] == 6 && frame[7] == 2 && frame[8] == 1);
        board.await("cell 3's light on for its goods", frame -> frame[1] == 6 && frame[7] == 3 && frame[8] == 1);
        protocol.controlAllDoorCells(1, 2, 2, true);
        // The batch door frame lists cells 2 and 3 from byte 8 and ends the list with 0 at byte
        // 10.
        board.await("the batch door frame", frame -> frame[1] == 0x11 && frame[7] == 0x01 && frame[8] == 2 && frame[9] == 3
                && frame[10] == 0);
    }

    @Test
    public void simpleBoardsOnTwoPortsGetTheFramesOfTheirOwnCells() throws Exception {
        Pty first = new Pty();
        Pty second = new Pty();
        Map<Integer, Integer> none = new ConcurrentHashMap<>();
        BoardPeer firstBoards = new BoardPeer(first, 8, simpleBoards(none, none));
        BoardPeer secondBoards = new BoardPeer(second, 8, simpleBoards(none, none));
        // No boards on the door port itself; the port list replaces them, with cells 1 and 2 on
        // boards 1 and 2 of the first pty and cells 3 and 4 on boards 3 and 4 of the second.
        SerialConfig config = config(3, first);
        config.getSerialPortConfig().setSerialPortServiceConfigList(Arrays.asList(
                port(first, 1, board(1, 1), board(2, 1)), port(second, 3, board(3, 1), board(4, 1))));
        manager.startWith(config);
        Rig.await("both board checks", 10000, () -> events.boardChecks.size() >= 2);

        manager.openDoorLocal(1, true);
        manager.openDoorLocal(4, true);
        manager.setLight(2, true);
        manager.setHeating(3, true);
        // Door writes go to port 5, light writes to port 1 and heating writes to port 4, each on
        // the pty that owns the cell's board.
        firstBoards.await("cell 1's door", write(1, 5, 1));
        secondBoards.await("cell 4's door", write(4, 5, 1));
        firstBoards.await("cell 2's light", write(2, 1, 1));
        secondBoards.await("cell 3's heating", write(3, 4, 1));
        // No frame for boards 3 or 4 ever reached the first pty, and none for boards 1 or 2 the
        // second.
        assertTrue(firstBoards.matching(frame -> frame[0] > 2).isEmpty());
        assertTrue(secondBoards.matching(frame -> frame[0] < 3).isEmpty());
    }

    @Test
    public void goodsReorderBoardsGoodsSwitchTheLightsAndAreReported() throws Exception {
        Rig.startServices();
        Platform platform = new Platform();
        Pty pty = new Pty();
        int[] sensors = {0, 0, 0};
        BoardPeer board = new BoardPeer(pty, 8, frame -> {
            int[] f = unsigned(frame);
            if (f[1] == 0x06) {
                return frame;
            }
            // A port-2 read returns three 16-bit sensor values (6 bytes); every other read returns
            // 1.
            return f[3] == 2 ? withCrc(f[0], 0x03, 0x06, 0, sensors[0], 0, sensors[1], 0, sensors[2])
                    : withCrc(f[0], 0x03, 0x02, 0x00, 0x01);
        });
        SerialConfig config = config(4, pty, board(1, 1));
        config.setGoodsDetect(true);
        manager.startWith(config);
        Rig.connectIot();

        // One sensor seeing goods is enough: the light is switched on while the disinfect and back
        // lights are switched off.
        sensors[1] = 1;
        board.await("the light on", write(1, 1, 1));
        board.await("the disinfect light off", write(1, 2, 0));
        board.await("the back light off", write(1, 3, 0));
        assertEquals(1, manager.getCellStatuses()[0].getGoodsStatus());
        assertEquals(1, manager.getCellStatuses()[0].countGoods());
        // The goods change is published as a report carrying GoodsStatus 1.
        assertEquals(1, platform.await("1010", IotApplication.PUB_TOPIC, Platform.report("1010")).get("GoodsStatus").getAsInt());
        platform.close();
    }

    @Test
    public void doorStatusBoardsGiveOpenedClosedAndMovingDoors() throws Exception {
        Pty pty = new Pty();
        // The port-1 reply gives two flags: {0, 1} reads closed (3), {0, 0} moving (2) and {1, 0}
        // opened (1); the start state is closed.
        int[][] flags = {{0, 1}};
        BoardPeer board = new BoardPeer(pty, 8, frame -> {
            int[] f = unsigned(frame);
            if (f[1] == 0x06) {
                return frame;
            }
            int[] door = flags[0];
            return f[3] == 1 ? withCrc(f[0], 0x03, 0x04, 0, door[0], 0, door[1]) : withCrc(f[0], 0x03, 0x02, 0x00, 0x01);
        });
        manager.startWith(config(5, pty, board(1, 1)));

        flags[0] = new int[]{0, 0};
        Rig.await("the door moving", 10000, () -> manager.getCellStatuses()[0].getDoorStatus() == 2);
        flags[0] = new int[]{1, 0};
        Rig.await("the door opened", 10000, () -> manager.getCellStatuses()[0].getDoorStatus() == 1);
        flags[0] = new int[]{0, 1};
        Rig.await("the door closed", 10000, () -> manager.getCellStatuses()[0].getDoorStatus() == 3);
        // The closed state read at start gives no event, so the list starts with the move.
        assertEquals(Arrays.asList("0 DOOR_STATUS_EXECUTING", "0 DOOR_STATUS_OPENED", "0 DOOR_STATUS_CLOSED"), events.doors);

        manager.openDoorLocal(1, true);
        // These boards open with value 2 at byte 5 rather than 1.
        board.await("the door frame with 0x02", write(1, 5, 2));
    }

    @Test
    public void cellBoardsTakeTheirCellCountsThenAreCheckedAndReadSixCellsAFrame() throws Exception {
        Pty pty = new Pty();
        Map<Integer, Integer> openCells = new ConcurrentHashMap<>();
        Map<Integer, Integer> silentCells = new ConcurrentHashMap<>();
        boolean[] badCrc = {false};
        BoardPeer board = new BoardPeer(pty, 8, frame -> {
            int[] f = unsigned(frame);
            if (f[1] == 0x06) {
                return frame;
            }
            // Bytes 2 to 3 are the first register and bytes 4 to 5 the register count, three
            // registers per cell, so 21 registers means 7 cells.
            int first = f[2] << 8 | f[3];
            int cells = (f[4] << 8 | f[5]) / 3;
            int[] reply = new int[3 + cells * 6];
            reply[0] = f[0];
            reply[1] = 0x03;
            reply[2] = cells * 6;
            for (int i = 0; i < cells; i++) {
                // Each cell takes six data bytes; keys are board * 100 + the cell's offset within
                // its board, so 102 is board 1's third cell, cell 3, and a 0 in the first value
                // byte marks the cell silent.
                reply[4 + i * 6] = silentCells.containsKey(f[0] * 100 + first + i) ? 0 : 1;
                // The second value byte is 0 when the door is open and 1 when it is closed.
                reply[6 + i * 6] = openCells.containsKey(f[0] * 100 + first + i) ? 0 : 1;
                reply[8 + i * 6] = 1;
            }
            byte[] bytes = withCrc(reply);
            if (badCrc[0]) {
                // Changes the last CRC byte, so the reply fails its CRC check.
                bytes[bytes.length - 1] ^= 0x55;
            }
            return bytes;
        });
        // a round of reads ends once every cell is read: here after the seventh frame
        List<Integer> framesAtRoundEnd = Collections.synchronizedList(new ArrayList<>());
        manager.setStatusListener(new TransactionManager.ReadStatusListener() {
            @Override
            public void onReadingChanged(boolean reading) {
                if (!reading) {
                    framesAtRoundEnd.add(board.frames.size());
                }
            }

            @Override
            public void onHandlingChanged(boolean handling) {
            }
        });
        manager.startWith(config(6, pty, board(1, 7), board(2, 2)));
        Rig.await("the board check", 10000, () -> !events.boardChecks.isEmpty());
        Rig.await("the batch reads", 10000, () -> board.frames.size() >= 7);
        List<String> opening = new ArrayList<>();
        for (byte[] frame : board.frames.subList(0, 7)) {
            int[] f = unsigned(frame);
            opening.add(f[0] + ":" + f[1] + ":" + (f[2] << 8 | f[3]) + ":" + (f[4] << 8 | f[5]));
        }
        // After each board's cell count is written to register 10 (7 and 2), each board is read
        // whole (21 and 6 registers), then board 1 is read six cells a frame, 18 registers from 0
        // and 3 from 6, with board 2 after.
        assertEquals(Arrays.asList("1:6:10:7", "2:6:10:2", "1:3:0:21", "2:3:0:6", "1:3:0:18", "1:3:6:3", "2:3:0:6"), opening);
        for (int frames : framesAtRoundEnd) {
            // Every round-end notice comes after all of the first seven frames.
            assertTrue(frames + " frames", frames >= 7);
        }

        openCells.put(100 + 2, 1);
        Rig.await("cell 3 opened", 10000, () -> events.doors.contains("3 DOOR_STATUS_OPENED"));
        badCrc[0] = true;
        openCells.put(100 + 4, 1);
        Rig.idle(1500);
        // With the bad CRC, the replies saying cell 5 is open are dropped for 1.5 s, so it still
        // reads closed.
        assertEquals(3, manager.getCellStatuses()[4].getDoorStatus());
        badCrc[0] = false;
        Rig.await("cell 5 opened", 10000, () -> manager.getCellStatuses()[4].getDoorStatus() == 1);

        openCells.put(100 + 6, 1);
        Rig.await("cell 7, alone in its frame, opened", 10000, () -> manager.getCellStatuses()[6].getDoorStatus() == 1);
        // Cells are numbered from 1 in the events: key 102 is cell 3, 104 cell 5 and 106 cell 7.
        assertEquals(Arrays.asList("3 DOOR_STATUS_OPENED", "5 DOOR_STATUS_OPENED", "7 DOOR_STATUS_OPENED"), events.doors);
        // All nine cells of the two boards are in the set at first.
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9)), new TreeSet<>(manager.getPendingCellIndexes()));
        silentCells.put(100 + 6, 1);
        // Once cell 7's first value byte reads 0 it leaves the set, and after 300 ms more it is
        // still out, while the other eight stay.
        Rig.await("cell 7 left out", 10000, () -> !manager.getPendingCellIndexes().contains(7));
        Rig.idle(300);
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 8, 9)), new TreeSet<>(manager.getPendingCellIndexes()));
    }

    @Test
    public void goodsDetectionSwitchesTheLightAndAnOpenEmptyCellClosesItself() throws Exception {
        Pty pty = new Pty();
        Pty secondPty = new Pty();
        Map<Integer, Integer> door = new ConcurrentHashMap<>();
        Map<Integer, Integer> goods = new ConcurrentHashMap<>();
        BoardPeer board = new BoardPeer(pty, 8, simpleBoards(door, goods));
        BoardPeer second = new BoardPeer(secondPty, 8, simpleBoards(door, goods));
        SerialConfig config = config(3, pty);
        // Both peers share the two maps, keyed by board number, so board 1 answers on the first
        // pty and board 2 on the second.
        config.getSerialPortConfig().setSerialPortServiceConfigList(Arrays.asList(port(pty, 1, board(1, 1)),
                port(secondPty, 2, board(2, 1))));
        config.setGoodsDetect(true);
        config.setAutoCloseDoor(true);
        manager.startWith(config);

        // Here a goods read of 0 means goods are present and turns the light on, while the default
        // 1 reads as an empty cell.
        goods.put(1, 0x00);
        board.await("the light on for goods", write(1, 1, 1));
        board.await("the disinfect light off", write(1, 2, 0));
        board.await("the back light off", write(1, 3, 0));
        // Reads queued after the first round; checked at the end to show reads do not build up
        // over the wait.
        int firstRound = Rig.readsWaiting();
        goods.put(1, 0x01);
        board.await("the light off for an empty cell", write(1, 1, 0));

        door.put(2, 0x00);
        // Board 2's door read of 0 is reported as door 1, its index counted from 0.
        Rig.await("the door opened", 10000, () -> events.doors.contains("1 DOOR_STATUS_OPENED"));
        Rig.idle(14000);
        // After 14 s open and empty, the door has not yet been closed; the close write is then
        // awaited for up to 10 s more.
        assertTrue(second.matching(write(2, 5, 0)).isEmpty());
        second.await("the door closed by the library on its own port", write(2, 5, 0));
        // The close write goes only to the pty of the cell's own board.
        assertTrue(board.matching(write(2, 5, 0)).isEmpty());
        assertTrue(Rig.readsWaiting() + " reads waiting, " + firstRound + " after the first round", Rig.readsWaiting() <= firstRound);
    }

    @Test
    public void scannerTextOnTheGoodsPortIsAScanCode() throws Exception {
        Pty doors = new Pty();
        Pty scanner = new Pty();
        Map<Integer, Integer> none = new ConcurrentHashMap<>();
        new BoardPeer(doors, 8, simpleBoards(none, none));
        SerialConfig config = config(3, doors, board(1, 1));
        // With auto detection on and the scanner pty set as the goods port, text written there
        // must be reported as scan codes.
        config.setAutoDetect(true);
        config.setGoodsPort(scanner.libraryEnd);
        manager.startWith(config);
        try (FileOutputStream out = new FileOutputStream(scanner.deviceEnd)) {
            out.write("6901234567892".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Rig.await("the scan code", 10000, () -> events.scans.contains("6901234567892"));
            // Written only after the first code is seen, so the two codes arrive as separate
            // reads.
            out.write("ABC-12345".getBytes(StandardCharsets.US_ASCII));
        }
        Rig.await("the second scan code", 10000, () -> events.scans.size() == 2);
        assertEquals(Arrays.asList("6901234567892", "ABC-12345"), events.scans);
    }

    /** Waits for count writes to port since the frame at from; gives them as "board:value", each with its time. */
    private static List<String> writes(BoardPeer board, int from, int port, int count, List<Long> times) {
        // Polls with a throwaway times list, then waits 100 ms so that any write beyond count is
        // also returned and fails an exact comparison.
        Rig.await(count + " writes to port " + port, 10000, () -> writes(board, from, port, new ArrayList<>()).size() >= count);
        Rig.idle(100);
        return writes(board, from, port, times);
    }

    private static List<String> writes(BoardPeer board, int from, int port, List<Long> times) {
        List<String> result = new ArrayList<>();
        // Locked because the peer thread appends to frames; times is read at the same index, so
        // both lists must stay aligned.
        synchronized (board.frames) {
            for (int i = from; i < board.frames.size(); i++) {
                byte[] frame = board.frames.get(i);
                // Only writes (0x06) to the given port, given as board and value; frame[5] is the
                // value's low byte.
                if (frame[1] == 0x06 && frame[3] == port) {
                    result.add(frame[0] + ":" + frame[5]);
                    times.add(board.times.get(i));
                }
            }
        }
        return result;
    }

    private static void assertGaps(List<Long> times, long... gaps) {
        for (int i = 0; i < gaps.length; i++) {
            long gap = times.get(i + 1) - times.get(i);
            // Each gap may differ from the expected one by up to 200 ms.
            assertTrue("gap " + i + " was " + gap + " in " + times, Math.abs(gap - gaps[i]) <= 200);
        }
    }

    @Test
    public void testRoutinesSwitchCellAfterCell() throws Exception {
        Pty pty = new Pty();
        Map<Integer, Integer> none = new ConcurrentHashMap<>();
        BoardPeer board = new BoardPeer(pty, 8, simpleBoards(none, none));
        manager.startWith(config(3, pty, board(1, 1), board(2, 1), board(3, 1)));
        Rig.await("the board check", 10000, () -> !events.boardChecks.isEmpty());

        int from = board.frames.size();
        manager.startDoorTest(true);
        List<Long> times = new ArrayList<>();
        // The door test opens boards 1, 2 and 3 in turn, 500 ms apart.
        assertEquals(Arrays.asList("1:1", "2:1", "3:1"), writes(board, from, 5, 3, times));
        assertGaps(times, 500, 500);

        int[] ports = {1, 2, 3};
        for (int port : ports) {
            from = board.frames.size();
            if (port == 1) {
                manager.startLightTest(true);
            } else if (port == 2) {
                manager.startDisinfectTest(true, true);
            } else {
                manager.startBackgroundTest(true);
            }
            times = new ArrayList<>();
            assertEquals("port " + port, Arrays.asList("1:1", "1:0", "2:1", "2:0", "3:1", "3:0"), writes(board, from, port, 6, times));
            // Each of these tests turns a cell on, turns it off 1000 ms later, and turns the next
            // cell on at once, so the gaps alternate 1000 and 0.
            assertGaps(times, 1000, 0, 1000, 0, 1000);
        }

        from = board.frames.size();
        manager.startHeatTest(true);
        times = new ArrayList<>();
        assertEquals(Arrays.asList("1:1", "2:1", "3:1"), writes(board, from, 4, 3, times));
        // The heat test switches every board on with no gap.
        assertGaps(times, 0, 0);

        from = board.frames.size();
        manager.startAmbientTest(false);
        times = new ArrayList<>();
        assertEquals(Arrays.asList("1:0", "2:0", "3:0"), writes(board, from, 1, 3, times));
        // With false, the ambient test writes 0 to port 1 on each board, 500 ms apart.
        assertGaps(times, 500, 500);
        Rig.idle(700);
        // 700 ms after the last write no fourth write has come, so the test runs one sweep and
        // stops.
        assertEquals("one sweep", 3, writes(board, from, 1, new ArrayList<>()).size());
    }

    @Test
    public void passthroughEchoesUnlessPassingThroughAndSendsItsTestFrame() throws Exception {
        Pty echoing = new Pty();
        // Reads one byte per frame and never replies, so frames records every byte the library
        // sends.
        BoardPeer echoed = new BoardPeer(echoing, 1, frame -> null);
        new SerialPassthrough(false, echoing.libraryEnd);
        echoed.write("abc".getBytes(StandardCharsets.US_ASCII));
        Rig.await("the echo", 10000, () -> echoed.frames.size() == 3);
        // Not passing through, the library echoes each byte back, one frame per byte.
        assertEquals('c', echoed.frames.get(2)[0]);

        Pty passing = new Pty();
        BoardPeer passed = new BoardPeer(passing, 1, frame -> null);
        SerialPassthrough passthrough = new SerialPassthrough(true, passing.libraryEnd);
        passed.write("abc".getBytes(StandardCharsets.US_ASCII));
        Rig.idle(300);
        // Passing through, nothing is echoed within 300 ms.
        assertTrue(passed.frames.isEmpty());
        passthrough.sendTestFrame();
        // The test frame arrives as 10 bytes, each 1.
        Rig.await("the test frame", 10000, () -> passed.frames.size() == 10);
        for (byte[] frame : passed.frames) {
            assertEquals(1, frame[0]);
        }

        // the ports' devices go away: each read fails, and the read threads end
        Rig.reset();
        // Done once no thread of a class named ReadThread is left.
        Rig.await("the read threads to end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("ReadThread")));
    }
}
