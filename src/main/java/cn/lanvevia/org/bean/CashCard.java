/*
 * Gson-mapped card record; JSON numbers such as id, card_type and uid are read into String fields,
 * so every value here is handled as text.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CashCard implements Serializable {
    /**
     * Since cardType is a String, compare it against these codes with equals, not ==.
     */
    public static final String CARD_TYPE_WEIXIN = "1";
    public static final String CARD_TYPE_ALIPAY = "2";
    // "id": 23,
    // "card_type": 1,
    // "uid": 16,
    // "card_sn": "",
    // "openid": "",
    // "name": "",
    // "card_type_str": "微信",
    // "ctime": "2016-02-02 15:12:37"
    @SerializedName("id")
    public String id;

    @SerializedName("card_type")
    public String cardType;// 1、微信 2、支付宝 {@code CashCard.CARD_TYPE_WEIXIN },{@code
                           // CashCard.CARD_TYPE_ALIPAY }

    @SerializedName("card_type_str")
    public String cardTypeStr;
    /**
     * Arrives as a JSON number but is held as a String.
     */
    @SerializedName("uid")
    public String uid;

    @SerializedName("openid")
    public String openid;// 微信号

    @SerializedName("name")
    public String name;// openid等于微信号

    @SerializedName("ctime")
    public String ctime;

    @SerializedName("card_sn")
    public String cardSn;// 银行卡号

}
