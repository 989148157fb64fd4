/*
 * Models a grade record in the "Base" namespace and wraps its remote operations: listing grades,
 * reading one, listing its classes, finding its school, and create, update and delete. The
 * id-scoped calls read this instance's id and throw a NullPointerException when it is null or
 * empty. The create and update paths require non-empty "name" and "stage" values in the data map
 * before any request is sent. The save and update overrides keep those same checks in front of the
 * inherited persistence.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpException;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Grade extends KWModel<Grade> {
	
	public Grade() {
        this(null);
    }
	
	public Grade(Map<String, Object> data) {
		// Binds this model to namespace "Base" and model name "Grade" for the inherited request
		// methods.
		super("Base","Grade",data);
	}
	
	/**
	 * @deprecated
	 * 获取所有年级
	 * @return
	 * @throws HttpException 
	 * @throws IOException 
	 */
	@Deprecated
	public String getGrades() throws HttpException, IOException {
		String str = null;
		// With no data the request is unfiltered. With data, only non-null name and stage become
		// equality conditions, compared as strings. Unlike Class, an empty string is still sent as
		// a condition: data {stage:3} yields stage = "3".
		if (getData() != null) {
			Object nameObj = get("name");
            Object stageObj = get("stage");
            KWQuery query = new KWQuery("Grade");
            if (nameObj != null) {
            	query.equalTo("name", nameObj.toString());
            }
            if (stageObj != null) {
            	query.equalTo("stage",stageObj.toString());
            }
            str = sendRequest(HttpVerb.GET, "", query.getFilter());
		} else {
			str = sendRequest(HttpVerb.GET, "", null);
		}
        if (logger.isDebugEnabled()) {
        	logger.debug("获取所有的年级数据{}", str);
        }
        return str;
	}
	
	/**
	 * @deprecated
	 * 查询当前年级
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public Grade getGrade() throws HttpException, IOException {
		String gradeId = this.getId();
		// When an id is present, the grade is fetched and parsed into a new Grade. Otherwise it
		// throws.
		if(gradeId != null && !gradeId.equals("")) {
			String ret = sendRequest(HttpVerb.GET, gradeId, null);
			if(logger.isDebugEnabled()) {
				logger.debug("获取当前年级数据{}", ret);
			}
			return JsonUtil.parse(ret, this);
		}
		throw new NullPointerException("年级ID不能为空");
	}	
	
	/**
	 * 获取年级下的班级列表
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public List<Class> getClasses() throws HttpException, IOException {
		String gradeId = this.getId();
		if(gradeId != null && !gradeId.equals("")) {
			Class clazz = new Class();
			// The query is built on the Class model's own name, so the search runs against classes
			// and not grades.
			KWQuery query = new KWQuery(clazz.getModelName());
			query.equalTo("gradeId", this.getId());
			// Class.find performs the request, so each result is a Class instance.
			return clazz.find(query);
		}
		throw new NullPointerException("年级ID不能为空");
	}
	
	
	/**
	 * @deprecated
	 * 获取班级所在的学校
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	@Deprecated
	public School getSchool() throws HttpException, IOException {
		String gradeId = this.getId();
		if(gradeId != null && !gradeId.equals("")) {
			// The grade id scopes the path, and the reply object is parsed into a fresh School.
			String schoolStr = sendRequest(HttpVerb.GET, gradeId + "/school", null);
			if (logger.isDebugEnabled()) {
				logger.debug("获取班级所在的学校{}", schoolStr);
			}
			return JsonUtil.parse(schoolStr, new School());
		}
		throw new NullPointerException("年级ID不能为空");
	}

	
	/**
	 * @deprecated
	 * 创建年级
	 * @return
	 * @throws HttpException 
	 * @throws IOException 
	 */
	@Deprecated
	public String addGrade() throws HttpException, IOException {
		Map<String, Object> data = this.getData();
        Object name = data.get("name");
        Object stage = data.get("stage");
        // A value counts as missing when it is null or exactly the empty string. Whitespace
        // passes.
        if (name == null || name.equals("")) throw new NullPointerException("年级Name不能为空");
        if (stage == null || stage.equals("")) throw new NullPointerException("年级Stage不能为空");
        // The entire data map, including any extra keys, is sent as the POST body to the base
        // endpoint.
        String str = sendRequest(HttpVerb.POST, "", this.getData());
        return str;
	}
	
	
	@Override
    public void save() throws IOException, HttpException {
			Map<String, Object> data = this.getData();
	        Object name = data.get("name");
	        Object stage = data.get("stage");
	        // Applies the same name and stage checks as addGrade, but throws
	        // IllegalArgumentException, and only then hands off to the inherited save.
	        if (name == null || name.equals("")) throw new IllegalArgumentException("年级Name不能为空");
	        if (stage == null || stage.equals("")) throw new IllegalArgumentException("年级Stage不能为空");
	        super.save();
    }

	/**
	 * @deprecated
	 * 修改年级
	 * @return
	 * @throws HttpException 
	 * @throws IOException 
	 */
	@Deprecated
	public String updateGrade() throws HttpException, IOException {
		Map<String, Object> data = this.getData();
        // The id is read from the data map's "id" key rather than through getId. The PUT goes to
        // the base path, so the server identifies the record from the body.
        Object id = data.get("id");
        Object name = data.get("name");
        Object stage = data.get("stage");
        if (id == null || id.equals("")) throw new NullPointerException("年级Id不能为空");
        if (name == null || name.equals("")) throw new NullPointerException("年级Name不能为空");
        if (stage == null || stage.equals("")) throw new NullPointerException("年级Stage不能为空");
        String str = sendRequest(HttpVerb.PUT, "", this.getData());
        return str;
	}
	
	@Override
    public void update() throws IOException, HttpException {
			// Requires id, name and stage in the data map, each non-null and not empty, before the
			// inherited update runs. All three failures are NullPointerException.
			Map<String, Object> data = this.getData();
	        Object id = data.get("id");
	        Object name = data.get("name");
	        Object stage = data.get("stage");
	        if (id == null || id.equals("")) throw new NullPointerException("年级Id不能为空");
	        if (name == null || name.equals("")) throw new NullPointerException("年级Name不能为空");
	        if (stage == null || stage.equals("")) throw new NullPointerException("年级Stage不能为空");
	        super.update();
    }
	
	@Override
	public Grade newInstance() {
		return new Grade();
	}
	
	/**
	 * @deprecated
	 * 删除年级
	 * @return
	 * @throws HttpException 
	 * @throws IOException 
	 */
	@Deprecated
	public int deleteGrade() throws HttpException, IOException {
		String gradeId = this.getId();
		if(gradeId == null || gradeId.equals("")) throw new NullPointerException("年级ID不能为空");

		String str = sendRequest(HttpVerb.DELETE, gradeId, null);
		// A reply without "count" is reported as 0 deleted.
		Integer count = (Integer)JsonUtil.parseMap(str).get("count");
		return count == null ? 0 : count;
	}
}
