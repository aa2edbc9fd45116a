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
 * Editor for a classroom's price per hour (元/小时). The value is written into the ClassRoom handed
 * in and the screen pops; AddClassRoomFragment shows it again on resume. "0" stands for no value.
 */
public class AddClassPrice extends YXBaseFragment implements View.OnClickListener {

    private View view;
    private ClassRoom classRoom;
    private EditText et_value;

    public AddClassPrice(ClassRoom classRoom) {
        this.classRoom = classRoom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_class_edit_value, container, false);
        initTitleBar();
        et_value = (EditText) view.findViewById(R.id.et_class_value);
        et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_value.setHint("请输入单价");
        ((TextView) view.findViewById(R.id.tv_class_unit)).setText("元/小时");
        if (!"0".equals(classRoom.price)) {
            et_value.setText(classRoom.price);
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
        action_title.setText("单价");
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.bt_save:
                String price = et_value.getText().toString().trim();
                if (price.length() == 0) {
                    T.showShort(YXApplication.getAppContext(), "请输入单价");
                } else {
                    classRoom.price = price;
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
