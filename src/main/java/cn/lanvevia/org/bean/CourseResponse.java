package cn.lanvevia.org.bean;

import java.io.Serializable;

public class CourseResponse implements Serializable {
    /*
     * [{"course_id":2,"course_type":1,"publish_state":1,"publish_state_str":"已发布",
     * "title": "课程名称","begin": 0, "price": 17800, "teach_way": "当面教学",
     * "age_group": "18 - 20岁", "old_price": 4000, "course_type_id": "2" }]
     */

    public String course_id;// 课程id
    public String course_type;// 课程类型，1一对一 2一对多
    public String publish_state;// 发布状态，1已发布 2待审核 4未发布
    public String publish_state_str;// 状态描述
    public String title;// 课程名称
    /**
     * A unix timestamp as text; the sample shows 0 for a course with no start time.
     */
    public String begin;// 开课时间(unix时间戳 整型)
    public String price;// 价格
    public String teach_way;// 授课方式
    public String img;// 课程封面
    public String age_group;// 课程适用的用户年龄段
    public String old_price;// 优惠后的单价
    /**
     * This takes more values than course_type, which has only 1 and 2.
     */
    public String course_type_id;// 1.一对一,2.一对多,3五寸照,4二寸照,5安家证件照

    @Override
    public String toString() {
        // Gives the same output as Object.toString, with no field values.
        return super.toString();
    }
}
