/* Replacement for the maker's JSON helpers, over fastjson. */
package kd.tmc.fbp.service.ebservice.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
