/*
 * Gson-mapped state record holding a state code, its display text from state_str, an image list
 * and a comment.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AuthorState implements Serializable {

	public String state;
	@SerializedName("state_str")
	public String stateStr;
	public List<String> images;
	public String comment;

}
