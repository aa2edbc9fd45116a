/*
 * One outline row holding a chapter count, a course stage and a description.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;

public class Dagang implements Serializable{
	
	/**章节数量*/
	public String num;
	/**课程阶段*/
	public String jie;
	/** 章节描述*/
	public String des;

}
