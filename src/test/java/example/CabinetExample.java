/*
 * Runs the library end to end as an app would. It sets where the MQTT broker and the platform are
 * reached, starts a cabinet on a serial port, and issues cell and light commands with pauses
 * between them. It then prints the door states and answering boards and idles so that incoming
 * commands are served. The listener only prints, and nothing is asserted. Each pause runs the main
 * looper, where the library's replies and timers are handled.
 */
package example;

import java.util.List;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.out.CabinetTransaction;
import net.zenretia.communication.out.CabinetTransactionEventListener;
import net.zenretia.communication.out.CellStatus;
import net.zenretia.communication.out.DoorStatus;
import net.zenretia.communication.testing.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the embedding app: starts a cabinet, opens cells, switches the lights and prints what the
 * library reports, then keeps running so that platform commands sent meanwhile are served.
 * example/run.sh starts it with the broker, the pty pair and the stand-ins it needs; it is not
 * part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetExample {

    /**
     * Prints every callback; the connection line also prints IotApplication.SUB_TOPIC.
     */
    private final CabinetTransactionEventListener printer = new CabinetTransactionEventListener() {
        @Override
        public void onIotConnectStatusChanged(boolean status) {
            System.out.println("iot connected: " + status + ", commands on " + IotApplication.SUB_TOPIC);
        }

        @Override
        public void onDoorStatusChanged(int boardIndex, DoorStatus status) {
            System.out.println("door " + boardIndex + ": " + status);
        }

        @Override
        public void onBoardChecked(List<Integer> boardNumber) {
            System.out.println("boards answering: " + boardNumber);
        }

        @Override
        public void onError(int errorType, ErrorCode errorCode) {
            System.out.println("error on cell " + errorType + ": " + errorCode.getErrorCode() + " " + errorCode.getErrorMessage());
        }
    };

    @Test
    public void run() {
        // System.getProperty gives null when a key is unset, and setProperty rejects a null value.
        // The run therefore needs example.broker and example.platformPort passed in.
        System.setProperty("iot.mqtt.broker", System.getProperty("example.broker"));
        // HTTP calls go through a proxy on localhost at the platform port, so platform requests
        // reach whatever listens there.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", System.getProperty("example.platformPort"));
        // Cell count defaults to 3 when example.cells is unset.
        int cells = Integer.parseInt(System.getProperty("example.cells", "3"));

        CabinetTransaction cabinet = CabinetTransaction.getInstance();
        System.out.println("device name: " + CabinetTransaction.getDeviceName());
        cabinet.start("pkExample", System.getProperty("example.port"), false, cells, printer);
        // Three seconds let the start's board check and connection proceed before the first
        // command.
        run(3);
        cabinet.openCell(1);
        run(1);
        cabinet.openAllCell();
        run(2);
        cabinet.controlAllLight(true);
        run(2);
        StringBuilder doors = new StringBuilder();
        for (CellStatus status : cabinet.getCellStatusList()) {
            doors.append(status.getDoorStatus()).append(' ');
        }
        System.out.println("cells: " + doors);
        System.out.println("boards: " + cabinet.getBoardNumberList());
        // Final idle, 30 seconds unless example.seconds says otherwise, during which platform
        // commands are served.
        run(Integer.parseInt(System.getProperty("example.seconds", "30")));
    }

    /** Lets the app run for the given seconds, the main looper's clock moving with real time. */
    private static void run(int seconds) {
        // The long literal keeps seconds * 1000 from overflowing int on long runs.
        Rig.idle(seconds * 1000L);
    }
}
