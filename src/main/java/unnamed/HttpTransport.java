/*
 * Contract for sending HTTP requests and returning the response body as a string.
 * AndroidHttpTransport implements it and signals failures with unchecked exceptions.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * HTTP请求的发送方式，返回响应内容。
 */
public interface HttpTransport {

    /**
     * Parameters travel in the URL; AndroidHttpTransport appends them URL-encoded.
     */
    String get(String url, Map<String, String> params);

    /**
     * 以表单方式提交参数。
     */
    String post(String url, Map<String, String> params);

    /**
     * 以JSON方式提交请求体。
     */
    String postJson(String url, String json);

    /**
     * 以multipart/form-data方式提交参数和文件。
     */
    String postFiles(String url, Map<String, String> params, Map<String, FileParam> files);

    /**
     * 同postFiles，一个参数名可带多个文件。
     */
    String postFileLists(String url, Map<String, String> params, Map<String, List<FileParam>> files);
}
