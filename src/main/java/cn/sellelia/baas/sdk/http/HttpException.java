/*
 * Being an IOException, any catch of IOException also takes these error replies.
 */
package cn.sellelia.baas.sdk.http;

import java.io.IOException;

/**
 * 服务端返回非2xx状态时抛出，消息为返回的内容
 */
public class HttpException extends IOException {

	public HttpException(String message) {
		super(message);
	}
}
