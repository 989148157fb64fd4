/*
 * Wraps one role record, such as "Student", that belongs to a KWUser and keeps that user alongside
 * the role data. The user-based constructor either takes the role map already embedded in the
 * user's data or loads the role from the server by the user's id. fetch turns an included "user"
 * map back into a KWUser.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpException;

import java.io.IOException;
import java.util.Map;

/**
 * 用户的具体角色model，用户按subName来新建。
 * @param <T>
 */
public abstract class AbstractUserSubModel<T extends KWModel> extends KWModel<T>{

	private static final String MODEL_NOT_FOUND = "MODEL_NOT_FOUND";

	protected static final String STUDENT = "Student";

	protected static final String PARENT = "Parent";

	protected static final String TEACHER = "Teacher";
	
	protected KWUser user;
	
	private String subName;
	
	protected String type;

	public AbstractUserSubModel(KWUser user,String subName) throws IllegalStateException {
		// Goes first so the role name becomes this model's name; type is the lowercase form, e.g.
		// "Student" becomes "student".
		this(subName);
		this.user = user;
		this.subName = subName;
		this.type  = subName.toLowerCase();
		try {
			Object subInfo = user.get(subName);
			if(null!=subInfo && subInfo instanceof Map) {
				@SuppressWarnings("rawtypes")
				Map subMap = (Map)subInfo;
				// The role entry is removed from the user's data before that data is attached
				// under "user"; otherwise the role map and the user map would contain each other.
				user.getData().remove(subName);
				subMap.put("user", user.getData());
				this.set(subMap);
			} else {//通过接口获取用户对应的角色
				// With no embedded role, the role record is looked up under the user's own id,
				// including its user.
				this.setId(user.getId());
				fetch(KWQuery.getQuery(subName).include("user"));
			}
		} catch (Exception e) {
			// Any failure, including a failed fetch, surfaces as IllegalStateException wrapping
			// the cause.
			throw new IllegalStateException(e);
		}
	}

	public AbstractUserSubModel(String subName) {
		super("Base", subName);
	}

	@Override
	public T fetch(KWQuery query) throws HttpException, IOException {
		super.fetch(query);
        Object userObj = this.get("user");
        // Only a map value is converted; any other or missing "user" value leaves the current user
        // unchanged.
        if(null!=userObj && userObj instanceof Map) {
            @SuppressWarnings("unchecked")
			Map<String,Object> userMap = (Map<String,Object>)userObj;
            KWUser user = new KWUser();
            user.set(userMap);
            setUser(user);
        }
        return (T) this;
	}
	

	public void setUser(KWUser user) {
		this.user = user;
	}

	public KWUser getUser() {
		return user;
	}

	public String getSubName() {
		return subName;
	}
	
	
	
	
}
