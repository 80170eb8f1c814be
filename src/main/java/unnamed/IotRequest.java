/*
 * Holds one outgoing or incoming message: its request id, topic, parsed payload and two flags. Two
 * requests are equal when their request ids match, which MessagePublisher relies on to find a
 * pending request from an ACK's id.
 */
package unnamed;

import net.zenretia.communication.iot.model.IotRequestData;

public class IotRequest {
    private String requestId;
    private String topic;
    private IotRequestData requestData;
    private boolean needAck;
    private boolean withGoodsStatus;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public IotRequestData getRequestData() {
        return requestData;
    }

    public void setRequestData(IotRequestData requestData) {
        this.requestData = requestData;
    }

    @Override
    public boolean equals(Object o) {
        //null不等于任何事物
        if (o == null) {
            return false;
        }
        //不同类型
        if (!(o instanceof IotRequest)) {
            return false;
        }

        // A null id never equals anything, not even the same object, so a request without an id
        // can't be found in a list by contains or indexOf.
        if (this.requestId == null) {
            return false;
        }

        IotRequest request = (IotRequest) o;
        if (request.getRequestId() == null) {
            return false;
        }
        return request.getRequestId().equals(this.requestId);
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    /**
     * When true, reportStatus adds GoodsStatus for the cell business codes and reportDevice adds
     * two extra fields per cell.
     */
    public boolean isWithGoodsStatus() {
        return withGoodsStatus;
    }

    public void setWithGoodsStatus(boolean withGoodsStatus) {
        this.withGoodsStatus = withGoodsStatus;
    }
}
