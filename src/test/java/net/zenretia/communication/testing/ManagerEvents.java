/*
 * TransactionCallback that records IoT status, scanned codes, code feedback, door changes and
 * board checks in synchronized lists, as strings or list copies, for tests to poll. The cell,
 * status-read, goods-change and error callbacks record nothing, so those events leave no trace
 * here.
 */
package net.zenretia.communication.testing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.iot.model.IotRequestData;

import unnamed.DoorGoodsStatus;
import unnamed.DoorStatus;
import unnamed.GoodsStatus;
import unnamed.TransactionManager;

/** An embedding app's TransactionCallback: keeps the events TransactionManager reports. */
public class ManagerEvents implements TransactionManager.TransactionCallback {
    public final List<Boolean> iot = Collections.synchronizedList(new ArrayList<>());
    public final List<String> doors = Collections.synchronizedList(new ArrayList<>());
    public final List<String> scans = Collections.synchronizedList(new ArrayList<>());
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    public final List<List<Integer>> boardChecks = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onIotConnectStatusChanged(boolean connected) {
        iot.add(connected);
    }

    /**
     * Cell status arrays are ignored.
     */
    @Override
    public void onCellStatusChanged(DoorGoodsStatus[] cells) {
    }

    @Override
    public void onScanCode(String code) {
        scans.add(code);
    }

    @Override
    public void onCodeFeedback(IotRequestData data) {
        // Feedback is kept as business code, code and message joined by spaces, so one string
        // comparison checks all three.
        feedback.add(data.getBusinessCode() + " " + data.getCode() + " " + data.getMsg());
    }

    @Override
    public void onDoorStatusRead(DoorStatus[] statuses, int count) {
    }

    @Override
    public void onGoodsStatusRead(GoodsStatus[] statuses, int count) {
    }

    @Override
    public void onDoorStatusChanged(int cellNo, DoorStatus door) {
        // Kept as the cell number, a space, and the door's toString.
        doors.add(cellNo + " " + door);
    }

    @Override
    public void onGoodsStatusChanged(int index, GoodsStatus[] statuses, int count) {
    }

    @Override
    public void onBoardChecked(List<Integer> boards) {
        // The list is copied, so the record stays fixed if the caller reuses its list.
        boardChecks.add(new ArrayList<>(boards));
    }

    /**
     * Errors are not recorded, unlike CabinetEvents.
     */
    @Override
    public void onError(int cellNo, ErrorCode errorCode) {
    }
}
