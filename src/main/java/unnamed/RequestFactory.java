/*
 * Builds IotRequest objects from parsed payload data and applies control commands to a cell's
 * stored state.
 */
package unnamed;

import net.zenretia.communication.iot.model.IotCell;
import net.zenretia.communication.iot.model.IotRequestData;

/**
 * 请求工厂
 */
public class RequestFactory {

    /**
     * The request id is copied from the payload, so IotRequest.equals and the receiver's duplicate
     * check compare the payload's own id.
     */
    public static IotRequest buildRequest(String topic, IotRequestData responseData) {
        IotRequest request = new IotRequest();
        request.setRequestId(responseData.getRequestId());
        request.setTopic(topic);
        request.setRequestData(responseData);
        return request;
    }

    /**
     * 操作命令对cells的直接影响
     */
    public static void applyControl(IotCell cell, CommandType commandType, boolean isOpen) {
        // Open maps to 1 and close to 2, e.g. COMMAND_CONTROL_HEATING with isOpen false sets warm
        // to 2; any other command leaves the cell unchanged.
        switch (commandType) {
            case COMMAND_CONTROL_DOOR: //开关柜门
                cell.setFrontDoor(isOpen ? 1 : 2);
                break;
            case COMMAND_CONTROL_LIGHT: //开关灯
                // The light command sets the flood light.
                cell.setFloodLight(isOpen ? 1 : 2);
                break;
            case COMMAND_CONTROL_DISINFECT_LIGHT: //开关消毒灯
                cell.setSterilamp(isOpen ? 1 : 2);
                break;
            case COMMAND_CONTROL_BACKGROUND_LIGHT: //开关背光灯
                cell.setBackLight(isOpen ? 1 : 2);
                break;
            case COMMAND_CONTROL_HEATING: //加热
                cell.setWarm(isOpen ? 1 : 2);
                break;
            case COMMAND_CONTROL_FREEZING: //制冷
                cell.setFreeze(isOpen ? 1 : 2);
                break;
            default:
                break;
        }

    }
}
