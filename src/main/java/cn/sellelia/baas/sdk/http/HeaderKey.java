/*
 * Holds the name strings for the app id and key, client type, session, master key and access_token
 * values; the private constructor keeps the class from being instantiated.
 */
package cn.sellelia.baas.sdk.http;

public class HeaderKey {
	
	public static final String AppID = "KW-App-Id";
    public static final String AppKey = "KW-App-Key";
    public static final String ClientType = "KW-Client-Type";
    public static final String QueryToken = "access_token";
    public static final String AccessToken = "KW-Session-Token";
    public static final String MasterKey = "KW-Master-Key";
    
	private HeaderKey() {
		
		
	}

}
