/*
 * Response listing course rows; each row gives the student, course name, start time, image, and
 * remaining versus total periods.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseTanchuanBean implements Serializable {
	public String code;
	public Data data;
	public String msg;

	public static class Data implements Serializable {
		public String title;
		/**
		 * Starts empty, so a Data built in code can be iterated without a null check.
		 */
		public List<CourseDetail> list = new ArrayList<CourseDetail>();
	}

	public static class CourseDetail implements Serializable {
		// img , student , date , course_name , period_remain , stime

		public String img;
		public String stime;
		public String course_name;
		public String period_remain; // 剩余课时数
		public String period_total; // 总课时数
		public String student;
	}
}
