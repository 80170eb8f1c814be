package unnamed;

/**
 * Requested door action. OTHER is anything that is neither open nor close.
 */
public enum DoorAction {

    /**
     * 打开
     */
    OPEN,

    /**
     * 关闭
     */
    CLOSE,

    /**
     * 其他
     */
    OTHER,

}
