/*
 * Unchecked exception that carries an optional detail text beside its message; toString appends
 * it, printing "Description: null" when none was set.
 */
package unnamed;

/**
 * 异常类
 */
public class IotException extends RuntimeException {
    private String detail;

    public IotException() {
        super();
    }

    public IotException(String message) {
        super(message);
    }

    public IotException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        String msg = super.toString();
        // E.g. new IotException("x", "y") prints "unnamed.IotException: x, Description: y".
        return msg + ", Description: " + detail;
    }
}
