/*
 * Turns requests into JSON text with Gson and hands each to the application's pushMessage together
 * with a topic and request id. Only publish, and publishCells through it, records the request as
 * pending; an AckEvent delivered by EventBus then removes the matching entry and, on success,
 * reports it to the ResultListener. reportStatus, reportDevice and sendAck build their JSON from
 * the request's payload data and leave nothing pending. The constructor registers with EventBus,
 * so unregister must be called when the publisher is dropped.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.iot.model.IotCell;
import net.zenretia.communication.iot.model.IotRequestData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息发布者
 */
public class MessagePublisher {
    /**
     * Written as the Version field of every message built here.
     */
    private final String VERSION = "1.0";

    private ResultListener listener;
    private IotApplication application = IotApplication.getInstance();
    private DeviceConfig config;
    /**
     * Requests sent by publish that wait for an ACK; looked up by request id through
     * IotRequest.equals and removed on the first ACK for that id.
     */
    private List<IotRequest> pendingRequests;

    public MessagePublisher() {
        // 注册事件总线
        EventBus.getDefault().register(this);
        config = new DeviceConfig(application);
        pendingRequests = new ArrayList<>();
    }

    /**
     * 取消事件订阅
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 发送格子信息
     *
     * @param requestId 请求id
     * @param cells     格子信息
     */
    public void publishCells(String requestId, List<IotCell> cells) {
        // Each cell becomes a map of ten fields under the Cells key and goes to the default
        // publish topic; an empty list sends "Cells": [].
        Map<String, Object> params = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (IotCell cell : cells) {
            Map<String, Object> map = new HashMap<>();
            map.put("CellId", cell.getCellId());
            map.put("FrontDoor", cell.getFrontDoor());
            map.put("BackDoor", cell.getBackDoor());
            map.put("FrontLight", cell.getFrontLight());
            map.put("BackLight", cell.getBackLight());
            map.put("Sterilamp", cell.getSterilamp());
            map.put("Freeze", cell.getFreeze());
            map.put("Warm", cell.getWarm());
            map.put("Infrared", cell.getInfrared());
            map.put("CellStatus", cell.getCellStatus());
            list.add(map);
        }
        params.put("Cells", list);
        publish(requestId, IotApplication.PUB_TOPIC, params);
    }

    /**
     * 发送请求，记录等待回复的消息信息
     */
    public void publish(String requestId, String topic, Map<String, Object> params) {
        IotRequest iotRequest = new IotRequest();
        iotRequest.setRequestId(requestId);
        iotRequest.setTopic(topic);
        // Only the id and topic are kept; the entry stays in the list until an ACK with the same
        // id is handled.
        pendingRequests.add(iotRequest);

        // These keys are written into the caller's map itself, replacing any entries with the same
        // names; product key and device name come from DeviceConfig.
        params.put("RequestId", requestId);
        params.put("Version", VERSION);
        params.put("ProductKey", config.getProductKey());
        params.put("DeviceName", config.getDeviceName());

        Gson gson = new Gson();
        application.pushMessage(topic, requestId, gson.toJson(params));
    }

    /**
     * 发送单个格子状态变化消息
     */
    public void reportStatus(IotRequest request) {
        IotRequestData requestData = request.getRequestData();
        JsonObject jsonObject = new JsonObject();
        // The common fields come from the payload, not from DeviceConfig; the business code then
        // picks extra fields, e.g. "1002" adds Longitude and Latitude, and a code not listed sends
        // only these seven.
        jsonObject.addProperty("RequestId", requestData.getRequestId());
        jsonObject.addProperty("BusinessId", requestData.getBusinessId());
        jsonObject.addProperty("Command", requestData.getCommand());
        jsonObject.addProperty("Version", VERSION);
        jsonObject.addProperty("BusinessCode", requestData.getBusinessCode());
        jsonObject.addProperty("ProductKey", requestData.getProductKey());
        jsonObject.addProperty("DeviceName", requestData.getDeviceName());
        // Each branch calls equals on the business code, so the payload must carry one.
        if (requestData.getBusinessCode().equals("1001")) {
            jsonObject.addProperty("ExceptionMsg", requestData.getExceptionMessage());
        } else if (requestData.getBusinessCode().equals("1002")) {
            jsonObject.addProperty("Longitude", requestData.getLongitude());
            jsonObject.addProperty("Latitude", requestData.getLatitude());
        } else if (requestData.getBusinessCode().equals("1004") ||
                requestData.getBusinessCode().equals("1005")) {
            jsonObject.addProperty("CellId", requestData.getCellId());
            // E.g. code "1004" with withGoodsStatus true sends CellId and GoodsStatus; with it
            // false, only CellId.
            if (request.isWithGoodsStatus()) {
                jsonObject.addProperty("GoodsStatus", requestData.getGoodsStatus());
            }
        } else if (requestData.getBusinessCode().equals("1008") ||
                requestData.getBusinessCode().equals("1009") ||
                requestData.getBusinessCode().equals("1006") ||
                requestData.getBusinessCode().equals("1007")) {
            jsonObject.addProperty("BarCode", requestData.getBarCode());
        } else if (requestData.getBusinessCode().equals("1010")) {
            jsonObject.addProperty("CellId", requestData.getCellId());
            if (request.isWithGoodsStatus()) {
                jsonObject.addProperty("GoodsStatus", requestData.getGoodsStatus());
            }
        }
        Gson gson = new Gson();
        application.pushMessage(request.getTopic(), requestData.getRequestId(), gson.toJson(jsonObject));
    }

    /**
     * 设备状态更新消息
     */
    public void reportDevice(IotRequest request) {
        IotRequestData requestData = request.getRequestData();
        JsonObject jsonObject = new JsonObject();
        // Builds a nested message: the common fields at the top, then a Device object with product
        // key, device name and a Cells array, all taken from the payload's device rather than from
        // DeviceConfig.
        jsonObject.addProperty("RequestId", requestData.getRequestId());
        jsonObject.addProperty("BusinessId", requestData.getBusinessId());
        jsonObject.addProperty("Command", requestData.getCommand());
        jsonObject.addProperty("Version", VERSION);

        JsonObject device = new JsonObject();
        device.addProperty("ProductKey", requestData.getDevice().getProductKey());
        device.addProperty("DeviceName", requestData.getDevice().getDeviceName());

        JsonArray cells = new JsonArray();
        for (IotCell cell : requestData.getDevice().getCells()) {
            JsonObject cellObj = new JsonObject();
            // Each cell always gets CellId and FrontDoor; the two fields below are added only when
            // withGoodsStatus is set.
            cellObj.addProperty("CellId", cell.getCellId());
            cellObj.addProperty("FrontDoor", cell.getFrontDoor());
            if (request.isWithGoodsStatus()) {
                cellObj.addProperty("Infrared", cell.getInfrared());
                cellObj.addProperty("GoodsStatus", cell.getInfrared());
            }
            cells.add(cellObj);
        }
        device.add("Cells", cells);
        jsonObject.add("Device", device);

        Gson gson = new Gson();
        application.pushMessage(request.getTopic(), requestData.getRequestId(), gson.toJson(jsonObject));
    }

    /**
     * 发送ACK
     */
    public void sendAck(IotRequest request) {
        JsonObject jsonObject = new JsonObject();

        // Echoes the received command and request id; for requests built by RequestFactory,
        // getRequestId and the payload's request id hold the same value.
        jsonObject.addProperty("Command", request.getRequestData().getCommand());
        jsonObject.addProperty("Version", VERSION);
        jsonObject.addProperty("RequestId", request.getRequestId());

        Gson gson = new Gson();
        application.pushMessage(request.getTopic(), request.getRequestData().getRequestId(), gson.toJson(jsonObject));
    }

    /**
     * 订阅ACK事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAck(AckEvent event) {
        if (event != null) {
            // Runs on the main thread; the probe request carries only the id, and if a pending
            // entry matches, that entry, with its topic, replaces the probe and leaves the list.
            IotRequest iotRequest = new IotRequest();
            iotRequest.setRequestId(event.requestId);
            if (pendingRequests.contains(iotRequest)) {
                iotRequest = pendingRequests.get(pendingRequests.indexOf(iotRequest));
                pendingRequests.remove(iotRequest);
            }
            // The listener hears only successful ACKs, and for an id that was never pending it
            // gets the bare probe with a null topic.
            if (event.success && this.listener != null) {
                this.listener.onResult(iotRequest, event.success);
            }
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 发送结果监听器
     */
    public interface ResultListener {
        /**
         * 发送结果
         */
        void onResult(IotRequest request, boolean success);
    }
}
