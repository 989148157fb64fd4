package cn.sellelia.baas.sdk.http;

import org.apache.http.HttpResponse;

/**
 * 网络返回结果处理接口
 *
 */
public interface ResponseHandler {

    /**
     * 将返回结果转换为系统支持的数据
     * @param response
     * @return
     */
	public Object hanlde(HttpResponse response) ; 
}
