/*
 * Adds a user name and a card id, read from the user_name and cardid keys, to AuthorState.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthorStatePic extends AuthorState implements Serializable {

	@SerializedName("user_name")
	public String userName;
	@SerializedName("cardid")
	public String cardId;

}
