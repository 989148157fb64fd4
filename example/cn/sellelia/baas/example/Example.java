package cn.sellelia.baas.example;

import cn.sellelia.baas.sdk.Configure;
import cn.sellelia.baas.sdk.model.Class;
import cn.sellelia.baas.sdk.model.Grade;
import cn.sellelia.baas.sdk.model.KWFile;
import cn.sellelia.baas.sdk.model.KWUser;
import cn.sellelia.baas.sdk.model.School;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A short use of the SDK with its default settings, against the stand-in server started with
 * the README's command: a user, a school with a grade and a class, two students and a teacher in
 * the class, and a small file.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Configure.init("example-app", "example-key", null);

		KWUser admin = new KWUser("admin", "secret");
		admin.save();
		admin.login();
		System.out.println("logged in as user " + admin.getId());

		School school = new School();
		school.set("name", "Example School").save();
		Grade grade = new Grade();
		grade.set("name", "Grade 1").set("stage", 1).set("schoolId", school.getId()).save();
		Class clazz = new Class();
		clazz.set("name", "Class 1").set("schoolId", school.getId()).set("gradeId", grade.getId()).save();
		System.out.println("school " + school + "\ngrade " + grade + "\nclass " + clazz);

		for (String name : new String[] {"li.lei", "han.meimei"}) {
			clazz.addStudent(user(name).registerStudent(info(name)));
		}
		KWUser teacher = user("wang.laoshi").registerTeacher(info("Wang"));
		clazz.addTeacher(teacher);
		System.out.println("students " + clazz.getStudents(null));
		System.out.println("student count " + clazz.getStudentsCount(null));
		System.out.println("teachers " + clazz.getTeacherList(null));

		KWFile file = new KWFile(new ByteArrayInputStream("hello".getBytes("UTF-8")), "hello.txt").save();
		System.out.println("file " + file.getId() + " at " + file.getUrl());
	}

	private static KWUser user(String username) throws Exception {
		KWUser user = new KWUser(username, "secret");
		user.save();
		return user;
	}

	private static Map<String, Object> info(String name) {
		Map<String, Object> info = new HashMap<>();
		info.put("name", name);
		return info;
	}
}
