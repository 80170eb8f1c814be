/*
 * Adapts SimpleBoardProtocol to a board that reports three goods slots. It returns a board-check
 * timeout of 30*1000, reads goods with status value 0x03 instead of 0x01, and decodes the reply
 * into three statuses with the first and last swapped.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.SerialPortRequestData;

@SuppressWarnings("all")
public class GoodsReorderBoardProtocol extends SimpleBoardProtocol
{
    public GoodsReorderBoardProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boardList) {
        super(callback, portName, baudRate, boardList);
    }

    @Override
    protected int getBoardCheckTimeout(){
        return 30*1000;
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        return buildSimpleRequest(boardNo, true, (byte) 0x02,
                (byte) 0x03, CommandType.COMMAND_READ_GOODS_STATUS);
    }

    @Override
    protected void setGoodsStatus(SerialPortRequestData requestData){
        GoodsStatus[]goodsStatus = new GoodsStatus[3];
        byte[] data = requestData.getReceiveData();
        int offset = 4;
        int index = 0;
        // Reads reply bytes 4, 6 and 8 (offset steps by 2 while below 9), one slot each, with 0x01
        // meaning goods present.
        while (offset < 9){
            goodsStatus[index] = data[offset] == 0x01
                    ? GoodsStatus.HAS_GOODS
                    : GoodsStatus.DO_NOT_HAVE_GOODS;
            index += 1;
            offset += 2;
        }

        // Swaps slots 0 and 2, so the list starts with byte 8's status and ends with byte 4's.
        GoodsStatus first = goodsStatus[0];
        goodsStatus[0] = goodsStatus[2];
        goodsStatus[2] = first;

        requestData.setGoodsStatusList(goodsStatus);
        requestData.setGoodsStatusCount(3);
    }
}
