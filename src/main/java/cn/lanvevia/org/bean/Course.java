/*
 * Form model for creating or editing a course, with defaults for a new one: id "0", zero price and
 * periods, save_type "1", discount_rate "100", and empty lists for pictures, time slots, syllabus,
 * discounts and outline. Nested types hold one discount tier, one syllabus lesson and one time
 * slot.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Course implements Serializable {

    public String id = "0"; // 课程id，添加课程时为0
    public String area = "0"; // 可容纳人数
    public String price = "0"; // 一对一课程为 课时单价，一对多为总价
    public List<String> pics = new ArrayList<String>(); // 图片
    public String detail = ""; // 详情
    public String period_num = "0"; // 课时数 --
    // 一对多课程无此字段
    public String dagang;
    public String old_price;
    /**
     * Starts null, unlike the other lists.
     */
    public List<Subject> fn_android;
    public List<rent_time> rent_time = new ArrayList<rent_time>(); // 互动时间
    public boolean isYouhui = false; // 班课是否优惠
    public List<Syllabus> syllabu = new ArrayList<Syllabus>();
    public List<YouHuiEntity> youhuiData = new ArrayList<YouHuiEntity>();
    public List<Dagang> listDagang = new ArrayList<Dagang>();
    public String save_type = "1"; // 课程安排规则 1班课 2私教
    public String discount_rate = "100";

    public String rent_type;

    // 私教课优惠列表实体类
    public static class YouHuiEntity implements Serializable {
        /**
         * Serialized under period_num, so JSON shows the period count under that key while Java
         * reads keshi.
         */
        @SerializedName("period_num")
        public final String keshi;

        public final String price;

        /**
         * Both arguments are required: a null for either throws NullPointerException, so the final
         * fields are never null.
         */
        public YouHuiEntity(String keshi, String price) {
            if (keshi == null || price == null) {
                throw new NullPointerException("keshi 和 price 不能为null");
            }
            this.keshi = keshi;
            this.price = price;
        }
    }

    public static class Syllabus implements Serializable {
        /**
         * period_num : 1 period_length : 2 course_date : 2016-01-15 course_begin_time
         * : 00:00 course_end_time : 02:00
         */

        public String period;
        public String courseDate;
        public String courseBeginTime;
        public String courseEndTime;
    }

    public static class rent_time implements Serializable {
        /**
         * stime : 2016-01-15 00:00 etime : 2016-01-15 02:00
         */

        public String stime;
        public String etime;

    }
}
