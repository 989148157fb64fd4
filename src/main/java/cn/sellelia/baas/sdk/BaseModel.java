/*
 * Base for REST-backed models: it builds an HTTP request from the shared Configure singleton plus
 * this instance's model name, headers and optional custom body, runs it with Apache HttpClient and
 * returns the response text. Control goes sendRequest → sendRequestSync → buildRestUrl and
 * buildRequestMethod → execute, and a non-2xx status becomes an HttpException that carries the
 * response body. asyncWarp and asyncRequest run the same calls on a jdeferred manager and report
 * back through a Promise. The headers map and httpEntity belong to each instance and are reused by
 * every later request until they are changed.
 */
package cn.sellelia.baas.sdk;

import cn.sellelia.baas.sdk.async.AsyncCallBack;
import cn.sellelia.baas.sdk.http.HttpException;
import org.apache.http.client.methods.HttpPatch;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModel {

	/**
	 * Created with getClass(), so log lines are named after the concrete subclass, not BaseModel.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Left as "" by the no-arg constructor, the URL path segment becomes just "s", because
	 * buildModelRestName appends "s".
	 */
	protected String modelName = "";
	protected String serviceId = "";
	
	public BaseModel() {
		super();
	}

	public BaseModel(String serviceId, String modelName) {
		super();
		this.serviceId = serviceId;
		this.modelName = modelName;
	}

	/**
	 * Sent on every request from this instance, but Configure's default headers are applied
	 * afterwards and overwrite any custom header with the same name.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each model has its own manager, and asyncWarp submits its background work to it.
	 */
	protected DeferredManager deferredManager = new DefaultDeferredManager();

	/**
	 * Shared singleton that is read again each time a URL or request is built, so changes to host,
	 * port, token or headers apply to the next request.
	 */
	protected static Configure configure = Configure.getInstance();

	// 连接管理器最大连接数
	private static int MAXCONNECTION = 10;
	// 每个路由的最大连接数,如果要设置总连接数，需要乘以总连接数最大连接数的意义不同
	private static int DEFAULTMAXCONNECTION = 5;

	/**
	 * When non-null, this replaces the JSON body for POST, PUT and PATCH, and it stays in force
	 * for every later request until setHttpEntity(null) is called.
	 */
	private HttpEntity httpEntity = null;

	static {
		configure.getTimeout();
	}

	/**
	 * The unchecked cast lets subclasses chain calls; the caller's inferred T decides the type,
	 * and a wrong T fails with ClassCastException at the call site.
	 */
	public <T extends BaseModel> T addHeader(String key, String value) {
		headers.put(key, value);
		return (T) this;
	}

	protected <D, F, P, O extends BaseModel> Promise<D, F, P> asyncWarp(final AsyncCallBack<D, F, P, O> callback) {
		final Deferred<D, F, P> deferred = new DeferredObject<>();
		Promise<D, F, P> promise = deferred.promise();

		final O self = (O) this;
		// when(Runnable) runs the callback away from the calling thread, and the promise is
		// returned at once; the callback must resolve or reject the deferred, or the promise stays
		// pending.
		deferredManager.when(new Runnable() {
			@Override
			public void run() {
				callback.call(deferred, self);
			}
		});

		return promise;
	}

	/**
	 * 异步发送请求
	 * 
	 * @param method
	 * @param uri
	 * @param params
	 * @return
	 */
	protected Promise<String, Throwable, Double> asyncRequest(
			final HttpVerb method, final String uri, final Map<String, Object> params) {

		// On success the promise resolves with the same text sendRequest would return. Any
		// exception rejects it and is also logged.
		return asyncWarp(new AsyncCallBack<String, Throwable, Double, BaseModel>() {

			@Override
			public void call(Deferred<String, Throwable, Double> deferred, BaseModel self) {
				try {
					String result = self.sendRequest(method, uri, params);
					deferred.resolve(result);
				} catch (Exception e) {
					deferred.reject(e);
					logger.error("http fail error: {}", e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A new client is created on every request, and only the connection timeout is taken from
	 * Configure.
	 */
	protected HttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 连接建立超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				Configure.getInstance().getTimeout());

		return httpClient;
	}

	/**
	 * 发送http请求
	 * 
	 * @param method
	 * @param params
	 * @throws IOException
	 * @throws HttpException
	 */
	protected String sendRequest(HttpVerb method, Map<String, Object> params)
			throws HttpException, IOException {

		// An empty uri means buildRestUrl adds no suffix, so the request goes to the collection
		// URL itself.
		return sendRequest(method, "", params);
	}

	/**
	 * 发送http请求
	 *
	 * @param method
	 * @param uri
	 * @param params
	 * @throws IOException
	 * @throws HttpException
	 */
	protected String sendRequest(HttpVerb method, String uri, Map<String, Object> params)
			throws HttpException, IOException {

		HttpEntity responseEntity = sendRequestSync(method, uri, params);

		String result = null;

		// An empty, missing or literal "null" body is turned into "{}", so callers that parse a
		// JSON object get an empty map, not an error.
		if (responseEntity != null) {
			try {
				result = EntityUtils.toString(responseEntity, "utf-8");
				if (result == null || "".equals(result) || "null".equals(result)) {
					result = "{}";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = "{}";
		}

		return result;
	}

	/**
	 * 发送http请求
	 *
	 * @param method
	 * @param params
	 * @param uri
	 * @throws IOException
	 * @throws HttpException
	 */
	protected HttpEntity sendRequestSync(HttpVerb method, String uri, Map<String, Object> params) throws HttpException,
			IOException {

		// Builds the URL, then the method, headers and body or query, and runs the request
		// synchronously; only the status code decides between success and failure.
		HttpClient httpClient = getHttpClient();

		HttpRequestBase request = buildRequestMethod(method, buildRestUrl(uri), params);

		HttpException error = null;

		if (logger.isDebugEnabled()) {
			logger.debug("request url: {} {}", request.getMethod(), request.getURI());
		}

		HttpResponse httpResponse = httpClient.execute(request);

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		HttpEntity responseEntity = httpResponse.getEntity();

		// The entity is returned unread; the caller must consume it (sendRequest does so with
		// EntityUtils.toString).
		if (statusCode >= 200 && statusCode < 300) {
			return responseEntity;
		} else {
			String result = null;
			try {
				result = EntityUtils.toString(responseEntity, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// For example, a 404 whose body is {"error":"x"} throws HttpException with that text
			// as its message; if reading the body fails, the message is null.
			error = new HttpException(result);
		}

		throw error;
	}

	protected String buildRestUrl(String suffix) {
		StringBuilder result = new StringBuilder("http");
		if (configure.isSSL()) {
			result.append("s");
		}

		result.append("://").append(configure.getHost()).append(":").append(configure.getPort()).append("/")
				.append(configure.getRoot()).append("/").append(configure.getVersion()).append("/")
				.append(buildModelRestName(modelName));

		if (suffix != null && !"".equals(suffix)) {
			result.append("/").append(suffix);
		}

		return result.toString();
	}

	protected String buildModelRestName(String modelName) {
		// Plural is formed by appending "s" only, so "category" gives "categorys"; subclasses can
		// override this protected method.
		return modelName + "s";
	}

	/**
	 * 创建请求方法
	 */
	protected HttpRequestBase buildRequestMethod(HttpVerb method, String url, Map<String, Object> param) {
		HttpRequestBase request;
		// Any verb other than PUT, POST, PATCH or DELETE falls through to GET.
		switch (method) {
		case PUT:
			request = new HttpPut(url);
			break;

		case POST:
			request = new HttpPost(url);
			break;

		case PATCH:
			request = new HttpPatch(url);
			break;
		case DELETE:
			request = new HttpDelete(url);
			break;

		default:
			request = new HttpGet(url);
			break;

		}

		// 自定义头部
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}

		// 默认头部
		for (Map.Entry<String, String> header : Configure.getInstance().getDefaultHeaders().entrySet()) {
			// Because default headers are set last, KW-App-Id, KW-App-Key, KW-Session-Token and
			// the others win over same-named headers from addHeader.
			request.setHeader(header.getKey(), header.getValue());
		}

		// 无参数且无需发送自定义请求体时直接返回
		if (param == null && (httpEntity == null || !(request instanceof HttpEntityEnclosingRequestBase))) {
			// Reached when there are no params and no custom body can be attached, for example a
			// GET or DELETE with null params; in that case no access_token query parameter is
			// added either.
			return request;
		}

		// 基于请求类型的设置参数
		if (("POST".equals(method.name()))||("PUT".equals(method.name()))||("PATCH".equals(method.name()))) {
			// 优先使用自定义请求体，否则以Json形式发送参数
			HttpEntity httpEntity=this.httpEntity;
			// A custom entity takes precedence, and param is then ignored entirely; otherwise the
			// whole param map is sent as a JSON body.
			if(this.httpEntity==null)
				httpEntity=new StringEntity(JsonUtil.toJsonString(param),ContentType.APPLICATION_JSON);
			((HttpEntityEnclosingRequestBase) request).setEntity(httpEntity);
		} else {
			// For GET and DELETE the token goes into the query string, in addition to the
			// KW-Session-Token header.
			String token =  Configure.getInstance().getAccessToken();

			// 其余请求方式追加Url参数
			String queryString = request.getURI().getRawQuery();
			if (queryString != null && (!"null".equals(queryString) || !"".equals(queryString))) {
				// A query string already on the URL is kept and joined to the new pairs with '&'.
				queryString = queryString + "&";
			} else {
				queryString = "";
			}

			// access_token is added first, and only when the token is non-blank.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if(token!=null&&!"".equals(token))
				params.add(new BasicNameValuePair("access_token", token));
			for (Map.Entry<String, Object> e : param.entrySet()) {
				String name=e.getKey();
				Object value=e.getValue();
				
				// Each value is serialized through JsonUtil, not with toString, so nested maps and
				// lists travel as JSON text in one parameter.
				String valueStr=JsonUtil.toJsonString(value);
				
				params.add(new BasicNameValuePair(name,valueStr));
			}
			// For an empty map the URI is left unchanged, so the token pair built above is not
			// sent.
			if (!param.isEmpty()) {
				try {
					queryString += EntityUtils.toString(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// The URL is rebuilt from the part before the first '?' plus the merged,
				// form-encoded query.
				request.setURI(URI.create(url.split("\\?")[0] + "?" + queryString));
			}
		}

		return request;
	}

	/**
	 * 创建实体类型
	 */
	@Deprecated
	private HttpEntity buildRequestEntity(HttpVerb method, Map<String, Object> param) {
		return null;
	}

	/**
     * @return the modelName
     */
    public String getModelName() {
        return modelName;
    }

	public HttpEntity getHttpEntity() {
		return httpEntity;
	}

	/**
	 * Affects every later POST, PUT or PATCH sent by this instance, not just the next one.
	 */
	public void setHttpEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

}
