/*
 * Group-purchase record tying an int id to its organisation and its visitor array.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;

/**
 * 团购的数据格式
 */
public class data implements Serializable {
	
	public data(){};
	
	/**
	 * Stores the given array itself, so later changes to that array show through visitors.
	 */
	public data(int id, org_2 org, visitors[] visitor){
		this.id = id;
		this.org = org;
		this.visitors = visitor;
	}
	
	public int id;
	public org_2 org;
	public visitors[] visitors;

}
