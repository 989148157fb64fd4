/*
 * Role records of the "Base"/"Role" model. getRoles sends a GET to the model's base path with no
 * filter and parses each returned item into a Role, using this instance as the template.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class Role extends KWModel<Role> {

	public Role() {
		this(null);
	}

	public Role(Map<String, Object> data) {
		super("Base", "Role", data);
	}

	@Override
	public Role newInstance() {
		return new Role();
	}
	
	@Deprecated
	public List<Role> getRoles() throws HttpException, IOException {
		String result = sendRequest(HttpVerb.GET, null, null);
		if (logger.isDebugEnabled()) {
			logger.debug("所有的角色信息{}", result.toString());
		}
		return JsonUtil.parseList(result, this);
	}

}
