/*
 * Edits the detail text of a ClassRoom on one page. The text box is filled from classRoom.detail,
 * a TextWatcher keeps the remaining-count label in step with each edit, and the save click writes
 * the text back. The ClassRoom comes in through the constructor and is the object the caller
 * holds, so that write is the only way the result returns. Back and save both pop the back stack,
 * but only save changes classRoom.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
 * Editor for a classroom's detailed introduction, the classroom twin of AddCourseDetailFragment.
 * On save the trimmed text is written into the ClassRoom handed in and the screen pops.
 */
public class AddClassDetailFragment extends YXBaseFragment implements View.OnClickListener {
    private View view;

    private ClassRoom classRoom;

    private EditText et_detail;
    private TextView tv_notify;// 剩余可输入个数

    /**
     * classRoom must not be null, because onCreateView reads classRoom.detail directly.
     */
    public AddClassDetailFragment(ClassRoom classRoom) {
        this.classRoom = classRoom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_class_room_detail, container, false);
        initTitleBar();

        et_detail = (EditText) view.findViewById(R.id.et_detail);
        tv_notify = (TextView) view.findViewById(R.id.tv_notify);
        // A null detail leaves the box empty, so the count below starts at 500.
        if (classRoom.detail != null) {
            et_detail.setText(classRoom.detail);
        }
        // As in the course editor, the 500 limit is shown, not enforced.
        tv_notify.setText("还可以输入" + (500 - et_detail.getText().length()) + "个字");
        // The count is 500 minus the current length. For example, 120 characters show 还可以输入380个字,
        // and 600 characters show -100.
        et_detail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is already the new text in onTextChanged, so the label follows typing, pasting
                // and deleting alike.
                tv_notify.setText("还可以输入" + (500 - s.length()) + "个字");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button bt_save = (Button) view.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);
        return view;
    }

    /**
     * Called from onCreateView after the inflate, because it looks up views in view.
     */
    @Override
    public void initTitleBar() {
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("教室详细介绍");
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard closes first, even when breakViewClick then drops the click.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.bt_save:
                // Trimmed before both the empty check and the write, so leading and trailing
                // spaces are never stored.
                String detail = et_detail.getText().toString().trim();
                if (detail.length() == 0) {
                    // Empty text is refused and classRoom.detail keeps its old value, so an
                    // existing detail cannot be cleared from this screen.
                    T.showShort(YXApplication.getAppContext(), "未填写任何信息");
                } else {
                    // The text is written into the shared ClassRoom before the pop, and the caller
                    // reads it from there.
                    classRoom.detail = detail;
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
