/*
 * Holds fixed, serializable settings for a subject picker: a title, one of three type codes and
 * three display flags. The constructor checks the type and throws if it is not one of the three.
 * Flags that don't fit the type are forced to false and logged, not thrown. Builder supplies
 * defaults, and getDefault changes only the title.
 */
package cn.lanvevia.org.util;

import android.util.Log;

import java.io.Serializable;

public class SubjectOption implements Serializable {
    public static final String TAG = SubjectOption.class.getSimpleName();

    /**
     * The values are 1, 2 and 4, but the constructor accepts only one of them at a time, so a
     * combination such as 3 throws.
     */
    public static final int TYPE_USER_ALL = 1;
    public static final int TYPE_USER_SELECTED = 2;
    public static final int TYPE_SELECTED_ALL = 4;

    public static SubjectOption getDefault(String title) {
        return new Builder()
                .setTitle(title)
                .build();
    }

    public final String title;// 控件标题
    public final int type;// 类型
    public final boolean showOther; // 是否显示其他
    public final boolean showNoLimit;// 无科目限制
    public final boolean showSetting;// 是否显示设置

    public SubjectOption(String title, int type, boolean showOther, boolean showNoLimit, boolean showSetting) {
        // 检查必选项
        if (!(type == TYPE_USER_ALL || type == TYPE_USER_SELECTED || type == TYPE_SELECTED_ALL)) {
            throw new IllegalArgumentException("type 必须是 TYPE_USER_ALL、TYPE_USER_SELECTED、TYPE_SELECTED_ALL 其中之一");
        }
        // 检查可选项
        if (type == TYPE_USER_SELECTED && (showOther || showNoLimit)) {
            Log.e(TAG, "只有在 type != TYPE_USER_SELECTED 时 showOther、showNoLimit才能为true");
            showOther = false;
            showNoLimit = false;
        }
        // E.g. a Builder with setType(TYPE_USER_ALL) keeps its default showSetting of true, which
        // is reset to false here with a log.
        if (showSetting && type != TYPE_USER_SELECTED) {
            Log.e(TAG, "只有在 type == TYPE_USER_SELECTED 时 showSetting 才能为true");
            showSetting = false;
        }

        this.title = title;
        this.type = type;
        this.showOther = showOther;
        this.showNoLimit = showNoLimit;
        this.showSetting = showSetting;
    }

    public static class Builder {
        private String title = "教学科目";
        /**
         * The defaults are a valid combination: TYPE_USER_SELECTED with only showSetting true, so
         * getDefault never logs.
         */
        private int type = TYPE_USER_SELECTED;
        private boolean showOther = false;
        private boolean showNoLimit = false;
        private boolean showSetting = true;


        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setShowOther(boolean showOther) {
            this.showOther = showOther;
            return this;
        }

        public Builder setShowNoLimit(boolean showNoLimit) {
            this.showNoLimit = showNoLimit;
            return this;
        }


        public Builder setShowSetting(boolean showSetting) {
            this.showSetting = showSetting;
            return this;
        }

        /**
         * Checks run only here, so an invalid code passed to setType fails at build time, and each
         * call returns a new instance.
         */
        public SubjectOption build() {
            return new SubjectOption(title, type, showOther, showNoLimit, showSetting);
        }
    }
}
