/*
 * Parses a JSON response and passes only its Data object on to parseDataObject.
 */
package unnamed;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class GsonResponseParser  extends ResponseParser {

    public GsonResponseParser(Class model) {
        super(model);
    }

    /**
     * 处理响应结果。
     */
    @Override
    public void parseResponse(String result) {
        // 需要重写，以实现对结果对象的设置。
        this.gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
        // 处理正常时结果。
        JsonObject root = gson.fromJson(result, JsonObject.class);
        // A response without a Data member leaves the result untouched; the Gson instance is
        // rebuilt on each call with field names kept unchanged.
        if(root.has("Data")) {
            JsonObject data = root.get("Data").getAsJsonObject();
            if(data != null)
                parseDataObject(data);
        }
    }
}
