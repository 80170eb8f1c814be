/*
 * Result or error code carrying optional arguments, returned data and an exception. Equality and
 * the hash use only the code and the arguments, never data or exception. The hash is computed once
 * in the constructor and only changes through setHash.
 */
package unnamed;

import java.util.Arrays;

public class ResultCode {
    public int code; //错误码
    protected Object[] args; //参数
    protected Object data; //返回的数据
    protected Exception exception; // 错误对应的异常信息

    protected int hash;//只比较code码和args 不比较 data

    public ResultCode(int code, Object[] args) {
        this.code = code;
        this.args = args;
        //同时计算hash值
        hash = this.getCode();

        if (args != null) {
            for (Object obj : args) {
                if (obj != null) {
                    hash = hash * 29 + obj.hashCode();
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof ResultCode)) {
            return false;
        }
        ResultCode rc = (ResultCode) obj;
        if (this.getCode() == rc.getCode()) {
            // Arrays.equals compares element by element and treats two null arrays as equal; null
            // elements still count by position here, even though the hash skips them.
            return Arrays.equals(this.args, rc.getArgs());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        // Produces e.g. "code=5{a,2,}"; null arguments are skipped and a trailing comma is kept.
        StringBuffer sb = new StringBuffer("code=");
        sb.append(code);
        sb.append("{");
        if (this.args != null) {
            for (Object obj : this.args) {
                if (obj != null) {
                    sb.append(obj.toString()).append(",");
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    /**
     * Returns null when args is null or the index is past the end; a negative index still reaches
     * the array access and throws.
     */
    public Object getArg(int index){
        if (args != null && args.length > index){
            return args[index];
        }
        return null;
    }

}
