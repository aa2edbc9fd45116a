/*
 * Sets CourseBaseBean's parameters to a discount-tier list and a syllabus list. The constructor
 * fills both with empty lists, so code can add to data.discount and data.syllabus straight away.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EditOne2OneCourseBean extends CourseBaseBean<List<CourseBaseBean.YouHuiEntity>, List<EditOne2OneCourseBean.Syllabu>>
		implements Serializable {

    public EditOne2OneCourseBean() {
        data.discount = new ArrayList<CourseBaseBean.YouHuiEntity>();
        data.syllabus = new ArrayList<EditOne2OneCourseBean.Syllabu>();
    }

    public static class Syllabu implements Serializable {
        public String period;
        public String id;
        public String title;
        public String stime;
        public String etime;
    }
}
