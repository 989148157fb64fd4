/*
 * School records of the "Base"/"School" model, with update, delete and fetch calls plus lookups of
 * the school's grades, its classes and one school-class relation. Grades and classes are found by
 * querying their own models on "schoolId". Other lookups put this school's id in the request path,
 * so the id must be set first.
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

public class School extends KWModel<School> {

	public School() {
		this(null);
	}

	public School(Map<String, Object> data) {
		super("Base", "School", data);
	}
	
	// update
	@Deprecated
	public String updateSchool() throws HttpException, IOException {
		// These checks read the data map rather than getId. All of id, name, regionId and address
		// must be present and non-empty before the whole map is PUT with an empty path.
		Map<String, Object> map = getData();
		Object id = map.get("id");
		Object name = map.get("name");
		Object regionId = map.get("regionId");
		Object address = map.get("address");

		if (id == null || id.equals("")) {
			throw new NullPointerException("学校Id不能为空");
		}
		if (name == null || name.equals("")) {
			throw new NullPointerException("学校Name不能为空");
		}
		if (regionId == null || regionId.equals("")) {
			throw new NullPointerException("学校region不能为空");
		}
		if (address == null || address.equals("")) {
			throw new NullPointerException("学校address不能为空");
		}
		String result = sendRequest(HttpVerb.PUT, "", getData());
		return result;
	}
	
	// delete
	@Deprecated
	public int deleteSchool() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学校ID不能为空");
		}
		String result = sendRequest(HttpVerb.DELETE, id, null);
		Map<String, Object> map = JsonUtil.parseMap(result);
		// The reply's "count" is returned, and a missing count gives 0.
		Integer count = (Integer) map.get("count");
		return count == null ? 0 : count.intValue();
	}

	@Deprecated
	public School getSchool() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学校ID不能为空");
		}
		// fetch is called with a null query once the id check passes.
		return fetch(null);
	}

	// 获取该学校下所有的年级信息
	
	public List<Grade> getGrades() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学校ID不能为空");
		}
		// Runs the "schoolId" query through a fresh Grade instance; getClasses does the same with
		// Class.
		KWQuery query = new KWQuery("Grade");
		query.equalTo("schoolId", getId());
		List<Grade> gradeList = new Grade().find(query);
		if (logger.isDebugEnabled()) {
			logger.debug("获取学校下所有的年级{}", gradeList.toString());
		}
		return gradeList;
	}
	
	// 根据学校ID获取班级信息

	public List<Class> getClasses() throws HttpException, IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			// Unlike the other checks in this class, an empty id raises IllegalArgumentException
			// here.
			throw new IllegalArgumentException("学校ID不能为空");
		}
		KWQuery query = new KWQuery("Class");
		query.equalTo("schoolId", getId());
		List<Class> classList = new Class().find(query);
		if (logger.isDebugEnabled()) {
			logger.debug("获取该学校的班级信息{}", classList.toString());
		}
		return classList;
	}

	/**
	 * 获取学校和班级的关联关系
	 */
	public String getSchoolClassRelation(Class c) throws IOException {
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("学校ID不能为空");
		}
		String classId = c.getId();
		if (classId == null || classId.equals("")) {
			throw new NullPointerException("班级ID不能为空");
		}
		// Both ids must be set; GETs "<schoolId>/classes/<classId>" and returns the raw text.
		String result = sendRequest(HttpVerb.GET, id + "/classes/" + classId, null);
		return result;
	}

	@Override
	public School newInstance() {
		return new School();
	}

}
