/*
 * Represents the link between an application and a user and writes it to the server with PATCH
 * requests. The parsed response is fed back into this instance.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;

public class AppUser extends KWModel<AppUser>{

	public AppUser(){
		this(null);
	}

	public AppUser(Map<String, Object> map) {
		super("Base","AppUser",map);
	}

	/**
	 * 添加注册用户到APP
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public AppUser addUserToApp() throws HttpException, IOException{
		Object appIdObject = this.get("appId");
		// appId and userId must both be present and non-empty; otherwise IllegalArgumentException
		// is thrown before any request.
		if(appIdObject==null || appIdObject.equals("")){
			throw new IllegalArgumentException("AppID不能为空");
		}
		Object userIdObject = this.get("userId");
		if(userIdObject==null || userIdObject.equals("")){
			throw new IllegalArgumentException("用户ID不能为空");
		}
		Object sourceObject = this.get("source");
		if(sourceObject==null || sourceObject.equals("")){
			// A missing or empty source defaults to 0.
			this.set("source", 0);
		}
		// The PATCH has no path and sends the full data map, and the parsed response map is passed
		// to set.
		String result = sendRequest(HttpVerb.PATCH, null,this.getData());
		Map<String, Object> map = JsonUtil.parseMap(result);
		this.set(map);
		return this;
	}

	/**
	 * 更新APP和用户关系
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public AppUser updateAppUser() throws HttpException, IOException{
		// Targets this record's id and sends all of its data, not only the fields that changed.
		String result = sendRequest(HttpVerb.PATCH, this.getId(),this.getData());
		Map<String, Object> map = JsonUtil.parseMap(result);
		this.set(map);
		return this;
	}

	@Override
	public AppUser newInstance() {
		return new AppUser();
	}

}
