/*
 * Models a school class record in the "Base" namespace and wraps the remote endpoints for reading
 * it and for linking students, teachers, a grade, a school and parents to it. Most operations
 * first read this instance's id and reject a null or empty one with a NullPointerException, then
 * build a request path from it, such as id + "/students/rel/" + studentId. Relation changes take a
 * KWUser and convert it with toStudent or toTeacher to get the id used in the path. Newer methods
 * return parsed model objects, while the deprecated ones mostly return the server's raw JSON
 * string.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class Class extends KWModel<Class> {
	
	/**
	 * Creates an empty class with no data, delegating to the map constructor with null.
	 */
	public Class() {
        this(null);
    }
	
	public Class(Map<String, Object> data) {
		// Binds this model to namespace "Base" and model name "Class", which the inherited request
		// methods use for their endpoints.
		super("Base", "Class" , data);		
	}
	
	/**
	 * @deprecated
	 * 获取所有班级
	 * @return 班级列表
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public List<Class> getClassList() throws HttpException, IOException {
	        // Filters come from this instance's own data map, so callers set "schoolId",
	        // "gradeId", "skip" and "limit" on the object before calling. A filter is applied only
	        // when its value is non-null and not the empty string. For example, data
	        // {schoolId:"s1", limit:"20"} yields schoolId = s1 with a limit of 20, and no grade or
	        // skip condition.
	        KWQuery query = new KWQuery("Classs");
	        Map<String, Object> data = this.getData();
	        Object skip = data.get("skip");
	        Object limit = data.get("limit");
	        Object schoolId = data.get("schoolId");
	        Object gradeId = data.get("gradeId");
	        if (schoolId != null && !schoolId.equals("")) {
	        	query.equalTo("schoolId", schoolId);
	        }
	        if (gradeId != null && !gradeId.equals("")) {
	        	query.equalTo("gradeId", gradeId);
	        }
	        if (skip != null && !skip.equals("")) {
	            // Going through toString lets the value be stored either as a number or as a
	            // numeric string. A non-numeric value makes parseInt throw NumberFormatException
	            // before any request is sent.
	            query.skip(Integer.parseInt(skip.toString()));
	        }
	        if (limit != null && !limit.equals("")) {
	            query.limit(Integer.parseInt(limit.toString()));
	        }
	        return find(query);

	}	
		
	/**
	 * 获取班级所在的年级信息
	 * @return 班级所在的年级
	 * @throws HttpException
	 * @throws IOException
	 */
	public Grade getGrade() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		
		// The server answers with a single JSON object, which is turned into a map and wrapped in
		// a new Grade.
		String ret = sendRequest(HttpVerb.GET, classId + "/grade", null);
		Grade grade = new Grade(JsonUtil.parseMap(ret));
		// The guard avoids building the Grade's string form when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug("获取班级所在的年级{}", grade.toString());
		}
		return grade;
	}
	
	/**
	 * 获取班级所在的学校信息
	 * @return 班级所在的学校
	 * @throws HttpException
	 * @throws IOException
	 */
	public School getSchool() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		String ret = sendRequest(HttpVerb.GET, classId + "/school", null);
		School school = new School(JsonUtil.parseMap(ret));
		if(logger.isDebugEnabled()){
			logger.debug("获取班级所在学校{}", school.toString());
		}
		return school;
	}
	
	
	/**
	 * @deprecated
	 * 查询班级下的所有学生列表
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public String getStudents() throws HttpException, IOException {
		String classId = this.getId();
		// Paging values are read from this instance's data, as in getClassList, but the real query
		// is built by the overload below.
		Object skip = this.get("skip");
		Object limit = this.get("limit");
		KWQuery query = new KWQuery("Classs");
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		
		if (skip != null && !skip.equals("")) {
			query.skip(Integer.parseInt(skip.toString()));
        }
        if (limit != null && !limit.equals("")) {
        	query.limit(Integer.parseInt(limit.toString()));
        }
        // Each Student is flattened back to its raw data map so the result can be serialized as a
        // JSON array string.
        List<Student> list = getStudents(query);
        List<Map> retList = new ArrayList<Map>();
        for (Student student : list) {
        	retList.add(student.getData());
		}
        return JsonUtil.toJsonString(retList);
	}
	
	/**
	 * 查询班级下的所有学生列表
	 * @return 某个班级的学生列表
	 * @throws HttpException
	 * @throws IOException
	 */
	public List<Student> getStudents(KWQuery query) throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");

		Student student = new Student();
		// A null query is replaced by a fresh one built from the Student model. The classId
		// condition is then added to whichever query is used, so a caller's own query carries that
		// condition on.
		if(query == null) query = new KWQuery(student);
	    query.equalTo("classId", classId);
	    return student.find(query);
	}

	
	/**
	 * 添加学生到班级下，返回Student
	 *
	 * @param stuId studentId
	 * @return Student
	 * @throws HttpException
	 * @throws IOException
	 */
	public Student addStudentByStuId(String stuId) throws HttpException, IOException {
		if(stuId == null || stuId.equals("")) throw new NullPointerException("学生ID不能为空");
		
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		
		// PUT on the relation path links the student and the class, and the response body
		// describes the linked user.
		String ret = sendRequest(HttpVerb.PUT, classId + "/students/rel/" + stuId, null);
		KWUser user = new KWUser();
		// The response is loaded into a KWUser first and then converted, so the returned Student
		// comes from the same toStudent conversion used elsewhere.
		user.set(JsonUtil.parseMap(ret));
		Student student = user.toStudent();
	    return student;
	}
	
	
	/**
	 * 添加学生到班级下
	 * @param user 学生
	 * @return 添加的学生
	 * @throws HttpException
	 * @throws IOException
	 */
	public Student addStudent(KWUser user) throws HttpException, IOException {
		// Only the id of the converted Student is needed. A user whose conversion has no id is
		// rejected here as "user does not exist" before any request is made.
		Student student = user.toStudent();
		String userId = student.getId();
		if(userId == null || userId.equals("")) throw new NullPointerException("用户不存在");
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// Delegating repeats the class id check and the request, so the result is the same as
		// calling addStudentByStuId directly.
		return addStudentByStuId(userId);
	}
	
	/**
	 * 从班级下删除学生
	 *
	 * @param stuId
	 * @throws HttpException
	 * @throws IOException void
	 */
	public void deleteStudent(String stuId) throws HttpException, IOException {
		if(stuId == null || stuId.equals("")) throw new NullPointerException("学生id不能为空");
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// The response body is discarded. Failures surface only as HttpException or IOException
		// from sendRequest.
		sendRequest(HttpVerb.DELETE, classId + "/students/rel/" + stuId, null);
		return ;
	}
	
	/**
	 * 从班级下删除学生
	 *
	 * @param user
	 * @throws HttpException
	 * @throws IOException void
	 */
	public void deleteStudent(KWUser user) throws HttpException, IOException {
		Student student = user.toStudent();
		String userId = student.getId();
		if(userId == null || userId.equals("")) throw new NullPointerException("用户不存在");
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		deleteStudent(userId);
		return ;
	}
	
	/**
	 * 删除班级中的老师
	 * @param user 待删除的老师
	 * @throws HttpException
	 * @throws IOException
	 */
	public void deleteTeacher(KWUser user) throws HttpException, IOException {
		Teacher teacher = user.toTeacher();
		String userId = teacher.getId();
		if(userId == null || userId.equals("")) throw new NullPointerException("用户不存在");
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// Mirrors the student removal, but on the "teachers" relation path for the id obtained
		// through toTeacher.
		sendRequest(HttpVerb.DELETE, classId + "/teachers/rel/" + userId, null);
		return ;
	}

	
	/**
	 * 添加老师到班级中
	 *
	 * @param user
	 * @return 添加的教师
	 * @throws HttpException
	 * @throws IOException
	 */
	public String addTeacher(KWUser user) throws HttpException, IOException {
		Teacher teacher = user.toTeacher();
		String userId = teacher.getId();
		if(userId == null || userId.equals("")) throw new NullPointerException("用户不存在");
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		
		// Unlike addStudentByStuId, the server response is returned as the raw string and not
		// parsed into a model.
		String ret = sendRequest(HttpVerb.PUT, classId + "/teachers/rel/" + userId, null);
        return ret;

	}
	
	
	/**
	 * @deprecated
	 * 查询班级中的老师
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public String getTeachers() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		
		// Passing null makes getTeacherList send no filter, so every teacher of the class is
		// returned.
		List<Teacher> list = getTeacherList(null);
        List<Map> retList = new ArrayList<Map>();
        for (Teacher model : list) {
        	retList.add(model.getData());
		}
        return JsonUtil.toJsonString(retList);
	}

	/**
	 * 查询班级中的老师
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public List<Teacher> getTeacherList(KWQuery query) throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// Only the query's filter is sent, and the endpoint is scoped to this class by the path,
		// not by a classId condition.
		String ret = sendRequest(HttpVerb.GET, classId + "/teachers", query == null ? null : query.getFilter());
	    // The empty Teacher acts as the prototype into which each array element is parsed.
	    return JsonUtil.parseList(ret , new Teacher());
	}

	/**
	 * 查询班主任
	 *
	 * @return Teacher
	 * @throws HttpException
	 * @throws IOException
	 */
	public Teacher getClassTeacher() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// Two round trips happen here. This GET returns the head teacher record, then fetch
		// reloads it through a Teacher query that includes the linked "user", so the returned
		// Teacher carries its user details.
		String ret = sendRequest(HttpVerb.GET, classId + "/classTeacher", null);
		Teacher teacher = new Teacher();
		teacher.set(JsonUtil.parseMap(ret));
		teacher.fetch(KWQuery.getQuery("Teacher").include("user"));
		return teacher;
	}
	
	/**
	 * @deprecated
	 * 创建班级
	 *
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public String addClass() throws HttpException, IOException {
        Object name = this.get("name");
        // Only a null name is rejected; an empty string is still sent. The whole data map becomes
        // the POST body.
        if (name == null) throw new NullPointerException("班级名称不能为空");
        String str = sendRequest(HttpVerb.POST,this.getData());
        logger.debug("创建的班级信息{}", str);
        return str;
	}
	
	/**
	 * @deprecated
	 * 删除班级
	 *
	 * @return
	 * @throws HttpException 
	 * @throws IOException 
	 */
	@Deprecated
	public int deleteClass() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		String ret = sendRequest(HttpVerb.DELETE, classId, null);
		// A missing "count" field is reported as 0 deleted records.
		Integer count = (Integer)JsonUtil.parseMap(ret).get("count");
		return count == null ? 0 : count;
	}

	
	/**
	 * 获取该班级所有学生的家长
	 * @return 该班级所有学生的家长
	 * @throws HttpException
	 * @throws IOException
	 */
	public List<Parent> getClassParents() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// The query is built only to produce a filter that includes each parent's "user"; its
		// empty model name plays no part in the path, which comes from the class id.
		KWQuery query = KWQuery.getQuery("").include("user");
		String ret = sendRequest(HttpVerb.GET, classId + "/parents", query.getFilter());
		if (logger.isDebugEnabled()) {
				logger.debug("该班级所有学生的家长{}", ret);
		}
		return JsonUtil.parseList(ret, new Parent());
		
	}

	@Deprecated
	public String updateClass(Map<String, Object> data) throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
        // The body is the map passed in, not this instance's data, so only the supplied fields are
        // sent and the local object is not updated.
        String ret =  sendRequest(HttpVerb.PUT,classId,data);
        if (logger.isDebugEnabled()) {
    		logger.debug("修改班级后的班级信息{}", ret);
        }
        return ret;
	}

	/**
	 * @deprecated
	 * 查询班级信息
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public Class getClassDetail() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		String ret = sendRequest(HttpVerb.GET, classId, null);
		// The response is parsed into a new Class; this instance is left unchanged.
		return JsonUtil.parse(ret, this);
	}

	
	/**
	 * 获取学校的所有班级总数
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public Integer getClassCount() throws HttpException, IOException {
        // The school id is required here, but the class id is not used. A missing school id is
        // reported as IllegalArgumentException, not NullPointerException.
        Map<String, Object> map = this.getData();
		Object schoolId = map.get("schoolId");
        KWQuery query = new KWQuery("Classs");
		if(schoolId == null || schoolId.equals("")) throw new IllegalArgumentException("学校ID不能为空");
		query.equalTo("schoolId", schoolId);
		// Only the where part of the query is sent, since the count endpoint needs conditions but
		// no paging or includes. A missing "count" in the reply yields 0.
		String ret = sendRequest(HttpVerb.GET, "/count", query.getWhere());
		Integer count = (Integer)JsonUtil.parseMap(ret).get("count");
		return count == null ? 0 : count;
	}

	/**
	 * @deprecated
	 * 获取班级下学生的总数
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public Integer getStudentsCount() throws HttpException, IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		// Counts Student records whose classId equals this class id, through the Student model's
		// own count endpoint.
		KWQuery query = new KWQuery();
	    query.equalTo("classId", classId);
		return new Student().count(query);
	}
	
	/**
	 * 获取班级下学生的总数
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public Integer getStudentsCount(KWQuery query) throws HttpException, IOException {
		// Unlike the other class-scoped methods, the class id is not checked first. A null id is
		// added to the condition as it is.
		if(query == null) query = new KWQuery();
	    query.equalTo("classId", this.getId());
	    return new Student().count(query);
	}
	
	public String getClassTeacherRelation(KWUser user) throws IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		Teacher teacher = user.toTeacher();
		// Returns the raw relation record for this class and the teacher id from toTeacher. The
		// teacher id itself is not checked before it goes into the path.
		String ret = sendRequest(HttpVerb.GET, classId + "/teachers/" + teacher.getId(), null);
		return ret;
	}
	
	public String getClassStudentRelation(KWUser user) throws IOException {
		String classId = this.getId();
		if(classId == null || classId.equals("")) throw new NullPointerException("班级ID不能为空");
		Student student = user.toStudent();
		// Same lookup as the teacher relation, on the "students" path with the id from toStudent.
		String ret = sendRequest(HttpVerb.GET, classId + "/students/" + student.getId(), null);
		return ret;
	}

	/**
	 * @deprecated
	 * @param query
	 * @return
	 * @throws IOException 
	 * @throws HttpException 
	 */
	@Deprecated
	public String getClassList(KWQuery query) throws HttpException, IOException  {

		// A null path targets the model's base endpoint, so the result is an unscoped class
		// listing filtered only by the optional query.
		String ret = sendRequest(HttpVerb.GET,null,query == null ? null : query.getFilter());
		return ret;

	}
	
	@Override
	public Class newInstance() {
		return new Class();
	}
}
