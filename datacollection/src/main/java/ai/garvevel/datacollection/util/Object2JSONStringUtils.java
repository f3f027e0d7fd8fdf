/*
 * Converts an object to a JSON string by reading every field declared on its own class through
 * reflection and putting each name and value into a JSONObject.
 */
package ai.garvevel.datacollection.util;

import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Object2JSONStringUtils {
    /**
     * Java对象转JSON
     * @param object Java对象
     * @return JSON字符串
     */
    public static String converter(Object object) {
        String jsonString = "{}";
        try {
            JSONObject jsonObject = new JSONObject();
            Field[] declaredFields = object.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                field.setAccessible(true);
                Object value = field.get(object);
                jsonObject.put(field.getName(), value);
            }
            jsonString = jsonObject.toString();
            NBAssetLogUtil.d("JSON", jsonString);
        } catch (JSONException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
}
