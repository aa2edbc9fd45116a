/*
 * Sets CourseBaseBean's type parameters: discount as a String and syllabus as a list of
 * Course.Syllabus.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.List;

public class EditMoreCourseBean extends CourseBaseBean<String, List<Course.Syllabus>> implements Serializable {

}
