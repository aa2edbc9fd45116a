/*
 * Visitor list response; each entry has an id, name, avatar, role and visit time, the same fields
 * as IndexBean's visitors.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MoreVisitorsBean implements Serializable {

	public String code;
	public String msg;
	public List<VisitorsData> data = new ArrayList<MoreVisitorsBean.VisitorsData>();

	public static class VisitorsData implements Serializable {
		public String id;
		public String name;
		public String headimg;
		public String role;
		public String vctime;
	}
}
