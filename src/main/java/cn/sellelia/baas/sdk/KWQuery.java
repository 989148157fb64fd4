/*
 * Builds a LoopBack-style filter for one model and sends it through the request methods inherited
 * from BaseModel. Condition methods write into the where map, select writes into fields, ascending
 * and descending write into the ordered orderSet, include writes into includeList, and limit and
 * skip set two bounded ints; each builder returns this, so calls chain. getFilter assembles these
 * parts into one filter map wrapped under "filter", which find sends, while count sends only the
 * where map. and/or nest the where maps of other queries by reference, so later edits to those
 * queries still show through. clear resets all state so the query can be reused.
 */
package cn.sellelia.baas.sdk;

import cn.sellelia.baas.sdk.async.AsyncCallBack;
import cn.sellelia.baas.sdk.http.HttpException;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * 查询类
 * 条件说明：
 * The LoopBack query language adheres to the following grammar:

 <query_expression> : { <query_predicate>, ...}
 <query_predicate> : { <property_filter>, "and": [ <query_predicate>, ...], "or": [ <query_predicate>, ...]}
 <property_filter> : { <property>: <constraint>, ...}
 <constraint> : { "eq": <value>, "neq": <value>, "gt": <value>, "gte": <value>, "lt": <value>, "lte": <value>, "between": <array_of_two_values>, "inq": <array>, "nin": <array>, "like": <pattern>, "nlike": <pattern>}
 <property_filter> : { <property>: { "eq": <value>, "neq": <value>, "gt": <value>, "gte": <value>, "lt": <value>, "lte": <value>, "between": <array_of_two_values>, "inq": <array>, "nin": <array>, "like": <pattern>, "nlike": <pattern>}, ...}

 */
public class KWQuery extends BaseModel{

    /*
     * 此处常量用于拼接url参数。
     */
    private static final String LimitKey = "limit";
    private static final String SkipKey = "skip";
    private static final String WhereKey = "where";
    private static final String OrderKey = "order";
    private static final String FieldsKey = "fields";
    private static final String IncludeKey = "include";

    /**
     * Paging defaults that init restores; limit() keeps the value within 1–999 by ignoring
     * anything else.
     */
    private int skip = 0;
    private int limit = 100;
    /**
     * Reused across getFilter calls: keys are put but only clear removes them, so a part once
     * written stays until it is overwritten or cleared.
     */
    private Map<String, Object> filter = new HashMap<>();
    /**
     * Insertion order is the sort priority sent to the server; entries look like "age ASC".
     */
    private Set<String> orderSet = new LinkedHashSet<>();
    private Map<String,Object> where = new HashMap<>();
    private Map<String,Boolean> fields = new HashMap<>();
    private Map<String,String> includeMap = new HashMap<>();
    private Set<String> includeList = new HashSet<>();

    /*
     * 定义固定查询返回字段
     */
    private static final List<String> fixedFields = Arrays.asList("id");

    /**
     * With no model name the query targets the "Query" model.
     */
    public KWQuery(){
        super("Base","Query");
        init();
    }
    public KWQuery(String KWModelName){
        super("Base",KWModelName);
        init();
    }
    /**
     * Only the model's modelName is taken; nothing else from the model is copied.
     */
    public KWQuery(KWModel model){
        this(model.modelName);
    }

    public static KWQuery getQuery(String KWModelName){
        return new KWQuery(KWModelName);
    }

    /**
     * Shared by the constructors and clear, so both start from skip 0 and limit 100.
     */
    private void init(){
        this.skip =0;
        this.limit =100;
    }
    /**
     * 清空所有条件
     * @return
     */
    public KWQuery clear(){
        this.filter.clear();
        this.orderSet.clear();
        this.where.clear();
        this.fields.clear();
        this.includeMap.clear();
        this.includeList.clear();
        // Runs after the collections are emptied so that paging also returns to its defaults.
        this.init();
        return this;
    }


    /**
     * 获取过滤条件，如filter: {
     where: {
     sex: "male"
     },
     order: "createdAt DESC",
     limit: 10,
     skip: 0
     }
     * @return
     */
    public Map<String, Object> getFilter() {
        // limit and skip are sent as strings, e.g. limit 20 becomes "20".
        filter.put(LimitKey,String.valueOf(limit));
        filter.put(SkipKey,String.valueOf(skip));
        // A single sort key is sent as a plain string such as "age DESC"; two or more are sent as
        // the set itself, in call order.
        if(orderSet.size()>0) filter.put(OrderKey,orderSet.size()==1?orderSet.toArray()[0]:orderSet);
        if(!fields.isEmpty())filter.put(FieldsKey, fields);
        // The where map itself is stored, not a copy, so later condition calls change the stored
        // filter until the next getFilter.
        if(!where.isEmpty())filter.put(WhereKey,where);
        if(includeList.size()>0)filter.put(IncludeKey, includeList);
        if(includeMap.size()>0)filter.put(IncludeKey, includeMap);
        Map<String,Object> params = new HashMap<>();
        // The result nests everything under "filter", e.g.
        // {filter:{limit:"100",skip:"0",where:{sex:"male"}}}.
        params.put("filter",filter);
        return params;
    }

    /**
     * 获取查询条件{where:where}
     * @return
     */
    public Map<String,Object> getWhere(){
        // Wraps the live where map, so edits to the returned inner map change this query.
        Map<String,Object> params = new HashMap<>();
        params.put(WhereKey,where);
        return params;
    }
    /**
     * 异步统计
     * @return
     */
    @Deprecated
    public Promise<Integer, Throwable, Integer> asyncCount(){
        return asyncWarp(new AsyncCallBack<Integer, Throwable, Integer, KWQuery>() {
            @Override
            public void call(Deferred<Integer, Throwable, Integer> deferred, KWQuery self) {
                // Any failure in count, whether HTTP or parsing, rejects the promise with that
                // exception after printing its stack trace; otherwise the promise resolves with
                // the count.
                try {
                    int count = self.count();
                    deferred.resolve(count);
                } catch (Exception e) {
                    e.printStackTrace();
                    deferred.reject(e);
                }
            }
        });
    }

    /**
     * 异步查询
     * @return
     */
    @Deprecated
    public Promise<List<?>,Throwable,Double> asyncFind(){
        return asyncWarp(new AsyncCallBack<List<?>, Throwable, Double, KWQuery>() {
            @Override
            public void call(Deferred<List<?>, Throwable, Double> deferred, KWQuery self) {
                try {
                    // Resolves with the parsed list, or rejects with whatever find threw.
                    deferred.resolve(self.find());
                } catch (Exception e) {
                    e.printStackTrace();
                    deferred.reject(e);
                }
            }
        });
    }

    /**
     * 统计满足where条件的数量，服务端返回如{count:10}
     * @return
     * @throws HttpException 
     * @throws IOException 
     */
    @Deprecated
    public int count() throws HttpException, IOException{
        // Only the where conditions go to the "count" path; limit, skip, order and fields have no
        // effect here.
        Map<String, Object> params = new HashMap<>();
        params.put(WhereKey,where);
        String result = sendRequest(HttpVerb.GET,"count", params);
        if (logger.isDebugEnabled()) {
            logger.debug("query count result:{}",result);
        }
        Map<String, Object> retMap = JsonUtil.parseMap(result);
        Integer count = (Integer) retMap.get("count");
        // A response without a "count" key yields 0.
        return count==null?0:count;
    }

    /**
     *
     * 执行查询
     * @return
     * @throws HttpException 
     * @throws IOException 
     */
    @Deprecated
    public List<?> find() throws HttpException, IOException{
        // As a side effect, getFilter also updates the shared filter map.
        Map<String, Object> params = getFilter();
        String ret = sendRequest(HttpVerb.GET, params);
        if (logger.isDebugEnabled()) {
            logger.debug("query find result:{}",ret);
        }
        // The JSON array is returned as parsed, not as model instances.
        return JsonUtil.parseList(ret);
    }

    /**
     * 添加要一并查询的关联。
     * @param key
     * @return
     */
    public KWQuery include(String key){
        this.includeList.add(key);
        return this;
    }

    /**
     * 设置要返回或排除哪些字段。
     * @param keys
     * @param isInclude
     * @return
     */
    public KWQuery select(List<String> keys, boolean isInclude){
        // Every key gets the same flag; a later call with the other flag overwrites repeated keys
        // and keeps the rest.
        for(String key :keys){
            fields.put(key,isInclude);
        }

        // The fixed fields are never left excluded and are added when including: select(["name"],
        // true) gives {name:true, id:true}, while select(["id","pwd"], false) gives {pwd:false}.
        for(String key:fixedFields){
            if(!isInclude&&fields.containsKey(key)){
                fields.remove(key);
            } else if (isInclude&&!fields.containsKey(key)){
                fields.put(key,true);
            }
        }
        return this;
    }

    /**
     * 设置返回的记录数
     * @param limit 返回的记录数，只接受1到999之间的值
     * @return
     */
    public KWQuery limit(int limit){
        // Values outside 1–999 are ignored without error and the previous limit stays, e.g.
        // limit(1000) keeps 100.
        if (limit>0 && limit < 1000) {
            this.limit = limit;
        }
        return this;
    }

    public KWQuery skip(int skip){
        // Negative offsets are ignored and the previous skip stays.
        if (skip >= 0) {
            this.skip = skip;
        }
        return this;
    }

    public KWQuery ascending(String key){ return orderBy(key,true); }

    public KWQuery descending(String key){ return orderBy(key,false); }

    /**
     * 同一字段只保留一个排序方向
     * @param key
     * @param isAsc
     * @return
     */
    private KWQuery orderBy(String key, boolean isAsc){
       // asc is the suffix to add and desc is the opposite suffix to drop, so each trimmed key
       // keeps a single direction.
       String asc = isAsc?" ASC":" DESC";
       String desc = !isAsc?" ASC":" DESC";
       String old = key.trim() + desc;
       // Trace: ascending("a"), ascending("b"), descending(" a ") leaves [b ASC, a DESC], because
       // the replaced key moves to the end and drops in priority. Repeating the same direction
       // keeps the key's place.
       if(orderSet.contains(old)){
           orderSet.remove(old);
       }
       orderSet.add(key.trim() + asc);
       return this;
    }

    private KWQuery _setWhere(String key,Object value,String operate){
        // eq is stored as the bare value ({age:18}) and any other operator is wrapped
        // ({age:{gt:18}}). Either way the key's previous condition is replaced, so greaterThan
        // then lessThan on one key keeps only lt.
        if("eq".equalsIgnoreCase(operate)){
            where.put(key,value);
        }else{
            Map<String,Object> param = new HashMap<>();
            param.put(operate,value);
            where.put(key,param);
        }
        return this;
    }

    public KWQuery equalTo(String key, Object value){ return this._setWhere(key,value,"eq"); }

    public KWQuery notEqualTo(String key, Object value){ return this._setWhere(key,value,"neq"); }

    public KWQuery lessThan(String key, Object value){ return this._setWhere(key,value,"lt"); }

    public KWQuery lessThanOrEqualTo(String key, Object value){ return this._setWhere(key,value,"lte"); }

    public KWQuery greaterThan(String key, Object value){ return this._setWhere(key,value, "gt"); }

    public KWQuery greaterThanOrEqualTo(String key, Object value){ return this._setWhere(key,value,"gte"); }

    public KWQuery regexp(String key,String value){ return this._setWhere(key,value,"regexp"); }

    /**
     * 按模式匹配
     * @param key
     * @param value
     * @return
     */
    public KWQuery like(String key, String value) { return this._setWhere(key,value,"like"); }

    /**
     * 不匹配该模式的
     * @param key
     * @param value
     * @return
     */
    public KWQuery notLike(String key, String value) { return this._setWhere(key,value,"nlike"); }

    /**
     * The bounds go in a map keyed "0" and "1", giving {key:{between:{"0":less,"1":greater}}}.
     */
    public KWQuery between(String key, Object less, Object greater) {
        Map<String, Object> between = new HashMap<>();
        between.put("0", less);
        between.put("1", greater);
        return this._setWhere(key,between,"between");
    }

    /**
     * The list is stored by reference under "inq", so later changes to it reach the query.
     */
    public KWQuery containedIn(String key, List<Object> array) {
        return this._setWhere(key,array,"inq");
    }

    /**
     * 查询不满足containArray中条件的记录
     * @param key
     * @param array
     * @return
     */
    public KWQuery notContainedIn(String key, List<Object> array) {
        return this._setWhere(key,array,"nin");
    }

    /**
     * where:{and:[where1,where2]}
     * @param subList
     * @return
     */
    public KWQuery and(List<KWQuery> subList){
         return this._setCompositeWhere(subList,"and");
    }

    /**
     * where:{or:[where1,where2]}
     * @param subList
     * @return
     */
    public KWQuery or(List<KWQuery> subList){
        return this._setCompositeWhere(subList,"or");
    }


    /**
     * Starts from a fresh query for the model, so only the combined conditions are set.
     */
    public static KWQuery and(String KWModelName,List<KWQuery> subList){
        return _setCompositeWhere(getQuery(KWModelName),subList,"and");
    }

    public static KWQuery or(String KWModelName,List<KWQuery> subList){
        return _setCompositeWhere(getQuery(KWModelName),subList,"or");
    }

    private KWQuery _setCompositeWhere(List<KWQuery> subList,String operate){
        return _setCompositeWhere(this,subList,operate);
    }

    private static KWQuery _setCompositeWhere(KWQuery main,List<KWQuery> subList,String operate){
        // An empty list leaves main unchanged and adds no empty clause; a null list throws
        // NullPointerException here.
        if(subList.size()<1){
            return main;
        }
        List<Map<String,Object>> whereList  = new ArrayList<>();
        for(KWQuery subQuery:subList){
            // Only each sub-query's where map is taken, by reference; its paging, order, fields
            // and includes are ignored.
            whereList.add(subQuery.where);
        }
        // Sits in the same where map as field conditions and replaces any earlier clause for the
        // same operator, e.g. where:{age:{gt:18}, or:[{sex:"male"},{city:"x"}]}.
        main.where.put(operate,whereList);

        return main;

    }
}
