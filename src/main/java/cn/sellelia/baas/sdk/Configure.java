/*
 * Holds SDK-wide settings in a lazily created singleton. The static block first loads the
 * classpath file sellelia.properties, or sellelia-default.properties when that file is absent, and
 * the singleton's constructor then copies the recognised keys into typed fields. BaseModel reads
 * host, port, SSL flag, root, version, timeout, access token and default headers from this
 * instance for each request. Setters for credentials also write the matching header into
 * defaultHeaders, so later requests carry it.
 */
package cn.sellelia.baas.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configure {
	private static Logger logger = LoggerFactory.getLogger(Configure.class);
	/**
	 * Raw key/value pairs from the properties file; getValue and updateProperties work on this
	 * map, not on the typed fields.
	 */
	private static Properties props = new Properties();

	static {
		try {
			// Resolved through the thread's context class loader, so the file is looked up on the
			// application's classpath.
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("sellelia.properties");
			if (in!=null) {
				props.load(in);
				in.close();
			} else {
				InputStream defaultIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("sellelia-default.properties");
				props.load(defaultIn);
				defaultIn.close();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("load properties file : {}", props);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, after the static block
	 * has already filled props.
	 */
	private static class SingletonHolder {
		/**
		 * 单例对象实例
		 */
		public static final Configure instance = new Configure();
	}

	private Configure() {
		// Field initializers run before this body, so defaultHeaders already exists; loadProps may
		// then overwrite the defaults with file values.
		defaultHeaders.put("KW-Client-Type", "android");
		loadProps(props);
	}

	public static Configure getInstance() {
		return SingletonHolder.instance;
	}

	public static Boolean isBlank(String s) {
		return s == null || "".equals(s);
	}

	public static Boolean isNotBlank(String s) {
		return s != null && !"".equals(s);
	}

	/**
	 * Uses Integer.parseInt, so null, decimals and values beyond int range give false, while "-5"
	 * gives true.
	 */
	public static Boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}

	}

	/**
	 * Returns the raw file value, or null if the key is absent; later changes through
	 * updateProperties are visible here.
	 */
	public static String getValue(String key) {
		String ret = props.getProperty(key);
		return ret;
	}
	/**
	 * 默认的请求头
	 */
	private Map<String, String> defaultHeaders = new HashMap<>();
	/**
	 * 请求超时的毫秒数 默认10s
	 */
	private int timeout = 10000;
	/**
	 * 连接管理器最大连接数
	 */
	private int maxConnection = 10;
	/**
	 * 每个路由的最大连接数,如果要设置总连接数，需要乘以总连接数最大连接数的意义不同
	 */
	private int defaultMaxPerRoute = 5;
	/**
	 * 每个路由的最大连接数,如果要设置总连接数，需要乘以总连接数
	 */
	private int maxPerRoute = 10;
	/**
	 * 是否开启ssl
	 */
	private boolean isSSL = false;

	/**
	 * With no baas.sdk.host set, the URL host part stays empty.
	 */
	private String host = "";

	private int port = 3000;

    private String root="";

	private String version = "";

	/**
	 * Null until setAccessToken is called; BaseModel adds the access_token query parameter only
	 * when this is non-blank.
	 */
	private String accessToken;
	private String applicationId;
	private String applicationKey;
	private String masterKey;

	/**
	 * Changes only the raw props; the singleton's fields do not change once it exists, unless
	 * loadProps is called again.
	 */
	public static void updateProperties(String key,String value) {
		props.setProperty(key , value);
	}

	/**
	 * Missing or blank keys leave the current values as they are; a non-numeric number such as
	 * port "abc" is skipped without error. No key here sets isSSL.
	 */
	public void loadProps(Properties props) {
		String host = props.getProperty("baas.sdk.host");
		if (isNotBlank(host)) {
			this.setHost(host);
		}
		String port = props.getProperty("baas.sdk.port");
		if (isNotBlank(port)) {
			try {
				this.setPort(Integer.parseInt(port));
			} catch (NumberFormatException e) {
			}
		}
		String version = props.getProperty("baas.sdk.version");
		if (isNotBlank(version)) {
			this.setVersion(version);
		}

        String root = props.getProperty("baas.sdk.root");
        if (isNotBlank(root)) {
            this.setRoot(root);
        }

        
        String applicationId = props.getProperty("baas.sdk.appId");
        if (isNotBlank(applicationId)) {
            this.setApplicationId(applicationId);
        }
        
        String applicationKey = props.getProperty("baas.sdk.appKey");
        if (isNotBlank(applicationKey)) {
            this.setApplicationKey(applicationKey);
        }
        
        String masterKey = props.getProperty("baas.sdk.masterKey");
        if (isNotBlank(masterKey)) {
            this.setMasterKey(masterKey);
        }
        
        String timeout = props.getProperty("baas.sdk.http.timeout");
        if (isNotBlank(timeout)&& isNumeric(timeout)) {
			try{
				this.setTimeout(Integer.parseInt(timeout));
			} catch (NumberFormatException e) {
			}
        }
        
        String maxConnection = props.getProperty("baas.sdk.http.maxConnection");
        if (isNotBlank(maxConnection)&& isNumeric(maxConnection)) {
			try{
				this.setMaxConnection(Integer.parseInt(maxConnection));
			} catch (NumberFormatException e) {
			}
        }
        
        String defaultMaxPerRoute = props.getProperty("baas.sdk.http.defaultMaxPerRoute");
        if (isNotBlank(defaultMaxPerRoute)&& isNumeric(defaultMaxPerRoute)) {
			try{
				this.setDefaultMaxPerRoute(Integer.parseInt(defaultMaxPerRoute));
			} catch (NumberFormatException e) {
			}
        }
        
        String maxPerRoute = props.getProperty("baas.sdk.http.maxPerRoute");
        if (isNotBlank(maxPerRoute)&& isNumeric(maxPerRoute)) {
			try{
				setMaxPerRoute(Integer.parseInt(maxPerRoute));
			} catch (NumberFormatException e) {
			}
        }
		
	}
	
	/**
	 * appId and appKey must be non-blank, while masterKey may be null; the id and key are also
	 * written into defaultHeaders by their setters.
	 */
	public static void init(String appId, String appKey, String masterKey) {
		if (isBlank(appId) || isBlank(appKey)) {
			throw new IllegalArgumentException("appId或appKey不能为空");
		}

		Configure configure = Configure.getInstance();
		configure.setApplicationId(appId);
		configure.setApplicationKey(appKey);
		configure.setMasterKey(masterKey);
	}

	/**
	 * Also sets the KW-Session-Token header, so every later request carries the token.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		defaultHeaders.put("KW-Session-Token", getAccessToken());
	}

	public void setMasterKey(String masterKey) {
		this.masterKey = masterKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
		// Keeps the KW-App-Key header in step with the field.
		defaultHeaders.put("KW-App-Key", applicationKey);
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
		// Keeps the KW-App-Id header in step with the field.
		defaultHeaders.put("KW-App-Id", applicationId);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public int getDefaultMaxPerRoute() {
		return defaultMaxPerRoute;
	}

	public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
		this.defaultMaxPerRoute = defaultMaxPerRoute;
	}

	public int getMaxPerRoute() {
		return maxPerRoute;
	}

	public void setMaxPerRoute(int maxPerRoute) {
		this.maxPerRoute = maxPerRoute;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Map<String, String> getDefaultHeaders() {
		return defaultHeaders;
	}

	/**
	 * Replaces the whole map, so the KW-Client-Type and credential headers are gone unless the new
	 * map contains them.
	 */
	public void setDefaultHeaders(Map<String, String> defaultHeaders) {
		this.defaultHeaders = defaultHeaders;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

    public String getRoot() { return root; }

    public void setRoot(String root) { this.root = root; }

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public String getMasterKey() {
		return this.masterKey;
	}

}
