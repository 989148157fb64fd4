/*
 * Converts between JSON text and maps, lists or KWModel objects using fastjson. The methods that
 * return models use the passed instance only as a prototype: its newInstance makes each blank
 * object, and set then fills it from the parsed JSON map.
 */
package cn.sellelia.baas.sdk.utils;

import cn.sellelia.baas.sdk.KWModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonUtil {
	public static Map<String, Object> parseMap(String json) {
		return JSONObject.parseObject(json);
	}

	public static <T extends KWModel> T parse(String json, KWModel clazz) {
		T model = (T) clazz.newInstance();
		model.set(JSONObject.parseObject(json));
		return model;
	}

	@SuppressWarnings("unchecked")
	public static <T extends KWModel> List<T> parseList(String jsonList, T clazz) {
		List<T> list = new ArrayList<T>();
		// Each array element is cast to a map, so the input must be an array of JSON objects. An
		// element that is not an object fails that cast.
		for (Object obj : JSONArray.parseArray(jsonList)) {
			T model = (T) clazz.newInstance();
			model.set((Map<String, Object>) obj);
			list.add(model);
		}
		return list;
	}

	public static List<Object> parseList(String jsonList) {
		return JSONArray.parseArray(jsonList);
	}

	public static String toJsonString(Object data) {
		return JSONObject.toJSONString(data);
	}
}
