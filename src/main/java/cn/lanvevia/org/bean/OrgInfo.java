/*
 * Holds an organisation profile as plain public fields whose names match the JSON keys directly,
 * so Gson needs no annotations. Counts such as teacher_num and album_num stay strings, the video
 * is an UpYunResp, and three AuthState objects report the licence, permit and venue checks.
 */
package cn.lanvevia.org.bean;

import cn.lanvevia.android.comm.video.UpYunResp;

import java.io.Serializable;

/**
 * 机构信息
 */
@SuppressWarnings("serial")
public class OrgInfo implements Serializable {

	public String id;
	/**
	 * 机构头像
	 */
	public String headimg;
	/**
	 * 机构名称
	 */
	public String org_name;
	/**
	 * 联系人
	 */
	public String linkman;
	/**
	 * 联系电话
	 */
	public String mobile;
	/**
	 * 成立时间
	 */
	public String found_time;
	/**
	 * 从事授课年限
	 */
	public String teach_time;
	/**
	 * 机构教师数量
	 */
	public String teacher_num;
	/**
	 * 校区数量
	 */
	public String campus_num;
	/**
	 * 主要授课范围
	 */
	public String exper;
	/**
	 * 授课应用教育先进理念
	 */
	public String teach_major;
	/**
	 * 上课地点
	 */
	public String teach_addr;
	/**
	 * 机构展示图片资源数量
	 */
	public String album_num;
	/**
	 * 机构所在位置
	 */
	public String teachLocateAddr;
	/**
	 * 机构视频
	 */
	public UpYunResp videoSource;
	
	/**营业执照**/
	public AuthState auth_boss;
	/**办学许可证**/
	public AuthState auth_org;
	/**场地证明**/
	public AuthState auth_site;
	
	/**
	 * Each certificate carries a state code plus its display text str; the codes themselves are
	 * not defined in this class.
	 */
	public static class AuthState implements Serializable {
		/**状态**/
		public String state;
		/**状态字符串**/
		public String str;
	}
	
}
