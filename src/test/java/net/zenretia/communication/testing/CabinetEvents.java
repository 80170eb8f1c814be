/*
 * Listener that records each event the façade reports, as text or as a list copy, in synchronized
 * lists that tests poll from the main thread while the library reports from others. lastIot tells
 * whether the latest IoT status matches the given one.
 */
package net.zenretia.communication.testing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.out.CabinetTransactionEventListener;
import net.zenretia.communication.out.DoorStatus;

/** The embedding app's listener: keeps every event the façade reports. */
public class CabinetEvents implements CabinetTransactionEventListener {
    public final List<Boolean> iot = Collections.synchronizedList(new ArrayList<>());
    public final List<String> doors = Collections.synchronizedList(new ArrayList<>());
    public final List<List<Integer>> boardChecks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onIotConnectStatusChanged(boolean status) {
        iot.add(status);
    }

    @Override
    public void onDoorStatusChanged(int boardIndex, DoorStatus status) {
        // A door event is kept as the board index, a space, and DoorStatus's toString, so tests
        // compare plain strings.
        doors.add(boardIndex + " " + status);
    }

    @Override
    public void onBoardChecked(List<Integer> boardNumber) {
        // The list is copied, so later changes to the caller's list do not alter what was
        // recorded.
        boardChecks.add(new ArrayList<>(boardNumber));
    }

    @Override
    public void onError(int errorType, ErrorCode errorCode) {
        // Errors are kept as type, code and message joined by spaces.
        errors.add(errorType + " " + errorCode.getErrorCode() + " " + errorCode.getErrorMessage());
    }

    public boolean lastIot(boolean connected) {
        // The lock keeps the emptiness check, size and get as one step against adds from other
        // threads.
        synchronized (iot) {
            return !iot.isEmpty() && iot.get(iot.size() - 1) == connected;
        }
    }
}
