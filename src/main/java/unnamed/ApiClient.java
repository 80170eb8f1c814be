package unnamed;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenretia.communication.library.utils.LogUtils;
import net.zenretia.communication.library.utils.StringUtils;

/**
 * 针对RESTful API访问封装的helper类。
 * 
 */
public class ApiClient {

  /**
   * The runtime class name is used, so a subclass logs under its own name.
   */
  private String        logTag = this.getClass().getName();

  /**
   * HTTP Transport.
   */
  private HttpTransport transport;

  /**
   * 构造函数。
   */
  public ApiClient(Context context) {
    // configure runs from inside this constructor, so a subclass override runs before the
    // subclass's own field initializers.
    AndroidHttpTransport tr = new AndroidHttpTransport(context);
    // The transport is configured before it is stored, so the accept header is in place before any
    // request.
    configure(tr);
    this.transport = tr;
  }

  /**
   * 提供子类对AndroidHttpTransport进行定制的方法。
   * 
   * @param transport
   */
  protected void configure(AndroidHttpTransport transport) {
    // 标准化请求头accept设定
    transport.addHeader("accept", "application/json");
  }

  /**
   * This constructor skips configure, so the given transport gets no accept header from this
   * class.
   */
  public ApiClient(HttpTransport transport) {
    this.transport = transport;
  }

  /**
   * The replacement transport is used as given; configure is not applied to it.
   */
  public void setTransport(HttpTransport transport) {
    this.transport = transport;
  }

  /**
   * 将子类指定的相对URL转换成完整的URL地址。默认情况下不对url进行任何转换。
   */
  protected String resolveUrl(String url) {
    return url;
  }

  /**
   * 返回要加入到请求中的默认参数。
   */
  protected Map<String, String> getDefaultParams() {
    // Null means there are no default parameters, and mergeParams then returns the filtered
    // parameters unchanged.
    return null;
  }

  /**
   * 将默认参数和指定参数进行合并。
   */
  private Map<String, String> mergeParams(Map<String, String> params) {
    // Filtering runs first, so defaults added below are never filtered.
    Map<String, String> ps = filterParams(params);

    // 获取默认参数并将所有的参数合并。
    Map<String, String> dps = getDefaultParams();
    if (dps == null) {
      // Without defaults, the result may still be null, and that null is handed to the transport.
      return ps;
    }

    if (ps == null) {
      // With no request parameters, the map returned by getDefaultParams itself is sent.
      ps = dps;
    } else {
      // Defaults win on equal keys. For example, {a=1, page=2} merged with {page=1} gives {a=1,
      // page=1}. With the default filterParams this writes into the caller's map, so an
      // unmodifiable map throws here.
      ps.putAll(dps);
    }

    return ps;
  }

  /**
   * 子类覆写本方法对参数进行过滤。
   */
  protected Map<String, String> filterParams(Map<String, String> params) {
    return params;
  }

  /**
   * 通过对RESTful服务的GET请求，取得JSON对象。
   * 
   * @param <P> 返回的Java对象的类型。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param clazz 要转换到目标类类型。
   * @return 转换后的目标类的Java对象。
   */
  public <P> P getObject(String url, Map<String, String> params, Class<P> clazz) {
    // createParser runs twice and only the second result is used. Null falls back to a plain
    // ResponseParser for clazz.
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    // getJson returns nothing; the parser holds the result after its callback has run.
    getJson(url, params, parser);

    return parser.getResult();
  }

  /**
   * 通过对RESTful服务的GET请求，取得JSON对象。
   * 
   * @param <P> 返回的Java对象的类型。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param parser 响应解析器。
   * @return 转换后的目标类的Java对象。
   */
  public <P> P getObjectInto(String url, Map<String, String> params, ResponseParser<P> parser) {
    getJson(url, params, parser);
    return parser.getResult();
  }

  /**
   * 通过对RESTful服务的GET请求，取得JSON列表。
   * 
   * @param <P> 返回的Java对象的类型列表。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param clazz 要转换到目标类类型。
   * @return 转换后的目标类列表的Java对象。
   */
  public <P> List<P> getList(String url, Map<String, String> params, Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    getJson(url, params, parser);
    return parser.getResultList();
  }

  /**
   * 通过对RESTful服务的GET请求，取得JSON列表。
   * 
   * @param <P> 返回的Java对象的类型列表。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param parser 响应解析器。
   * @return 转换后的目标类列表的Java对象。
   */
  public <P> List<P> getListInto(String url, Map<String, String> params, ResponseParser<P> parser) {
    getJson(url, params, parser);
    return parser.getResultList();
  }

  /**
   * 通过对RESTful服务的GET请求，取得Page<JSON>。
   * 
   * @param <P> 返回的Java对象的类型列表。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param pagination 取得指定页需要的分页类，不需要分页的场景传null。
   * @param clazz 要转换到目标类类型。
   * @return 转换后的目标类列表的Java对象。
   */
  public <P extends BaseModel> PageResult<P> getPage(String url, Map<String, String> params, Pagination pagination,
      Class<P> clazz) {
    // "page" is put into the caller's map and replaces any existing value. A default "page"
    // parameter would still override it in mergeParams.
    if (pagination != null) {
      if (params != null) {
        params.put("page", String.valueOf(pagination.getPage()));
      } else {
        // A fresh map is used when params is null, so the page number is still sent.
        params = new HashMap<String, String>();
        params.put("page", String.valueOf(pagination.getPage()));
      }
    }

    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    getJson(url, params, parser);

    // The items and pagination both come from the same parser, after the response is delivered.
    PageResult<P> page = new PageResult<P>();
    page.setItems(parser.getResultList());
    page.setPagination(parser.getPagination());

    return page;
  }

  /**
   * 通过对RESTful服务的GET请求，取得Page<JSON>。
   * 
   * @param <P> 返回的Java对象的类型列表。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param pagination 取得指定页需要的分页类，不需要分页的场景传null。
   * @param parser 响应解析器。
   * @return 转换后的目标类列表的Java对象。
   */
  public <P> PageResult<P> getPageInto(String url, Map<String, String> params, Pagination pagination,
      ResponseParser<P> parser) {
    if (pagination != null) {
      if (params != null) {
        params.put("page", String.valueOf(pagination.getPage()));
      } else {
        params = new HashMap<String, String>();
        params.put("page", String.valueOf(pagination.getPage()));
      }
    }

    getJson(url, params, parser);

    PageResult<P> page = new PageResult<P>();
    page.setItems(parser.getResultList());
    page.setPagination(parser.getPagination());

    return page;
  }

  /**
   * 通过对RESTful服务的GET请求，取得JSON对象。返回的JSON直接映射成java对象。
   * 
   * @param <P> 返回的Java对象的类型。
   * @param url 基本url。子类可以覆写resolveUrl方法进行转换。
   * @param params 要加入到请求中的参数。
   * @param clazz 要转换到目标类类型。
   * @return 转换后的目标类的Java对象。
   */
  public <P> P getObjectDirect(String url, Map<String, String> params, Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);
    getJson(url, params, parser);

    return parser.getResult();
  }

  /**
   * 以GET方式向指定的URL请求，并将返回的JSON交给<code>ResponseCallback</code>进行解析。
   * 
   * @param url URL地址。
   * @param params 参数。
   * @param callback 响应处理类。
   */
  public void getJson(String url, Map<String, String> params, ResponseCallback callback) {
    url = resolveUrl(url);
    // The URL is logged before defaults are merged, so default parameters do not appear in this
    // line.
    LogUtils.d(logTag, "Request url: " + StringUtils.buildQueryString(url, params, false));
    // 加入默认参数。
    params = mergeParams(params);
    // The body is returned directly, so this call runs on the calling thread until the transport
    // returns.
    String json = transport.get(url, params);

    // 回调ResponseCallback，如果ResponseCallback为null，默认会构造一个空的ResponseCallback。
    if (callback == null) {
      // deliverResponse also ignores a null callback. This replacement only means a
      // ResponseCallback always receives the body.
      callback = new ResponseCallback();
    }
    LogUtils.d(logTag, "Loaded JSON: " + json);
    deliverResponse(json, callback);
  }

  /**
   * 以POST方式向指定的远程服务请求，并将返回的JSON映射成指定的类。
   * 
   * @param url URL地址。
   * @param params 参数。
   * @param clazz 转换的类型。
   * @return 转换后的java对象。
   */
  public <P> P postObject(String url, Map<String, String> params, Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    postJson(url, params, parser);
    return parser.getResult();
  }

  /**
   * 以POST方式向指定的远程服务请求，并将返回的JSON交给<code>ResponseCallback</code>进行解析。
   * 
   * @param url URL地址。
   * @param params 参数。
   * @param callback 响应处理类。
   */
  public void postJson(String url, Map<String, String> params, ResponseCallback callback) {
    url = resolveUrl(url);
    LogUtils.d(logTag, "Request url:" + StringUtils.buildQueryString(url, params, false));
    // 加入默认参数。
    params = mergeParams(params);
    String json = transport.post(url, params);

    // 回调ResponseCallback，如果ResponseCallback为null，默认会构造一个空的ResponseCallback。
    if (callback == null) {
      callback = new ResponseCallback();
    }
    LogUtils.d(logTag, "Loaded JSON: " + json);
    deliverResponse(json, callback);
  }

  /**
   * 以POST方式提交JSON对象
   * 
   * @param url
   * @param json
   * @param clazz
   * @return
   */
  public <P> P postJsonBody(String url, JsonObject json, Class<P> clazz) {

    // Unlike the map-based calls, neither filterParams nor the default parameters are applied
    // here. json must not be null.
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    String restUrl = resolveUrl(url);
    LogUtils.d(logTag, "Request url: " + restUrl + ", json = " + json.toString());

    String jsonRes = transport.postJson(restUrl, json.toString());

    LogUtils.d(logTag, "response = " + jsonRes);

    deliverResponse(jsonRes, parser);

    return parser.getResult();
  }

  /**
   * 向指定的远程服务提交字符串内容，并将返回的JSON映射成指定的类。
   * 
   * @param url URL地址。
   * @param body String。
   * @param clazz 转换的类型。
   * @return 转换后的java对象。
   */
  public <P> P postRaw(String url, String body, Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);

    url = resolveUrl(url);
    // The body is sent as is, with no default parameters, and the URL is logged only after the
    // request returns.
    String json = transport.postJson(url, body);
    LogUtils.d(logTag, "Request url: " + url);
    deliverResponse(json, parser);
    return parser.getResult();
  }

  /**
   * 将文件通过POST方式上传到服务器。
   * 
   * @param url 地址。
   * @param params 普通参数。
   * @param files 文件。
   * @param callback 处理响应的类。
   */
  public void uploadFiles(String url, Map<String, String> params, Map<String, FileParam> files, ResponseCallback callback) {
    url = resolveUrl(url);
    // 加入默认参数。
    Map<String, String> allParams = mergeParams(params);
    String json = transport.postFiles(url, allParams, files);
    LogUtils.d(logTag, "Request url: " + url);
    if (params != null) {
      LogUtils.d(logTag, params.toString());
    }

    // 回调ResponseCallback，如果ResponseCallback为null，默认会构造一个空的ResponseCallback。
    if (callback == null) {
      callback = new ResponseCallback();
    }

    LogUtils.d(logTag, "Loaded JSON: " + json);

    // 将结果交给callback进行分析。
    deliverResponse(json, callback);
  }

  /**
   * 将文件通过POST方式上传到服务器。
   * 
   * @param url 地址。
   * @param params 普通参数。
   * @param files 文件列表。
   * @param clazz 转换的类型。
   */
  public <P> P uploadFilesObject(String url, Map<String, String> params, Map<String, FileParam> files,
      Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);
    uploadFiles(url, params, files, parser);

    return parser.getResult();
  }

  /**
   * 将多文件（服务器端使用数组接收的）通过POST方式上传到服务器
   * 
   * @param url 地址。
   * @param params 普通参数。
   * @param files 文件。
   * @param callback 处理响应的类。
   */
  public void uploadFileLists(String url, Map<String, String> params, Map<String, List<FileParam>> files, ResponseCallback callback) {
    url = resolveUrl(url);
    // 加入默认参数。
    Map<String, String> allParams = mergeParams(params);
    // Same flow as uploadFiles, except that each key may carry several files.
    String json = transport.postFileLists(url, allParams, files);
    LogUtils.d(logTag, "Request url: " + url);
    if (params != null) {
      LogUtils.d(logTag, params.toString());
    }

    // 回调ResponseCallback，如果ResponseCallback为null，默认会构造一个空的ResponseCallback。
    if (callback == null) {
      callback = new ResponseCallback();
    }

    LogUtils.d(logTag, "Loaded JSON: " + json);

    // 将结果交给callback进行分析。
    deliverResponse(json, callback);
  }

  /**
   * 将多文件（服务器端使用数组接收的）通过POST方式上传到服务器
   * 
   * @param url 地址。
   * @param params 普通参数。
   * @param files 文件列表。
   * @param clazz 转换的类型。
   */
  public <P> P uploadFileListsObject(String url, Map<String, String> params, Map<String, List<FileParam>> files,
      Class<P> clazz) {
    ResponseParser<P> parser =
        createParser(clazz) != null ? (ResponseParser<P>) createParser(clazz) : new ResponseParser<P>(clazz);
    uploadFileLists(url, params, files, parser);

    return parser.getResult();
  }

  /**
   * 将从远程服务器返回的JSON消息转交给ResponseCallback进行分析处理。
   * 
   * @param json JSON数据。
   * @param callback 响应处理类。
   */
  protected void deliverResponse(String json, ResponseCallback callback) {
    // Subclasses can override this to inspect or alter the body before the callback parses it.
    if (callback != null) {
      callback.onResponse(json);
    }
  }

  /**
   * 创建ResponseParser类型的实例。
   * 
   * @return
   */
  protected ResponseParser createParser(Class clazz) {
    // Returning null makes every caller build a plain ResponseParser for the requested class.
    return null;
  }

}
