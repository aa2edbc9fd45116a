package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared course response; T is the type of the discount data and E the type of the syllabus, so
 * each subclass picks its own shapes.
 */
public class CourseBaseBean<T, E> implements Serializable {
    public String code;
    public String msg;
    /**
     * Created up front, so subclasses can fill data in their constructors.
     */
    public CourseData<T, E> data = new CourseData<T, E>();

    public static class CourseData<T, E> implements Serializable {
        public String course_id; // 课程id
        public String course_name = "";
        public String course_type = ""; // 类别:1_一对1,2_一对多
        public String course_type_str = ""; // 类别:1_一对1,2_一对多
        public String cate_name = ""; // 级别
        public String teach_way = ""; // 教学方式:1_当面教学,2_远程教学
        public String teach_way_str = ""; // 教学方式:1_当面教学,2_远程教学
        public String age_min = ""; // 适合人群
        public String age_max = ""; // 适合人群
        public String student_min = ""; // 适合学员数【一对多】
        public String student_max = ""; // 适合学员数【一对多】
        public String begin_time = ""; // 开课时间【一对多】
        public String period_num = ""; // 课时数
        public String period_length = ""; // 每课时时长(分钟)
        public String price = ""; // 课时单价/总价
        public String intro = ""; // 师资介绍
        public String info = ""; // 课程介绍
        /**
         * The codes depend on course_type: 1 and 2 mean one thing for group courses, 2 and 3
         * another for one-to-one.
         */
        public String save_type = ""; // 课程安排规则：【一对多】 1班课班排 2自选时间 ;【一对一】
        // 2常规时间 3自约时间
        public String save_type_str = ""; // 课程安排规则：【一对多】 1班课班排 2自选时间
        public List<Subject> fn_android;
        public List<Photo> pics = new ArrayList<Photo>(); // 图片
        public String uid; // 发布者用户id
        public String ctime; // 发布时间
        /**
         * Null here unless a subclass or Gson sets it.
         */
        public T discount; // 优惠信息
        public E syllabus; // 课表【一对一】
        public boolean isYouhui; // 是否有优惠 【一对一，展示使用】

        // 修改使用
        public String is_discount; // 是否开启优惠服务,【一对一】 1是 2否
        public String old_price; // 【一对多】 原价格
        public String discount_rate; // 优惠金额【一对多】
    }

    public static class YouHuiEntity implements Serializable {
        public String period_num;
        public String price;
        public String id;

        /**
         * id is left null, as for a discount that is not saved yet.
         */
        public YouHuiEntity(String period_num, String price) {
            this.period_num = period_num;
            this.price = price;
        }


    }
}
