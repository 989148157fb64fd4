/*
 * Runs the SDK's general calls against the StubServer that StubTestBase starts, and asserts what
 * each returns or throws. The server keeps its records in memory for the whole class, so records
 * saved by one test are still there in the next. Tests therefore pick names of their own (Query1,
 * Async1, crud, dave) and filter on them. The four Regions saved before any test are shared by
 * whereOperators and orderPagingAndFields, whose expected lists follow from those Regions' codes
 * and levels and from the server answering unordered queries in insertion order.
 * configureSendsSettingsAndHeaders changes the shared Configure instance and runs init again
 * before it asserts.
 */
package cn.sellelia.baas.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import cn.sellelia.baas.sdk.http.HttpException;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.model.App;
import cn.sellelia.baas.sdk.model.AppUser;
import cn.sellelia.baas.sdk.model.KWUser;
import cn.sellelia.baas.sdk.model.Region;
import cn.sellelia.baas.sdk.model.Role;
import cn.sellelia.baas.sdk.model.School;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, records, queries, async calls, accounts and server errors against the stand-in server,
 * and the rules they rest on.
 */
public class CoreJobsTest extends StubTestBase {

	@BeforeClass
	public static void regions() throws Exception {
		// The save order matters: with no order in a query, the server's LinkedHashMap tables give
		// matches in insertion order, Alpha, Beta, Gamma, Delta, and the expected lists below
		// follow that order.
		new Region(map("name", "Alpha", "code", 1, "level", 1)).save();
		new Region(map("name", "Beta", "code", 2, "level", 2)).save();
		new Region(map("name", "Gamma", "code", 3, "level", 1)).save();
		// Delta's code is the text "10", not a number. The server compares numeric text as a
		// number, so greaterThan("code", 3) matches it as 10, where a text comparison would put
		// "10" before "3".
		new Region(map("name", "Delta", "code", "10", "level", 2)).save();
	}

	/**
	 * Reduces the found Regions to their names, so the tests can compare ordered lists.
	 */
	private static List<Object> regions(KWQuery query) throws Exception {
		return names(new Region().find(query));
	}

	@Test
	public void configureSendsSettingsAndHeaders() throws Exception {
		// Expects the settings value 3000 although StubTestBase has since called setPort with the
		// server's free port, so getValue does not report that change.
		assertEquals("3000", Configure.getValue("baas.sdk.port"));
		assertEquals("api", Configure.getInstance().getRoot());
		// An empty key is expected to be rejected. The next save shows that this failed init left
		// the app id app1 from StubTestBase in place.
		assertThrows(IllegalArgumentException.class, () -> Configure.init("app1", "", null));
		School first = new School(map("name", "Header1"));
		first.save();
		// The server's create copies the KW-App-Id header into appId when the body has none, so
		// app1 here shows which header value was sent.
		assertEquals("app1", first.get("appId"));
		// With the default header gone, the only app id sent is the one added on this model, so
		// the server stores app2.
		Configure.getInstance().getDefaultHeaders().remove("KW-App-Id");
		School second = new School(map("name", "Header2")).addHeader("KW-App-Id", "app2");
		second.save();
		// init runs again before the assertion, so the shared Configure instance gets app1 back
		// for later tests even if the assertion fails.
		Configure.init("app1", "key1", null);
		assertEquals("app2", second.get("appId"));
		// A URL that already has a query gets the extra params appended. For example, ?a=1 plus
		// b=2 may give Schools?a=1&b=2. The regex allows other params before b but no second
		// question mark.
		String url = new School().buildRequestMethod(HttpVerb.GET, "http://localhost/api/v1/Schools?a=1", map("b", 2))
				.getURI().toString();
		assertTrue(url, url.matches("http://localhost/api/v1/Schools\\?a=1&[^?]*b=2"));
	}

	@Test
	public void saveFetchUpdateDelete() throws Exception {
		Role teacher = new Role(map("name", "teacher"));
		teacher.save();
		Role admin = new Role(map("name", "admin"));
		admin.save();
		KWUser user = new KWUser("crud", "pw");
		user.set("roleIds", Arrays.asList(teacher.getId(), admin.getId())).save();
		// The server's User relation "roles" looks up each id in roleIds among the Role records,
		// so two saved roles give a list of two.
		KWUser copy = new KWUser().setId(user.getId()).fetch(KWQuery.getQuery("User").include("roles"));
		assertEquals("crud", copy.getUsername());
		assertEquals(2, ((List<?>) copy.get("roles")).size());

		user.set("email", "crud@school.cn").update();
		assertEquals("crud@school.cn", new KWUser().setId(user.getId()).fetch(null).getEmail());
		// After the delete, the server's lookup answers 404, and the SDK is expected to raise that
		// as an HttpException.
		user.delete();
		assertThrows(HttpException.class, () -> new KWUser().setId(user.getId()).fetch(null));
		// Expects the SDK to refuse an update of a record that has no id.
		assertThrows(IllegalArgumentException.class, () -> new School().update());
	}

	@Test
	public void findFindOneAndCount() throws Exception {
		for (int i = 1; i <= 3; i++) {
			new School(map("name", "Query" + i, "size", i * 100)).save();
		}
		// "Query%" matches any name that starts with Query. The limit of 5000 keeps all three
		// rows. descending("size") puts 300 first, which gives the order Query3, Query2, Query1.
		KWQuery query = new KWQuery("School").like("name", "Query%").descending("size").limit(5000);
		assertEquals(Arrays.asList("Query3", "Query2", "Query1"), names(new School().find(query)));
		assertEquals("Query3", new School().findOne(query).get("name"));
		// The server's count route reads only the where param and ignores limit, so the count
		// stays 3.
		assertEquals(3, new School().count(query));
		assertEquals(3, query.find().size());
		assertEquals(3, query.count());
	}

	@Test
	public void asyncCallsSettleWithResults() throws Exception {
		School first = new School(map("name", "Async1"));
		School second = new School(map("name", "Async2"));
		// StubTestBase.await blocks until the promise settles. It returns the value, or throws the
		// exception the promise was rejected with.
		await(first.asyncSave());
		await(second.asyncSave());
		School copy = new School().setId(first.getId());
		await(copy.asyncFetch(null));
		assertEquals("Async1", copy.get("name"));
		KWQuery query = new KWQuery("School").like("name", "Async%");
		assertEquals(2, await(query.asyncFind()).size());
		await(second.asyncDelete());
		// Deleting Async2 leaves one record matching Async%.
		assertEquals(1, (int) await(query.asyncCount()));
		// This passes whether the SDK throws at the call or rejects the promise and await throws
		// it again.
		assertThrows(IllegalArgumentException.class, () -> await(new School().asyncDelete()));
	}

	@Test
	public void userAccounts() throws Exception {
		Role role = new Role(map("name", "parent"));
		role.save();
		new KWUser("alice", "pw1").save();
		KWUser bob = new KWUser("bob", "pw2");
		bob.set("roleIds", Collections.singletonList(role.getId())).register();
		App app = new App(map("name", "Homework"));
		app.save();
		// The server's User relation "apps" reaches App through AppUser records with this userId
		// and appId, so this link is what puts Homework into getApps below.
		new AppUser(map("appId", app.getId(), "userId", bob.getId())).addUserToApp();

		// The server answers a login with {id: token, userId}. The test expects the user's id from
		// userId and the token to be stored on the shared Configure.
		KWUser login = new KWUser("bob", "pw2").login();
		assertEquals(bob.getId(), login.getId());
		assertEquals(login.getAccessToken(), Configure.getInstance().getAccessToken());
		assertEquals("parent", ((Map<?, ?>) login.getRoles().get(0)).get("name"));
		assertTrue(login.getApps().contains("Homework"));
		// The server's reset needs oldPassword to equal the stored password, so the two calls must
		// run in this order: pw2 to pw3, then pw3 to pw4.
		login.resetPassword("pw2", "pw3");
		login.upPassword("pw3", "pw4");
		// Logout drops only the session. Logging in again with pw4 shows the password change was
		// kept.
		login.logout();
		assertEquals(bob.getId(), new KWUser("bob", "pw4").login().getId());
		// carol was never saved or logged in, and the SDK is expected to reject the reset before
		// sending it.
		assertThrows(IllegalArgumentException.class, () -> new KWUser("carol", "pw").resetPassword("pw", "pw2"));
	}

	@Test
	public void serverErrorsCarryTheReply() throws Exception {
		// The server answers a findOne with no match with 404 and
		// {"error":{"statusCode":404,...}}. HttpException's message is that reply body.
		assertTrue(assertThrows(HttpException.class, () -> new School().findOne(new KWQuery().equalTo("name", "Nowhere")))
				.getMessage().contains("\"statusCode\":404"));
		// "(" is not a valid pattern. The server's Pattern.compile throws a runtime exception that
		// is not its Failure type, and its handler turns any such exception into a 400 reply.
		assertTrue(assertThrows(HttpException.class, () -> new Region().find(new KWQuery().regexp("name", "(")))
				.getMessage().contains("\"statusCode\":400"));
	}

	@Test
	public void whereOperators() throws Exception {
		assertEquals(Arrays.asList("Beta"), regions(new KWQuery().equalTo("code", 2)));
		// The server's neq runs eq and negates it, so every Region but code 2 matches.
		assertEquals(Arrays.asList("Alpha", "Gamma", "Delta"), regions(new KWQuery().notEqualTo("code", 2)));
		assertEquals(Arrays.asList("Alpha"), regions(new KWQuery().lessThan("code", 2)));
		assertEquals(Arrays.asList("Alpha", "Beta"), regions(new KWQuery().lessThanOrEqualTo("code", 2)));
		// Only Delta, whose "10" compares as the number 10, is above 3.
		assertEquals(Arrays.asList("Delta"), regions(new KWQuery().greaterThan("code", 3)));
		assertEquals(Arrays.asList("Gamma", "Delta"), regions(new KWQuery().greaterThanOrEqualTo("code", 3)));
		// between includes both ends, so codes 2 and 3 match.
		assertEquals(Arrays.asList("Beta", "Gamma"), regions(new KWQuery().between("code", 2, 3)));
		List<Object> alphaGamma = Arrays.<Object>asList("Alpha", "Gamma");
		assertEquals(alphaGamma, regions(new KWQuery().containedIn("name", alphaGamma)));
		assertEquals(Arrays.asList("Beta", "Delta"), regions(new KWQuery().notContainedIn("name", alphaGamma)));
		// _ stands for one character and % for any run. Beta and Delta have e as their second
		// letter; Alpha and Gamma do not.
		assertEquals(Arrays.asList("Beta", "Delta"), regions(new KWQuery().like("name", "_e%")));
		assertEquals(alphaGamma, regions(new KWQuery().notLike("name", "_e%")));
		assertEquals(alphaGamma, regions(new KWQuery().regexp("name", "^[AG]")));
		// A record must meet every sub-query: code above 1 and below 10 leaves Beta and Gamma, and
		// the strict less-than drops Delta's 10.
		assertEquals(Arrays.asList("Beta", "Gamma"), regions(new KWQuery().and(Arrays.asList(
				new KWQuery().greaterThan("code", 1), new KWQuery().lessThan("code", 10)))));
		// Delta matches equalTo("code", 10) because the server compares its "10" with 10 as
		// numbers.
		assertEquals(Arrays.asList("Alpha", "Delta"), regions(KWQuery.or("Region", Arrays.asList(
				new KWQuery().equalTo("name", "Alpha"), new KWQuery().equalTo("code", 10)))));
	}

	@Test
	public void orderPagingAndFields() throws Exception {
		// Level 1 holds Gamma and Alpha, sorted by name descending; level 2 holds Delta and Beta,
		// giving Gamma, Alpha, Delta, Beta.
		assertEquals(Arrays.asList("Gamma", "Alpha", "Delta", "Beta"),
				regions(new KWQuery().ascending("level").descending("name")));
		// Sorted by code as numbers, the order is 1, 2, 3, 10. Skipping one row and taking two
		// leaves Beta and Gamma.
		assertEquals(Arrays.asList("Beta", "Gamma"), regions(new KWQuery().ascending("code").skip(1).limit(2)));
		Region picked = new Region().findOne(new KWQuery().equalTo("name", "Beta").select(Arrays.asList("name"), true));
		// With a field selected as true, the server keeps only the selected fields plus id, so the
		// data holds 2 keys.
		assertEquals(2, picked.getData().size());
		assertNotNull(picked.getId());
		// A field selected as false is the only one dropped; the other fields, such as level,
		// stay.
		Region dropped = new Region().findOne(new KWQuery().equalTo("name", "Beta").select(Arrays.asList("code"), false));
		assertFalse(dropped.getData().containsKey("code"));
		assertEquals(2, dropped.get("level"));
	}

	@Test
	public void accountErrors() throws Exception {
		new KWUser("dave", "secret").save();
		// The server answers a failed login with 401.
		assertTrue(assertThrows(HttpException.class, () -> new KWUser("dave", "wrong").login()).getMessage().contains("401"));
		KWUser dave = new KWUser("dave", "secret").login();
		// While the session is live, a wrong old password gives 400.
		assertTrue(assertThrows(HttpException.class, () -> dave.resetPassword("wrong", "new")).getMessage().contains("400"));
		dave.logout();
		// Logout removes the token from the server's sessions, so the same reset now finds no live
		// session and gets 401.
		assertTrue(assertThrows(HttpException.class, () -> dave.resetPassword("secret", "new")).getMessage().contains("401"));
	}
}
