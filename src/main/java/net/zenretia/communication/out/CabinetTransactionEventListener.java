/*
 * Callbacks a cabinet user receives: IoT connection changes, per-board open or closed doors,
 * checked board numbers, and errors.
 */
package net.zenretia.communication.out;

import java.util.List;

import net.zenretia.communication.error.ErrorCode;

public interface CabinetTransactionEventListener {
    void onIotConnectStatusChanged(boolean status);

    void onDoorStatusChanged(int boardIndex, net.zenretia.communication.out.DoorStatus status);

    void onBoardChecked(List<Integer> boardNumber);

    void onError(int errorType, ErrorCode errorCode);
}
