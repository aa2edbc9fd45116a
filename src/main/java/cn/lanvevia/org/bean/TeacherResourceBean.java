/*
 * Teacher-list reply: code, msg and a TeacherInfo holding the organisation id, a teacher count and
 * Teacher entries. Teacher string fields start as empty strings and its lists start empty, so
 * absent JSON keys leave those defaults in place.
 */
package cn.lanvevia.org.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherResourceBean implements Serializable {
	public String code;
	public String msg;
	public TeacherInfo data;

	public static class TeacherInfo implements Serializable {
		public int POSITION;
		public String org_id;
		public String teacher_num;
		public List<Teacher> list = new ArrayList<Teacher>();
	}

	public static class Teacher implements Serializable {
		public List<String> major_ids = new ArrayList<String>();
		/**
		 * fn_android holds whole Subject objects, while major_ids holds plain id strings.
		 */
		public List<Subject> fn_android = new ArrayList<Subject>();
		public String id = "";
		public String headimg = "";
		public String realname = "";
		public String teach_start = "";
		public String pride = "";
		public String work_age = "";
		/** The Bitmap is kept in memory only: neither serialised nor read from JSON. */
		public transient Bitmap bitmap = null;
	}
}
