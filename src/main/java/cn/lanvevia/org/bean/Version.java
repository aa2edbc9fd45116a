/*
 * Version-check reply: code, msg and a VersionData whose id, app_type, app_path, v, ctime and info
 * are all strings.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;

public class Version implements Serializable {

	public String code;
	public String msg;
	public VersionData data;

	public static class VersionData implements Serializable {
		public String id;
		public String app_type;
		public String app_path;
		public String v;
		public String ctime;
		public String info;
	}

}
