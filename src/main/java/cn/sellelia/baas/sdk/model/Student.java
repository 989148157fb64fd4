/*
 * Student profile linked to a user, with requests for the student's class, its parents and a new
 * parent link. Each request path starts with this student's id. The parent lookups send a Parent
 * filter that includes "user", so each parent in the reply carries its user data.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class Student extends AbstractUserSubModel<Student> {
	public Student(KWUser user) throws IllegalStateException {
		super(user, "Student");
	}

	public Student() {
		super("Student");
	}

	public Class getClazz() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学生ID不能为空");
		}
		String result = sendRequest(HttpVerb.GET, id + "/class", null);
		if (logger.isDebugEnabled()) {
			logger.debug("ret: {}", result);
		}
		// Parses the single JSON object in the reply into a new Class.
		return JsonUtil.parse(result, new Class());
	}
	
	@Deprecated
	public String getParents() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学生ID不能为空");
		}
		String result = sendRequest(HttpVerb.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
		if (logger.isDebugEnabled()) {
			logger.debug("getParents :{}", result);
		}
		return result;
	}

	/**
	 * Same request as getParents, but the reply is parsed into Parent objects, each holding its
	 * embedded "user".
	 */
	public List<Parent> getParentsList() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学生ID不能为空");
		}
		String result = sendRequest(HttpVerb.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
		if (logger.isDebugEnabled()) {
			logger.debug("getParentList: {}", result);
		}
		return JsonUtil.parseList(result, new Parent());
	}
	
	@Deprecated
	public List<KWUser> getParentsInfo() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学生ID不能为空");
		}
		List<KWUser> parentList = new ArrayList<>();
		String result = sendRequest(HttpVerb.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
		List<Parent> list = JsonUtil.parseList(result, new Parent());
		// Builds one KWUser from each parent's embedded "user" map, which is present because of
		// the include filter.
		for (Parent parent : list) {
			KWUser user = new KWUser();
			parentList.add(user.set((Map)parent.get("user"))) ;
		}
		return parentList;
	}

	public String addStudentParentRelate() throws HttpException, IOException {
		String id = getId();
		// Concatenating with "" turns a missing parentId into the text "null", which the check
		// below rejects along with the empty string.
		String parentId = this.get("parentId") + "";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		if (id == null || id.equals("")) {
			throw new IllegalArgumentException("学生ID不能为空");
		}
		if (parentId.equals("null") || parentId.equals("")) {
			throw new IllegalArgumentException("家长ID不能为空");
		}
		// relation is sent as the number 1 when it is absent or the text "null"; otherwise its
		// string form is sent, so 2 becomes "2".
		paramsMap.put("relation",
				(get("relation") == null || "null".equals(get("relation"))) ? 1 : get("relation").toString());
		paramsMap.put("childId", id);
		paramsMap.put("parentId", parentId);
		// PUTs to "<studentId>/parents/rel/<parentId>" with only relation, childId and parentId,
		// not the model's data map.
		String result = sendRequest(HttpVerb.PUT, id + "/parents/rel/" + parentId, paramsMap);
		return result;
	}

	@Override
	public Student newInstance() {
		return new Student();
	}
}
