package cn.lanvevia.org.bean;

import java.util.List;

/**
 * A person's home page: who they are, their chat user, whether the viewer follows them
 * (focusState "1") and their posts.
 */
public class PersonHome {
	/**
	 * No SerializedName here, so each field takes the JSON key of its own name. Renaming one loses
	 * its value.
	 */
	public String name;
	public String sex;
	public String major;
	public String headimg;
	public String chat_user;
	public String focusState;
	public List<DongTai> dongtai;
}
