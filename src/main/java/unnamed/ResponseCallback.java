/*
 * Base callback whose onResponse ignores the text; subclasses such as ResponseParser override it.
 */
package unnamed;

/**
 * 接收ApiClient请求的响应内容，默认不做处理。
 */
public class ResponseCallback {

    public void onResponse(String json) {
    }
}
