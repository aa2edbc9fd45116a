/*
 * Response wrapper holding a code, a message, a title and a list of buyer rows with mobile, time,
 * image and fn.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.List;

public class ClassRoomTanchuang implements Serializable {
	public String code;
	public Data data;
	public String msg;

	public class Data {
		public String title;
		public List<ClassRoomData> list;
	}

	public class ClassRoomData {
		public String buyer;
		public String mobile;
		public String time;
		public String img;
		public String fn;
	}
}
