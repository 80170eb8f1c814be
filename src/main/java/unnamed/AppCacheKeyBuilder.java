package unnamed;

import net.zenretia.communication.base.IotApplication;

/**
 * API client that prefixes ApiConstants.baseUrl to request paths and parses replies with
 * GsonResponseParser.
 */
public class AppCacheKeyBuilder extends ApiClient {

    public AppCacheKeyBuilder() {
        super(IotApplication.getInstance());
    }

    /**
     * 在请求路径前加上服务器地址。
     * @param url  请求的url。
     * @return url 请求的完整url。
     */
    @Override
    protected String resolveUrl(String url) {
        return prefixKey(url);
    }

    /**
     * 在请求路径前加上服务器地址。
     * @param url  请求的url。
     * @return url 请求的完整url。
     */
    public static String prefixKey(String url) {
        // No separator is inserted, and a null baseUrl is formatted as the text "null".
        return String.format("%s%s", ApiConstants.baseUrl, url);
    }

    @Override
    protected ResponseParser createParser(Class clazz) {
        return new GsonResponseParser(clazz);
    }
}
