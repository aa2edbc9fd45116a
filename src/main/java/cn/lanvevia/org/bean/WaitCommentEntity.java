package cn.lanvevia.org.bean;

import java.io.Serializable;

/**
 * 等待评论实体
 */
public class WaitCommentEntity implements Serializable {/**	 
	 * 用户id
	 */
	public String buyer_uid;
	/**
	 * 大班id
	 */
	public String id;
	/**
	 * 大班图片
	 */
	public String img;
	/**
	 * 大班图片Id
	 */
	public String img_ids;
	/**
	 *大班名称 
	 */
	public String goods_name;
	/**
	 * 大班买家
	 */
	public String buyer;
	/**
	 * 大班最后确认上课时间 
	 */
	public String last_confirm_time;
	/**
	 * 大班Id
	 */
	public String goods_id;
	/**
	 * 卖家uid 
	 */
	public String seller_uid;
	/**
	 * 谁进行评论（1=买家 2=卖家） 
	 */
	public String com_type;
	/**
	 * 授课老师/机构名称 
	 */
	public String seller_role;
	/**
	 * 大班卖家
	 */
	public String seller;
	/**
	 * 大班类型
	 */
	public String goods_type;
	
}
