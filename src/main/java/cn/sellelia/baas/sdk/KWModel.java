/*
 * Works in an active-record style: all fields of a REST model live in the data map, and save,
 * update, delete and fetch send that map to the URLs BaseModel builds, then merge each JSON reply
 * back into it. find, findOne and count query the collection and build result objects through the
 * subclass's newInstance. The async variants run the same calls through asyncWarp and resolve with
 * the model itself.
 */
package cn.sellelia.baas.sdk;

import cn.sellelia.baas.sdk.async.AsyncCallBack;
import cn.sellelia.baas.sdk.http.HttpException;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public abstract class KWModel<T extends KWModel> extends BaseModel {
	
	
	/**
	 * Copy of the id kept in step by set for non-null values; it is used for the URL suffix, while
	 * getId reads the data map.
	 */
	private String id;
	
	/**
	 * Holds every field, including "id", and is sent as the request body by save and update.
	 */
	protected Map<String, Object> data = new HashMap<>();
	
	public KWModel(String serviceId, String modelName) {
		this(serviceId, modelName, null, null);
	}

	public KWModel(String serviceId, String modelName, Map<String, Object> data) {
		this(serviceId, modelName, data, null);
	}

	public KWModel(String serviceId, String modelName, String id) {
		this(serviceId, modelName, null, id);
	}

	/**
	 * set("id", id) runs even when id is null, so data always contains an "id" key; a later "id"
	 * inside data then overwrites it.
	 */
	public KWModel(String serviceId, String modelName, Map<String, Object> data, String id) {
		super(serviceId, modelName);
		set("id", id);
		set(data);
	}
	
	public String toJSON(){
		return this.toString();
	}
	
	/**
	 * 设置
	 * @param key
	 * @param value
	 * @return
	 */
	public T set(String key, Object value) {
		// A null id updates data but leaves the id field unchanged.
		if ("id".equals(key) && value != null) {
			this.id = value.toString();
		}
		data.put(key, value);
		return (T) this;
	}

	public Object get(String key) {
		return data.get(key);
	}
	
	/**
	 * Merges entry by entry, so keys missing from the map keep their old values; a null map
	 * changes nothing.
	 */
	public T set(Map<String, Object> data) {
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				set(entry.getKey(), entry.getValue());
			}
		}
		return (T) this;
	}

	/**
	 * 获取实例的原始数据
	 * @return
	 */
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * 异步保存
	 * @return
	 */
	public Promise<KWModel, Throwable, Double> asyncSave(){
		return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>(){

			@Override
			public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
				try {
					// Resolves with this same model after save has merged in the server's reply.
					self.save();
					deferred.resolve(self);
				} catch (Exception e) {
					deferred.reject(e);
				}
			}});
	}
	
	/**
	 * 异步删除
	 * @return
	 */
	public Promise<KWModel, Throwable, Double> asyncDelete(){
		return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>(){

			@Override
			public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
				try {
					self.delete();
					deferred.resolve(self);
				} catch (Exception e) {
					deferred.reject(e);
				}
			}});
	}
	
	/**
	 * 异步加载
	 * @return
	 */
	public Promise<KWModel, Throwable, Double> asyncFetch(final KWQuery query){
		return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>(){

			@Override
			public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
				try {
					self.fetch(query);
					deferred.resolve(self);
				} catch (Exception e) {
					deferred.reject(e);
				}
			}});
	}

	/**
	 * 保存
	 */
	public void save() throws IOException, HttpException {
		// POSTs the whole data map to the collection URL, then merges the reply (for example a
		// server-assigned id) back into this model.
		String ret = sendRequest(HttpVerb.POST, getData());
		if (logger.isDebugEnabled()) {
			logger.debug("{} model save result:{}", modelName, ret);
		}
		this.set(JsonUtil.parseMap(ret));
	}

	public void update() throws IOException, HttpException {
		if (getId()==null || "".equals(getId())) {
			throw new IllegalArgumentException("id is null");
		}
		// PATCH goes to <model>s/<id> and sends the full data map, not just the changed fields.
		String ret = sendRequest(HttpVerb.PATCH, id, getData());
		if (logger.isDebugEnabled()) {
			logger.debug("{} model update result:{}", modelName, ret);
		}
		this.set(JsonUtil.parseMap(ret));
	}
	
	public void delete() throws HttpException, IOException{
		if (getId()==null || "".equals(getId())) {
			throw new IllegalArgumentException("id is null");
		}
		// Null params mean buildRequestMethod sends no query string; the local data is left as it
		// was.
		sendRequest(HttpVerb.DELETE, id, null);
		if (logger.isDebugEnabled()) {
			logger.debug("{} model {}  is deleted", modelName, id);
		}
	}
	
	public T fetch(KWQuery query) throws HttpException, IOException{
		if (getId()==null || "".equals(getId())) {
			throw new IllegalArgumentException("id is null");
		}
		Map param = null;
		if (query != null) {
			param = query.getFilter();
		}
		// GET <model>s/<id>, with the query filter, if given, sent as URL parameters; the reply is
		// merged into this instance.
		String ret = sendRequest(HttpVerb.GET, id, param);
		if (logger.isDebugEnabled()) {
			logger.debug("model fetch result:{}", ret);
		}
		set(JsonUtil.parseMap(ret));
		return (T) this;
	}
	
	/**
	 * 查找符合条件的模型实例
	 * @param query
	 * @return
	 * @throws IOException
	 * @throws HttpException
	 */
	public List<T> find(KWQuery query) throws IOException, HttpException {

		if (query == null) {
			query = new KWQuery(modelName);
		}

		// GET on the collection URL; elements of the reply array that are not JSON objects are
		// skipped.
		String ret = sendRequest(HttpVerb.GET, query.getFilter());

		if (logger.isDebugEnabled()) {
			logger.debug("model find result:{}", ret);
		}
		List<T> list = new ArrayList<T>();
		List values=JsonUtil.parseList(ret);
		for(Object val:values){
			if(val instanceof Map) {
				T model = newInstance();
				model.set((Map) val);
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 查找符合条件的模型实例
	 * @param query
	 * @return
	 * @throws IOException
	 * @throws HttpException
	 */
	public T findOne(KWQuery query) throws IOException, HttpException {

		if (query == null) {
			// Unlike find and count, a null query here becomes a KWQuery built without the model
			// name.
			query = new KWQuery();
		}

		String ret = sendRequest(HttpVerb.GET, "findOne", query.getFilter());

		if (logger.isDebugEnabled()) {
			logger.debug("model findOne result:{}", ret);
		}

		T model = newInstance();
		// A reply of "{}" (including an empty body) still returns a model, with no fields set.
		model.set(JsonUtil.parseMap(ret));
		return model;
	}
	/**
	 * 创建服务于模型的实例对象
	 * @return
	 */
	public abstract T newInstance();
	
	public int count(KWQuery query) throws HttpException, IOException {

		if (query == null) {
			query = new KWQuery(modelName);
		}
		// Only the where part of the query is sent, to <model>s/count; a reply without "count"
		// yields 0.
		String ret = sendRequest(HttpVerb.GET, "count", query.getWhere());

		if (logger.isDebugEnabled()) {
			logger.debug("query count result:{}", ret);
		}

		Integer count = (Integer) JsonUtil.parseMap(ret).get("count");

		return count == null ? 0 : count;
	}
	
	public String getId() {
		Object idObj = get("id");
		try {
			// The cast succeeds for a String or null; any other type, such as Integer 42, falls to
			// toString and returns "42".
			return (String)idObj;
		} catch (ClassCastException e) {
			return idObj.toString();
		}
	}

	public T setId(String id) {
		return set("id", id);
	}
	
	@Override
	public String toString() {
		// Serializes only the data map, so toJSON and logging show the model's fields and nothing
		// else.
		return JsonUtil.toJsonString(this.getData());
	}
}
