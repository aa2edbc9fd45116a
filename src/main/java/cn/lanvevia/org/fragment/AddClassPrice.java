package cn.lanvevia.org.fragment;

import android.text.InputType;

import cn.lanvevia.org.bean.ClassRoom;

/**
 * Editor for a classroom's price per hour (元/小时), on AddClassArea's screen. The value is written into
 * the ClassRoom handed in and the screen pops. "0" stands for no value.
 */
public class AddClassPrice extends AddClassArea {

    /**
     * Sets the inherited field directly, in place of AddClassArea.newInstance. The ClassRoom
     * passed in is edited in place.
     */
    public AddClassPrice(ClassRoom classRoom) {
        this.classRoom = classRoom;
    }

    @Override
    protected String title() {
        return "单价";
    }

    @Override
    protected String hint() {
        return "请输入单价";
    }

    @Override
    protected String unit() {
        return "元/小时";
    }

    @Override
    protected int inputType() {
        // Adds a decimal point, e.g. 12.5 元/小时. The area field takes whole numbers only.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    protected String value() {
        return classRoom.price;
    }

    @Override
    protected void setValue(String value) {
        classRoom.price = value;
    }
}
