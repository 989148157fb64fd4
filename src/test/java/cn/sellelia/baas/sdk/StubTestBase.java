package cn.sellelia.baas.sdk;

import cn.sellelia.baas.stub.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in server on a free port for a test class and points the SDK at it.
 */
public abstract class StubTestBase {

	protected static StubServer stub;

	@BeforeClass
	public static void startStub() throws IOException {
		stub = StubServer.start(0);
		Configure.getInstance().setPort(stub.getPort());
		Configure.init("app1", "key1", null);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	protected static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	protected static List<Object> names(List<? extends KWModel> models) {
		List<Object> names = new ArrayList<>();
		for (KWModel model : models) {
			names.add(model.get("name"));
		}
		return names;
	}

	/** The promise's value, or the exception it was rejected with, thrown. */
	@SuppressWarnings("unchecked")
	protected static <D> D await(Promise<D, Throwable, ?> promise) throws Exception {
		promise.waitSafely();
		final List<Object> settled = new ArrayList<>();
		promise.done(settled::add).fail(settled::add);
		if (promise.isRejected()) {
			throw (Exception) settled.get(0);
		}
		return (D) settled.get(0);
	}
}
