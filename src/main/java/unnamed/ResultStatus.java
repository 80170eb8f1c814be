/*
 * Outcome of an operation: success or error.
 */
package unnamed;

public enum ResultStatus {

    /**
     * 操作成功
     */
    SUCCESS,

    /**
     * 操作失败
     */
    ERROR,

}
