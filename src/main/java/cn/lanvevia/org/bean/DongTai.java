/*
 * Feed post with text, time, like, forward and comment counts, and a picture list that starts
 * empty.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DongTai implements Serializable {
	public String id;
	public String time;
	public String content;
	/**点赞次数*/
	public int zanCount;
	/**转发次数*/
	public int zhuangfaCount;
	/**评论次数*/
	public int pinglunCount;
	public List<String> pics=new ArrayList<String>();
}
