/*
 * Teacher profile linked to a user. getClasses GETs "<id>/classes" and parses the reply into Class
 * models.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class Teacher extends AbstractUserSubModel<Teacher> {
	public Teacher(KWUser user) throws IllegalStateException {
		super(user, "Teacher");
	}

	public Teacher() {
		super("Teacher");
	}

	/**
	 * 根据老师的id获取该老师所带的班级数组
	 */
	public List<Class> getClasses() throws HttpException, IOException {
		// A missing or empty id raises NullPointerException before any request is sent.
		String id = getId();
		if (id == null || id.equals("")) {
			throw new NullPointerException("老师ID不能为空");
		}
		List<Class> classList = new ArrayList<Class>();
		String result = sendRequest(HttpVerb.GET, id + "/classes", null);
		if (logger.isDebugEnabled()) {
			logger.debug("class list{}", classList.toString());
		}
		// The returned list is parsed from the reply text, using a new Class as the template.
		return JsonUtil.parseList(result, new Class());
	}

	@Override
	public Teacher newInstance() {
		return new Teacher();
	}
}
