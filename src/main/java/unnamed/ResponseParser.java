/*
 * Callback that uses Gson to turn a JSON response into objects of the model class. onResponse
 * hands the text to parseResponse, which parses a JSON object and passes it to parseDataObject.
 * That method fills result, resultList and pagination, which callers read through the getters once
 * the response has been handled.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 把响应的JSON映射成model类的对象。数据对象本身映射为getResult，其中的"Items"数组映射为
 * getResultList，"Pagination"映射为getPagination。
 */
public class ResponseParser<P> extends ResponseCallback {

    protected Gson gson = new Gson();

    private Class<P> model;

    /**
     * Null until a response has been parsed, and it stays null for empty input.
     */
    private P result;

    /**
     * Items from each parse are appended; nothing in this class empties the list.
     */
    private List<P> resultList = new ArrayList<P>();

    private Pagination pagination;

    public ResponseParser(Class<P> model) {
        this.model = model;
    }

    @Override
    public void onResponse(String json) {
        parseResponse(json);
    }

    /**
     * 处理响应结果，整个响应即为数据对象。
     */
    public void parseResponse(String result) {
        // Gson returns null for empty text, so an empty response leaves every field untouched.
        JsonObject root = gson.fromJson(result, JsonObject.class);
        if (root != null) {
            parseDataObject(root);
        }
    }

    /**
     * 处理数据对象。
     */
    public void parseDataObject(JsonObject data) {
        // The whole object is mapped to the model too, so for a paged reply result holds whichever
        // top-level fields match the model.
        result = gson.fromJson(data, model);
        // A missing or non-array Items adds nothing. For example, {"Items":[{...},{...}]} adds two
        // model objects.
        if (data.has("Items") && data.get("Items").isJsonArray()) {
            for (JsonElement item : data.getAsJsonArray("Items")) {
                resultList.add(gson.fromJson(item, model));
            }
        }
        // Assigned only when the key exists; a JSON null there sets pagination to null.
        if (data.has("Pagination")) {
            pagination = gson.fromJson(data.get("Pagination"), Pagination.class);
        }
    }

    public P getResult() {
        return result;
    }

    public List<P> getResultList() {
        return resultList;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
