/*
 * Parent profile linked to a user, with requests to list, bind and unbind child Student records
 * and to read one parent-child relation. Each request path starts with this parent's id, which
 * must be set.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpVerb;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

public class Parent extends AbstractUserSubModel<Parent> {
	public Parent(KWUser user) throws IllegalStateException {
		super(user, "Parent");
	}

	public Parent() {
		super ("Parent");
	}

	/**
	 * 获取所有孩子的信息
	 */
	public String getChildren() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("家长ID不能为空");
		}
		// The filter asks for Student records with their "user" included; the response is returned
		// as raw text.
		String result = sendRequest(HttpVerb.GET, id + "/children", KWQuery.getQuery("Student").include("user").getFilter());
		return result;
	}

	/**
	 * 给家长指定孩子
	 */
	public String bindChildren(KWUser studentUser) throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("家长ID不能为空");
		}
		// The path uses the id of the Student view of the given user, which toStudent builds and
		// which may raise IllegalStateException.
		String studentId = studentUser.toStudent().getId();
		// The body is a copy of this model's data without "id" and "family"; the data stays as it was.
		Map<String, Object> body = new HashMap<String, Object>(getData());
		body.remove("id");
		body.remove("family");
		String result = sendRequest(HttpVerb.PUT, id + "/children/rel/" + studentId, body);
		return result;
	}
	
	public String unbindChildren(KWUser studentUser) throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("家长ID不能为空");
		}
		String studentId = studentUser.toStudent().getId();
		// Unlike bindChildren, this sends the full data map, including "id".
		String result = sendRequest(HttpVerb.DELETE, id + "/children/rel/" + studentId, getData());
		return result;
	}
	
	/**
	 * 获取家长与学生的关联关系
	 */
	public String getParentStudentRelation(KWUser studentUser) throws IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("班级ID不能为空");
		}
		Student student = studentUser.toStudent();
		// GETs "<parentId>/children/<studentId>" and returns the raw text of that single relation.
		String result = sendRequest(HttpVerb.GET, id + "/children/" + student.getId(), null);
		return result;
	}

	@Override
	public Parent newInstance() {
		return new Parent();
	}
}
