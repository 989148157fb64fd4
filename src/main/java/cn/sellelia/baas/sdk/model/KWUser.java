/*
 * Models a user record of the "Base"/"User" model, whose fields live in the key-value data map
 * inherited from KWModel. It sends login, logout, password-reset and app-listing requests through
 * sendRequest. login stores the returned access token both on the user and in the shared Configure
 * instance. Student, Teacher and Parent profiles are either saved as new records linked by
 * "userId" through registerSubUser, or wrapped around this user through toStudent, toParent and
 * toTeacher. Registering a profile needs an id, so the user must first get one from login or save.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.Configure;
import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class KWUser extends KWModel<KWUser> {
	/**
	 * Keys into the inherited data map; TOKEN is "access_token", the same key that logout sends by
	 * hand.
	 */
	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	private final String EMAIL = "email";
	private final String TOKEN = "access_token";
	
	public KWUser() {
		super("Base", "User");
	}


	public KWUser(String username, String password) {
		this();
		setUsername(username);
		setPassword(password);
	}

	/**
	 * Posts the whole data map (for example the username and password set by the two-argument
	 * constructor) to "login". The reply's "userId" becomes this model's id and its "id" becomes
	 * the access token: a reply {"id":"tk1","userId":7} leaves id "7" and token "tk1".
	 * String.valueOf turns a missing userId into the text "null".
	 */
	public KWUser login() throws HttpException, IOException {
		String result = sendRequest(HttpVerb.POST, "login", getData());
		Map map = JsonUtil.parseMap(result);
		setId(String.valueOf(map.get("userId")));
		String accessToken = (String) map.get("id");
		setAccessToken(accessToken);
		if (logger.isDebugEnabled()) {
			logger.debug("{} login success", getUsername());
		}		
		Configure.getInstance().setAccessToken(accessToken);
		return this;
	}

	/**
	 * Sends only the stored token, not the data map, so a login or setAccessToken call must come
	 * first.
	 */
	public void logout() throws HttpException, IOException {
		Map<String, Object> param = new HashMap<>();
		param.put("access_token", getAccessToken());
		sendRequest(HttpVerb.POST, "logout", param);
	}

	
	@Deprecated
	public KWUser register() throws HttpException, IOException {
		// Drops any id from the data map before save, so the saved record carries no id taken from
		// this object.
		getData().remove("id");
		save();
		return this;
	}
	
	public KWUser registerStudent(Map<String, Object> map) throws HttpException, IOException {
		registerSubUser("Student", map);
		return this;
	}
	
	public KWUser registerTeacher(Map map) throws HttpException, IOException {
		registerSubUser("Teacher", map);
		return this;
	}
	
	public KWUser registerParent(Map map) throws HttpException, IOException {
		registerSubUser("Parent", map);
		return this;
	}
	
	/**
	 * Builds the profile named by subModel, copies param into it, sets "userId" to this user's id
	 * and saves it. The id check runs first. "userId" is set after param, so it overrides any
	 * "userId" inside param.
	 */
	private AbstractUserSubModel registerSubUser(String subModel, Map param) throws IOException, HttpException {
		String id = getId();
		if (getId() == null || "".equals(getId())) {
			throw new IllegalArgumentException("id is null");
		}
		AbstractUserSubModel subUser = null;
		switch (subModel) {
			case "Parent":
				subUser = new Parent();				
				break;
			case "Student":
				subUser = new Student();
				break;
			case "Teacher":
				subUser = new Teacher();
				break;
			default : break;
		}
		subUser.set(param);
		subUser.set("userId", id);
		subUser.save();
		return subUser;
	}
	
	@Override
	public KWUser newInstance() {
		return new KWUser();
	}

	/**
	 * The id must be set, but the body holds only the old and new passwords; the raw reply is not
	 * returned.
	 */
	public void resetPassword(String oldPassword, String password) throws HttpException, IOException {
		if (getId() == null || "".equals(getId())) {
			throw new IllegalArgumentException("id is null");
		}
		Map<String,Object> dataMap = new HashMap<String,Object>();
		dataMap.put("oldPassword", oldPassword);
		dataMap.put("password", password);
		String result = sendRequest(HttpVerb.POST, "reset", dataMap);
		System.out.println(result);
	}
	

	public Student toStudent() throws IllegalStateException {
		return new Student(this);
	}

	public Parent toParent() throws IllegalStateException {
		return new Parent(this);
	}
	
	public Teacher toTeacher() throws IllegalStateException {
		return new Teacher(this);
	}

	
	/* 从 subInfo 中获取 user 信息生成新的 KWUser 对象
	 */
			
	public static KWUser getUserFromSubInfo(Map<String, Object> subMap, String subName) {
		// Turns a profile record that embeds "user" into a user that embeds the profile:
		// {"id":"s1","user":{...}} becomes the user data with key subName holding the profile. The
		// given subMap is changed in place, because its "user" entry is removed. A missing or
		// non-map "user" gives null.
		Object userObj = subMap.get("user");
		if (userObj == null || !(userObj instanceof Map)) {
			return null;
		}
		Map<String, Object> userMap = (Map)userObj;
		subMap.remove("user");
		userMap.put(subName, subMap);
		KWUser user = new KWUser();
		user.set(userMap);
		return user;
	}
	
	// roles
	
	public List<Object> getRoles() throws HttpException, IOException {
		// Uses the cached "roles" value when present. Otherwise it fetches again through a User
		// query that includes roles and returns whatever "roles" then holds.
		Object rolesObj = get("roles");
		if (rolesObj == null) {
			KWQuery query = KWQuery.getQuery("User");
			query.include("roles");
			fetch(query);
			rolesObj = get("roles");
		}
		List<Object> roles = (List)rolesObj; 
		return roles;
	}
	
	@Deprecated
	public String upPassword(Object oldPassword, Object password) throws HttpException, IOException {
		set("oldPassword", oldPassword);
		set("password", password);
		// Unlike resetPassword, this writes both passwords into the model's own data map and sends
		// the whole map.
		String result = sendRequest(HttpVerb.POST, "/reset", getData());
		return result;
	}
	
	public String getApps() throws HttpException, IOException{
		String id = getId();
		if(getId()==null || "".equals(getId()))
			throw new IllegalArgumentException("id is null");
		// GETs "<id>/apps" and returns the raw response text.
		String result = sendRequest(HttpVerb.GET, id+"/apps", null);
		return result;
	}
	
	/**
	 * Sets the token in the Configure singleton as well as under "access_token" in this user's
	 * data.
	 */
	public void setAccessToken(String accessToken) {
		Configure.getInstance().setAccessToken(accessToken);
		set(TOKEN, accessToken);
	}
	
	public String getPassword() {
		return (String) get(PASSWORD);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}

	public String getUsername() {
		return (String) get(USERNAME);
	}

	public void setUsername(String username) {
		set(USERNAME, username);
	}
	
	public String getAccessToken() {
		return (String) get(TOKEN);
	}

	public String getEmail() {
		return (String) get(EMAIL);
	}

	public void setEmail(String email) {
		set(EMAIL, email);
	}
	
}
