/*
 * Home-page response: data holds an org with name, id, avatar, address and three auth entries
 * (org, site, boss), each a state code and a display string, plus a list of recent visitors.
 * Nested class names are lower-case, but Gson matches by field name, so only the field names must
 * follow the JSON keys.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexBean implements Serializable {
	public String code;
	public String msg;
	public data data;

	public static class data implements Serializable {
		public String id;
		public org_2 org;
		/**
		 * Starts empty, but org has no default and may be null.
		 */
		public List<visitors> visitors = new ArrayList<visitors>();

		//机构
		public static class org_2 implements Serializable {
			public String org_name;
			public String id;
			public String headimg;
			public String addr;

			//机构认证
			public auth_org auth_org;
			public static class auth_org implements Serializable {
				public String state;
				public String str;
			}

			//场地认证
			public auth_site auth_site;
			public static class auth_site implements Serializable {
				public String state;
				public String str;
			}

			//负责人认证
			public auth_boss auth_boss;
			public static class auth_boss implements Serializable {
				public String state;
				public String str;
			}

		}

		//最近访客
		public static class visitors implements Serializable {
			public String id;
			public String name;
			public String headimg;
			public String role;
			public String vctime;
		}
	}

	@Override
	public String toString() {
		// Includes hashCode and super.toString, so the output carries the identity hash and
		// class@hash text, and data prints through its default toString.
		return "IndexBean [code=" + code + ", msg=" + msg + ", data=" + data + ", getClass()=" + getClass()
				+ ", hashCode()=" + hashCode() + ", toString()=" + super.toString() + "]";
	}

}
