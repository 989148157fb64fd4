/*
 * Region records of the "Base"/"Region" model, with lookups by code, by name and up the chain of
 * parent regions. List replies are parsed into Region objects, using this instance as the
 * template.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class Region extends KWModel<Region> {
	
	public Region() {
		this(null);
	}
	
	public Region(Map<String, Object> data) {
		super("Base", "Region", data);
	}
	
	@Deprecated
	public Region findCode() throws HttpException, IOException {
		Map<String, Object> map = getData();
		Object code = map.get("code");
		KWQuery query = new KWQuery("Region");
		// An absent or empty code leaves the query without a code condition before findOne runs.
		if (code != null && !code.equals("")) {
			query.equalTo("code", code);
		}
		return findOne(query);
	}

	public List<Region> getParents() throws HttpException, IOException {
		String regionId = getId();
		if (regionId == null || regionId.equals("")) {
			throw new NullPointerException("地区ID不能为空");
		}
		// GETs "<id>/getParentsInfo" and parses the JSON list into Regions.
		String result = sendRequest(HttpVerb.GET, regionId + "/getParentsInfo", null);
		if (logger.isDebugEnabled()) {
			logger.debug("获取所有的父级地区{}", result);
		}
		return JsonUtil.parseList(result, this);
	}
	
	@Deprecated
	public List<Region> findName(String name) throws HttpException, IOException {
		KWQuery query = new KWQuery("Region");
		if (name != null && !name.equals("")) {
			query.equalTo("name", name);
		}
		// A null path sends the filter to the model's base path; an empty or null name adds no
		// name condition.
		String result = sendRequest(HttpVerb.GET, null, query.getFilter());
		if (logger.isDebugEnabled()) {
			logger.debug("根据name获取地区信息{}", result.toString());
		}
		return JsonUtil.parseList(result, this);
	}

	@Override
	public Region newInstance() {
		return new Region();
	}
}
