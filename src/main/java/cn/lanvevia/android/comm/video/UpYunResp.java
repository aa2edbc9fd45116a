/*
 * Gson-mapped reply of an upload; Serializable so it can travel in an intent extra.
 */
package cn.lanvevia.android.comm.video;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpYunResp implements Serializable{
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("time")
    public int time;

    @SerializedName("sign")
    public String sign;

    @SerializedName("url")
    public String url;

    public String thumb;
}
