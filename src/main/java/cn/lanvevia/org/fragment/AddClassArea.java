/*
 * Edits one numeric field of a ClassRoom through protected hooks. onCreateView and initTitleBar
 * read title, hint, unit, inputType and value to fill the shared layout. The save click passes the
 * trimmed text to setValue and then pops the back stack. A subclass changes only the hooks, so the
 * view building and click handling stay shared. The ClassRoom must be set before onCreateView,
 * because value() reads it there.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.ClassRoom;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.T;

/**
 * Editor for a classroom's area (平方米); AddClassPrice edits the price on the same screen. The value is
 * written into the ClassRoom handed in and the screen pops; AddClassRoomFragment shows it again on
 * resume. "0" stands for no value.
 */
public class AddClassArea extends YXBaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Protected so that a subclass constructor can assign it. It is an object reference, so
     * setValue changes the same ClassRoom object the caller holds.
     */
    protected ClassRoom classRoom;
    private EditText et_value;

    /**
     * The ClassRoom is stored only as a field on the instance, not in an arguments Bundle.
     */
    public static AddClassArea newInstance(ClassRoom classRoom) {
        AddClassArea fragment = new AddClassArea();
        fragment.classRoom = classRoom;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_class_edit_value, container, false);
        // initTitleBar looks up views in view, so it has to run after the inflate above.
        initTitleBar();
        et_value = (EditText) view.findViewById(R.id.et_class_value);
        // The hooks supply the input type, hint and unit. This class allows whole numbers only,
        // with no decimal flag.
        et_value.setInputType(inputType());
        et_value.setHint(hint());
        ((TextView) view.findViewById(R.id.tv_class_unit)).setText(unit());
        // A stored "0" counts as no value. The field stays empty so that the hint shows instead.
        if (!"0".equals(value())) {
            et_value.setText(value());
        }
        Button bt_save = (Button) view.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);
        return view;
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText(title());
    }

    protected String title() {
        return "面积";
    }

    protected String hint() {
        return "请输入教室面积";
    }

    protected String unit() {
        return "平方米";
    }

    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    protected String value() {
        return classRoom.area;
    }

    protected void setValue(String value) {
        classRoom.area = value;
    }

    @Override
    public void onClick(View v) {
        // The keyboard closes before the breakViewClick check, so it closes even when that check
        // drops the click.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.bt_save:
                // Trimmed before the check, so input made only of spaces counts as empty.
                String value = et_value.getText().toString().trim();
                if (value.length() == 0) {
                    // On empty input the hint text is passed to T.showShort, classRoom is left
                    // unchanged and the screen stays open.
                    T.showShort(YXApplication.getAppContext(), hint());
                } else {
                    // The value is written before the pop. No other result is returned, so the
                    // change exists only in the ClassRoom object.
                    setValue(value);
                    getFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
