package cn.lanvevia.org.util;

import java.text.DecimalFormat;

public class NumberHelper {

    /**
     * 规范  1-9 为 01 到 09
     * @param number  1-9表示时间  3 类似于  03
     */
    public static String LeftPad_Tow_Zero(int number) {
        // Pads to at least two digits: 3 gives "03", 12 gives "12" and 123 gives "123".
        DecimalFormat df = new DecimalFormat("00");
        return df.format(number);
    }

}
