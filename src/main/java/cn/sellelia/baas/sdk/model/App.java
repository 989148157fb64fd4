/*
 * Models an application record and reaches the schools and users tied to it by adding an appId
 * equality to a query and running it through School or KWUser. The deprecated variants read paging
 * and filter values from this app's own data map instead of a query. Most of them, and
 * getAppUserRelation, reject a null or empty app id with a NullPointerException before any
 * request.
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

/**
 * 包括应用，学校，用户之间的关系
 *
 */
public class App extends KWModel<App>{

    public App(){
        this(null);
    }

    public App(String appId,String appKey){
        this(null);
        // The app id becomes the record id, and the key is kept as the "appKey" attribute.
        this.setId(appId);
        this.set("appKey",appKey);
    }

    public App(Map<String, Object> data) {
        super("Base","App",data);
    }

    /**
     * 获取应用下的学校
     *
     * @param query
     * @return
     * @throws IOException
     */
    public List<School> getAppSchools(KWQuery query) throws HttpException, IOException {
        // A null query is replaced by a fresh one; a passed query is modified in place, and any
        // appId condition already on it is overwritten.
        if(query == null){
            query = new KWQuery();
        }
        query.equalTo("appId", this.getId());
        School school = new School();
        return school.find(query);
    }

    /**
     * 获取应用下的学校数量
     * @param query
     * @return
     * @throws HttpException
     * @throws IOException
     */
    public Integer getAppSchoolCount(KWQuery query) throws HttpException, IOException {
        if(query == null){
            query = new KWQuery();
        }
        query.equalTo("appId", this.getId());
        School school = new School();
        return school.count(query);
    }

    public List<KWUser> getUserList(KWQuery query) throws HttpException, IOException{
        if(query == null){
            query = new KWQuery();
        }
        // Users are filtered by the same appId equality as schools.
        query.equalTo("appId", this.getId());
        KWUser user = new KWUser();
        return user.find(query);
    }
    @Deprecated
    public List<School> getAppSchools() throws HttpException, IOException {
        String id = this.getId();
        if(id==null || id.equals("")){
            throw new NullPointerException("AppID不能为空");
        }
        KWQuery query = new KWQuery("School");
        // Paging and filters come from this app's data map: with skip "20", limit "10" and
        // schoolName "Lin", the query gets skip 20, limit 10 and a like condition on name.
        Map<String, Object> data = this.getData();
        Object skip = data.get("skip");
        Object limit = data.get("limit");
        Object regionId = data.get("regionId");
        Object schoolName = data.get("schoolName");
        if(regionId!=null && !regionId.equals("")){
            query.equalTo("regionId",regionId);
        }
        if(skip!=null && !skip.equals("")){
            // parseInt throws NumberFormatException on non-numeric text, and values outside
            // KWQuery's bounds are ignored.
            query.skip(Integer.parseInt(skip.toString()));
        }
        if(limit!=null && !limit.equals("")){
            query.limit(Integer.parseInt(limit.toString()));
        }
        if(schoolName!=null && !schoolName.equals("")){
            query.like("name",String.valueOf(schoolName));
        }
        return this.getAppSchools(query);
    }

    /**
     * 获取应用下的学校数量
     * @return
     * @throws HttpException
     * @throws IOException
     */
    @Deprecated
    public Integer getAppSchoolCount() throws HttpException, IOException {
        String id = this.getId();
        if(id==null || id.equals("")){
            throw new NullPointerException("AppID不能为空");
        }
        // Only regionId is read here, since paging does not affect a count.
        KWQuery query = new KWQuery("School");
        Map<String, Object> data = this.getData();
        Object regionId = data.get("regionId");
        if(regionId!=null && !regionId.equals("")){
            query.equalTo("regionId",regionId);
        }
        return this.getAppSchoolCount(query);
    }
    /**
     * 取得应用下的用户列表
     * @param appID
     * @return
     * @throws HttpException
     * @throws IOException
     */
    @Deprecated
    public List<KWUser>  getAllUser(Object appID) throws HttpException, IOException {
    	// The appID argument is not used; the filter comes from this app's own id.
    	return this.getUserList(null);
    }


    /**
     * 向APP里添加用户
     * @param user
     * @return
     * @throws HttpException
     * @throws IOException
     */
    @Deprecated
    public KWUser addUser(KWUser user) throws HttpException, IOException {
        String id = this.getId();
        if(id==null || id.equals("")){
            throw new NullPointerException("AppID不能为空");
        }
        // Only the app id is checked; the user is saved as given and the same instance is
        // returned.
        user.save();
        return user;
    }


    /**
     * 取得应用下的用户列表
     * @return
     * @throws HttpException
     * @throws IOException
     */
    @Deprecated
    public String getAppUsers(KWQuery query) throws HttpException, IOException {
        String id = this.getId();
        if(id==null || id.equals("")){
            throw new NullPointerException("AppID不能为空");
        }
        List<KWUser> list = this.getUserList(query);
        // Each user is reduced to its data map, so the result is a JSON array of plain records.
        List<Map> retList = new ArrayList<>();
        for(KWUser user:list){
            retList.add(user.getData());
        }
        return JsonUtil.toJsonString(retList);
    }


    /**
     * 获取单个注册用户
     * @param user
     * @return
     * @throws IOException
     */
    public String getAppUserRelation(KWUser user) throws IOException {
        String id = this.getId();
        if(id==null || id.equals("")){
            throw new NullPointerException("AppID不能为空");
        }
        String userId = user.getId();
        if(userId==null || userId.equals("")){
            throw new NullPointerException("用户ID不能为空");
        }
        // Sends a GET to the relative path "{appId}/users/{userId}" with no parameters and returns
        // the raw response text.
        String result = sendRequest(HttpVerb.GET, id+"/users/"+ userId,null);
        return result;
    }


	@Override
	public App newInstance() {
		return new App();
	}


}
