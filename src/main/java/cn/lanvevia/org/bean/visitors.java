/*
 * Visitor entry with an int id, a name and an avatar image.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;

/**
 * 团购可访问者的数据格式(头像，名称，id)
 */
public class visitors implements Serializable {

	public int id;
	public String name;
	public String headimg;

}
