/*
 * Sends HTTP requests through HttpURLConnection and returns the response body decoded as UTF-8.
 * The public methods only build a body and content type: a query string, form text, JSON bytes or
 * an in-memory multipart body. All of them funnel into request, which applies the shared headers,
 * writes the body, checks the status and reads the reply.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zenretia.communication.library.utils.StringUtils;

/**
 * 基于HttpURLConnection的HTTP Transport。超时抛出RequestTimeoutException，HTTP错误状态抛出
 * RemoteServerError，其它网络错误抛出以原异常为cause的RpcError。
 */
public class AndroidHttpTransport implements HttpTransport {

    /**
     * Used for both the connect and the read timeout. The read limit applies to each wait for
     * data, not to the whole exchange.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Extra headers sent with every later request; a second addHeader with the same name replaces
     * the first. A Content-Type put here is overridden when a request has a body, because request
     * sets it after these.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public AndroidHttpTransport(Context context) {
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String get(String url, Map<String, String> params) {
        // Parameters are URL-encoded and appended after ?, or after & if the url already has a ?.
        return request("GET", StringUtils.buildQueryString(url, params, true), null, null);
    }

    @Override
    public String post(String url, Map<String, String> params) {
        // Building onto an empty url yields "?a=1&b=2", so the leading ? is dropped to leave the
        // form body "a=1&b=2". With no params the body is empty, but it is still sent as a POST
        // with a body.
        String query = StringUtils.buildQueryString("", params, true);
        String body = query.startsWith("?") ? query.substring(1) : query;
        return request("POST", url, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String postJson(String url, String json) {
        return request("POST", url, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String postFiles(String url, Map<String, String> params, Map<String, FileParam> files) {
        // Each single file becomes a one-element list, so both upload methods share postFileLists.
        Map<String, List<FileParam>> fileLists = new HashMap<String, List<FileParam>>();
        if (files != null) {
            for (Map.Entry<String, FileParam> entry : files.entrySet()) {
                fileLists.put(entry.getKey(), Collections.singletonList(entry.getValue()));
            }
        }
        return postFileLists(url, params, fileLists);
    }

    @Override
    public String postFileLists(String url, Map<String, String> params, Map<String, List<FileParam>> files) {
        // A random UUID serves as the part delimiter, text unlikely to appear inside the uploaded
        // bytes.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole body, files included, is assembled in memory before connecting, so memory use
        // grows with the total file size.
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writePart(body, boundary, entry.getKey(), null, entry.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (files != null) {
                for (Map.Entry<String, List<FileParam>> entry : files.entrySet()) {
                    for (FileParam file : entry.getValue()) {
                        FileInputStream in = new FileInputStream(file.getFile());
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        BaseDao.copyStream(in, content);
                        in.close();
                        writePart(body, boundary, entry.getKey(), file.getFile().getName(), content.toByteArray());
                    }
                }
            }
            // The closing delimiter ends in two dashes, which marks the last part as finished.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RpcError(e);
        }
        return request("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * Writes one part in this order: the delimiter line, then Content-Disposition with the field
     * name, plus a filename and a binary Content-Type for files. A blank line follows, then the
     * raw bytes, then the CRLF that precedes the next delimiter.
     */
    private void writePart(ByteArrayOutputStream body, String boundary, String name, String fileName, byte[] content) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append("\"\r\n");
            head.append("Content-Type: application/octet-stream");
        }
        head.append("\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private String request(String method, String url, String contentType, byte[] body) {
        try {
            // openConnection does not connect yet, so the method, timeouts and headers set next
            // still take effect.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only requests with a body turn on output and set Content-Type; GET leaves both
            // alone.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            // Statuses from 400 up become RemoteServerError with the server's error text, for
            // example "HTTP 404: not found". It is unchecked, so the IOException handlers below
            // let it pass.
            if (status >= 400) {
                throw new RemoteServerError("HTTP " + status + ": " + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            throw new RequestTimeoutException(e);
        } catch (IOException e) {
            throw new RpcError(e);
        }
    }

    private String read(InputStream in) throws IOException {
        // getErrorStream can be null when the server sent no error body; an empty string keeps the
        // error message well-formed.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BaseDao.copyStream(in, out);
        in.close();
        // Always decoded as UTF-8, whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
