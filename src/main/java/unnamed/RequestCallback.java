/*
 * Events reported by SerialBoardController: a request that got a reply, a request that failed
 * (timeouts and offline boards), and the end of each board-check round with the board numbers that
 * answered.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.serialport.model.SerialPortRequestData;

public interface RequestCallback {

    void onRequestCompleted(SerialPortRequestData requestData);

    void onRequestFailed(SerialPortRequestData requestData, ErrorCode errorCode);

    void onBoardCheckFinished(List<Integer> onlineBoards);

}
