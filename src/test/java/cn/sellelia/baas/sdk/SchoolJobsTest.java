/*
 * Runs the SDK's school calls against the StubServer. Each test builds its own users with role
 * records, schools, grades, classes and links, then checks what the relation lookups return. The
 * @BeforeClass method saves an App and runs Configure.init again with that App's id, so later
 * saves send it as KW-App-Id. JUnit runs that method after StubTestBase.startStub. All records
 * live in one server for the whole class, so each test names its records with its own number (s6,
 * App7a, C11) and filters on them. The server stores Student, Teacher and Parent records under
 * their userId, so a user's id and the id of its role record agree.
 */
package cn.sellelia.baas.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import cn.sellelia.baas.sdk.http.HttpException;
import cn.sellelia.baas.sdk.model.App;
import cn.sellelia.baas.sdk.model.AppUser;
import cn.sellelia.baas.sdk.model.Class;
import cn.sellelia.baas.sdk.model.Grade;
import cn.sellelia.baas.sdk.model.KWUser;
import cn.sellelia.baas.sdk.model.Parent;
import cn.sellelia.baas.sdk.model.Region;
import cn.sellelia.baas.sdk.model.Role;
import cn.sellelia.baas.sdk.model.School;
import cn.sellelia.baas.sdk.model.Student;
import cn.sellelia.baas.sdk.model.service.Package;
import cn.sellelia.baas.sdk.model.service.Service;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, apps, schools, grades, classes, students, parents, regions, roles and packages against the
 * stand-in server, and the branches they rest on.
 */
public class SchoolJobsTest extends StubTestBase {

	/**
	 * Set once by appOfTheseTests and read by the App tests, so their schools and links belong to
	 * this App.
	 */
	private static App app;

	@BeforeClass
	public static void appOfTheseTests() throws Exception {
		app = new App(map("name", "Homework"));
		app.save();
		// The server's create takes appId from this header when the body has none, so schools
		// saved from here on belong to this App.
		Configure.init(app.getId(), "key1", null);
	}

	/** A saved user, with a record of the role ("Student", "Teacher", "Parent") when one is named. */
	private static KWUser user(String name, String role) throws Exception {
		KWUser user = new KWUser(name, "pw");
		user.save();
		Map<String, Object> info = map("name", name);
		// Role names are matched exactly. null or any other name leaves a plain saved user with no
		// role record.
		if ("Student".equals(role)) {
			user.registerStudent(info);
		} else if ("Teacher".equals(role)) {
			user.registerTeacher(info);
		} else if ("Parent".equals(role)) {
			user.registerParent(info);
		}
		return user;
	}

	/**
	 * Returns the model it was given, so a record can be saved and used in the same expression.
	 */
	private static <T extends KWModel> T saved(T model) throws Exception {
		model.save();
		return model;
	}

	@Test
	public void userRoles() throws Exception {
		KWUser student = user("s6", "Student");
		KWUser teacher = user("t6", "Teacher");
		KWUser parent = user("p6", "Parent");
		// The Student record's id equals the user's id, because the server takes userId as the id
		// of role records.
		assertEquals(student.getId(), student.toStudent().getId());
		assertEquals("s6", student.toStudent().getUser().getUsername());
		assertEquals("t6", teacher.toTeacher().get("name"));
		assertEquals(parent.getId(), parent.toParent().get("userId"));
		// A user that was never saved is expected to be refused as a student.
		assertThrows(IllegalArgumentException.class, () -> new KWUser("nobody", "pw").registerStudent(map()));
	}

	@Test
	public void toStudentFromEmbeddedOrFetched() throws Exception {
		KWUser user = user("s6b", "Student");
		// A sub-info map carries the Student's own fields plus a copy of the user under "user". A
		// Student built from it keeps "embedded" as its name, while the Student fetched from the
		// user has the stored name s6b.
		Map<String, Object> sub = map("id", user.getId(), "name", "embedded", "user", new HashMap<>(user.getData()));
		Student embedded = KWUser.getUserFromSubInfo(sub, "Student").toStudent();
		assertEquals("embedded", embedded.get("name"));
		assertEquals("s6b", ((Map<?, ?>) embedded.get("user")).get("username"));
		assertEquals("s6b", user.toStudent().get("name"));
		// A user saved without a Student record is expected to give IllegalStateException, not a
		// server error.
		assertThrows(IllegalStateException.class, () -> user("s6c", null).toStudent());
	}

	@Test
	public void appSchoolsAndUsers() throws Exception {
		saved(new School(map("name", "App7a", "regionId", "r7")));
		saved(new School(map("name", "App7b", "regionId", "r7")));
		KWQuery inRegion = new KWQuery().equalTo("regionId", "r7");
		// The result is compared in save order: App7a, then App7b.
		assertEquals(Arrays.asList("App7a", "App7b"), names(app.getAppSchools(inRegion)));
		assertEquals(2, (int) app.getAppSchoolCount(inRegion));
		// An App given only an id and key takes its filter from its own data. With limit 1, one
		// school comes back, while the count still gives 2, because the server's count route reads
		// only where.
		App byData = new App(app.getId(), "key1").set("regionId", "r7").set("limit", 1);
		assertEquals(Arrays.asList("App7a"), names(byData.getAppSchools()));
		assertEquals(2, (int) byData.getAppSchoolCount());

		KWUser linked = app.addUser(new KWUser("app7a", "pw"));
		KWUser other = app.addUser(new KWUser("app7b", "pw"));
		KWQuery named = new KWQuery().like("username", "app7%");
		assertEquals(2, app.getUserList(named).size());
		assertTrue(app.getAppUsers(named).contains("app7b"));
		// Other tests add users too, so this is only a lower bound.
		assertTrue(app.getAllUser(null).size() >= 2);
		// Only linked gets an AppUser record here. The server answers 404 for a user the App's
		// users relation does not reach, so the lookup for other ends in HttpException.
		new AppUser(map("appId", app.getId(), "userId", linked.getId())).addUserToApp();
		assertTrue(app.getAppUserRelation(linked).contains("app7a"));
		assertThrows(HttpException.class, () -> app.getAppUserRelation(other));
	}

	@Test
	public void linkUsersToApps() throws Exception {
		KWUser first = user("app8a", null);
		KWUser second = user("app8b", null);
		AppUser firstLink = new AppUser(map("appId", app.getId(), "userId", first.getId())).addUserToApp();
		AppUser secondLink = new AppUser(map("appId", app.getId(), "userId", second.getId(), "source", 2)).addUserToApp();
		// No source was given for the first link, and the test expects it to come back as 0.
		assertEquals(0, firstLink.get("source"));
		assertEquals(2, secondLink.get("source"));
		firstLink.set("source", 5).updateAppUser();
		assertEquals(5, new AppUser().setId(firstLink.getId()).fetch(null).get("source"));
		// A link with no userId is expected to be refused.
		assertThrows(IllegalArgumentException.class, () -> new AppUser(map("appId", app.getId())).addUserToApp());
	}

	@Test
	public void schools() throws Exception {
		School school = saved(new School(map("name", "S9", "regionId", "r9", "address", "Road 1")));
		saved(new Grade(map("name", "G9a", "stage", 1, "schoolId", school.getId())));
		saved(new Grade(map("name", "G9b", "stage", 2, "schoolId", school.getId())));
		Class first = saved(new Class(map("name", "C9a", "schoolId", school.getId())));
		saved(new Class(map("name", "C9b", "schoolId", school.getId())));
		assertEquals(Arrays.asList("G9a", "G9b"), names(school.getGrades()));
		assertEquals(Arrays.asList("C9a", "C9b"), names(school.getClasses()));
		// School classes are the Classes whose schoolId is this school's id.
		assertTrue(school.getSchoolClassRelation(first).contains("C9a"));
		school.set("name", "S9 renamed").updateSchool();
		assertEquals("S9 renamed", new School().setId(school.getId()).getSchool().get("name"));
		assertEquals(1, school.deleteSchool());
		// A school that was never saved has no id, and updateSchool is expected to fail with
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> new School(map("name", "S9", "regionId", "r9", "address", "Road 1")).updateSchool());
	}

	@Test
	public void grades() throws Exception {
		School school = saved(new School(map("name", "S10")));
		Grade first = saved(new Grade(map("name", "G10a", "stage", 1, "schoolId", school.getId())));
		Grade second = saved(new Grade(map("name", "G10b", "stage", 2, "schoolId", school.getId())));
		saved(new Class(map("name", "C10a", "gradeId", first.getId())));
		saved(new Class(map("name", "C10b", "gradeId", first.getId())));
		assertEquals(Arrays.asList("C10a", "C10b"), names(first.getClasses()));
		first.set("name", "G10c").update();
		// Both update and updateGrade are expected to persist, so the stored grade shows the new
		// name and the new stage.
		first.set("stage", 3).updateGrade();
		Grade stored = new Grade().setId(first.getId()).getGrade();
		assertEquals("G10c", stored.get("name"));
		assertEquals(3, stored.get("stage"));
		assertEquals("S10", first.getSchool().get("name"));
		// getGrades and addGrade return text here, so the checks use contains on the id or the
		// name.
		assertTrue(new Grade(map("name", "G10b")).getGrades().contains(second.getId()));
		assertTrue(new Grade(map("name", "G10d", "stage", 4)).addGrade().contains("G10d"));
		assertEquals(1, second.deleteGrade());
		// classRecords saves a grade with a stage and no schoolId, so the missing stage is what
		// this save is expected to reject.
		assertThrows(IllegalArgumentException.class, () -> new Grade(map("name", "G10e")).save());
	}

	@Test
	public void classStudents() throws Exception {
		Class clazz = saved(new Class(map("name", "C11")));
		KWUser first = user("s11a", "Student");
		KWUser second = user("s11b", "Student");
		assertEquals(first.getId(), clazz.addStudent(first).getId());
		// Takes the id of the student's record, which is the user's id.
		assertEquals("s11b", clazz.addStudentByStuId(second.getId()).getUser().getUsername());
		assertEquals(Arrays.asList("s11a", "s11b"), names(clazz.getStudents(null)));
		// The no-argument getStudents returns text, so it is checked with contains; the overload
		// with a query returns models.
		assertTrue(clazz.getStudents().contains("s11b"));
		assertEquals(2, (int) clazz.getStudentsCount());
		assertTrue(clazz.getClassStudentRelation(first).contains("s11a"));
		clazz.deleteStudent(first);
		// One student is removed by user and the other by id string, so both overloads are covered
		// before the count is expected to drop to 0.
		clazz.deleteStudent(second.getId());
		assertEquals(0, (int) clazz.getStudentsCount(null));
		// Once the server removes the link, the relation lookup answers 404, which surfaces as
		// HttpException.
		assertThrows(HttpException.class, () -> clazz.getClassStudentRelation(first));
	}

	@Test
	public void classTeachers() throws Exception {
		Class clazz = saved(new Class(map("name", "C12")));
		KWUser first = user("t12a", "Teacher");
		KWUser second = user("t12b", "Teacher");
		clazz.addTeacher(first);
		clazz.addTeacher(second);
		assertEquals(Arrays.asList("t12a", "t12b"), names(clazz.getTeacherList(null)));
		// Sorted by name descending and cut to one row, only t12b is left.
		assertEquals(Arrays.asList("t12b"), names(clazz.getTeacherList(new KWQuery().descending("name").limit(1))));
		assertTrue(clazz.getTeachers().contains("t12b"));
		// The server reaches a Teacher's classes through ClassTeacher records, the same links
		// addTeacher is expected to make.
		assertEquals(Arrays.asList("C12"), names(first.toTeacher().getClasses()));
		assertTrue(clazz.getClassTeacherRelation(first).contains("t12a"));
		// A Teacher record's id is its user's id, so second's user id also names its Teacher
		// record, which the classTeacher relation looks up.
		clazz.set("classTeacherId", second.getId()).update();
		assertEquals("t12b", clazz.getClassTeacher().getUser().getUsername());
		clazz.deleteTeacher(first);
		assertThrows(HttpException.class, () -> clazz.getClassTeacherRelation(first));
	}

	@Test
	public void classRecords() throws Exception {
		School school = saved(new School(map("name", "S13")));
		// This grade has no schoolId, so getSchool below depends only on the class's own schoolId.
		Grade grade = saved(new Grade(map("name", "G13", "stage", 1)));
		Class clazz = saved(new Class(map("name", "C13a", "schoolId", school.getId(), "gradeId", grade.getId())));
		new Class(map("name", "C13b", "schoolId", school.getId())).addClass();
		assertEquals("G13", clazz.getGrade().get("name"));
		assertEquals("S13", clazz.getSchool().get("name"));
		// Two classes carry this school's id: C13a and C13b, which addClass made.
		assertEquals(2, (int) clazz.getClassCount());
		assertEquals(Arrays.asList("C13a", "C13b"), names(new Class(map("schoolId", school.getId())).getClassList()));
		assertTrue(clazz.getClassList(new KWQuery().equalTo("schoolId", school.getId())).contains("C13b"));
		KWUser student = user("s13", "Student");
		clazz.addStudent(student);
		user("p13a", "Parent").toParent().bindChildren(student);
		user("p13b", "Parent").toParent().bindChildren(student);
		// The server finds the class's parents through its students and then each student's
		// ParentChild links, dropping duplicates, so the two parents of one student appear once
		// each.
		assertEquals(Arrays.asList("p13a", "p13b"), names(clazz.getClassParents()));
		clazz.updateClass(map("name", "C13c"));
		assertEquals("C13c", new Class().setId(clazz.getId()).getClassDetail().get("name"));
		assertEquals(1, clazz.deleteClass());
		// A Class with no data is expected to be refused before any count is made.
		assertThrows(IllegalArgumentException.class, () -> new Class().getClassCount());
	}

	@Test
	public void studentsAndParents() throws Exception {
		Class clazz = saved(new Class(map("name", "C14")));
		KWUser first = user("s14a", "Student");
		KWUser second = user("s14b", "Student");
		clazz.addStudent(first);
		KWUser mother = user("p14a", "Parent");
		Student student = first.toStudent();
		// The relation value is a number the test chooses; no meaning is given to it here.
		student.set("parentId", mother.getId()).set("relation", 2).addStudentParentRelate();
		Parent father = user("p14b", "Parent").toParent();
		father.bindChildren(first);
		father.bindChildren(second);
		// Parents come in the order their links were made: the relation added by
		// addStudentParentRelate, then father's bindChildren.
		assertEquals(Arrays.asList("p14a", "p14b"), names(student.getParentsList()));
		assertEquals("p14b", student.getParentsInfo().get(1).getUsername());
		assertTrue(student.getParents().contains("p14a"));
		assertEquals("C14", student.getClazz().get("name"));
		assertTrue(father.getChildren().contains("s14b"));
		assertTrue(father.getParentStudentRelation(second).contains("s14b"));
		father.unbindChildren(second);
		assertThrows(HttpException.class, () -> father.getParentStudentRelation(second));
	}

	@Test
	public void parentRelationDefaultsToOne() throws Exception {
		Student student = user("s14c", "Student").toStudent();
		student.set("parentId", user("p14c", "Parent").getId());
		// Without a relation set, the reply is expected to carry the number 1. When relation is
		// set to 2, the reply has the text "2".
		assertEquals(1, JsonUtil.parseMap(student.addStudentParentRelate()).get("relation"));
		student.set("parentId", user("p14d", "Parent").getId()).set("relation", 2);
		assertEquals("2", JsonUtil.parseMap(student.addStudentParentRelate()).get("relation"));
		// A student with no parentId set is expected to be refused.
		assertThrows(IllegalArgumentException.class, () -> user("s14d", "Student").toStudent().addStudentParentRelate());
	}

	@Test
	public void regions() throws Exception {
		Region country = saved(new Region(map("name", "Country", "code", "86")));
		Region province = saved(new Region(map("name", "Province", "code", "8601", "parentId", country.getId())));
		Region city = saved(new Region(map("name", "City", "code", "860101", "parentId", province.getId())));
		// The server walks parentId upward and puts the root first, so City's parents are Country
		// then Province. City itself is not included.
		assertEquals(Arrays.asList("Country", "Province"), names(city.getParents()));
		assertTrue(country.getParents().isEmpty());
		// findCode uses the code held in the model's own data.
		assertEquals("Province", new Region(map("code", "8601")).findCode().get("name"));
		assertEquals(Arrays.asList("City"), names(new Region().findName("City")));
		// A Region with no data is expected to fail with NullPointerException.
		assertThrows(NullPointerException.class, () -> new Region().getParents());
	}

	@Test
	public void roles() throws Exception {
		saved(new Role(map("name", "teacher")));
		saved(new Role(map("name", "parent")));
		// No other test in this class saves roles, so the full list is exactly these two, in save
		// order.
		assertEquals(Arrays.asList("teacher", "parent"), names(new Role().getRoles()));
	}

	@Test
	public void servicePackages() throws Exception {
		Service service = saved(new Service());
		saved(new Package().set("name", "Basic").set("serviceId", service.getId()));
		saved(new Package().set("name", "Plus").set("serviceId", service.getId()));
		// A package of another service, which the lists below must leave out.
		saved(new Package().set("name", "Other").set("serviceId", "elsewhere"));
		assertEquals(Arrays.asList("Basic", "Plus"), names(service.findPackageList(null)));
		// limit 1 keeps the first package saved, Basic.
		List<Package> first = service.findPackageList(new KWQuery().limit(1));
		assertEquals(Arrays.asList("Basic"), names(first));
		assertNotNull(first.get(0).getId());
	}
}
