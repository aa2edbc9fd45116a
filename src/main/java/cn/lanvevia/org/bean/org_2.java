/*
 * Organisation summary whose three auth_ fields are ints, unlike the AuthState objects in OrgInfo.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;

/**
 * 团购发起机构的数据格式
 */
public class org_2 implements Serializable {

	public int id;
	public String org_name;
	public String headimg;
	public String addr;
	public int auth_org;
	public int auth_boss;
	public int auth_site;

}
