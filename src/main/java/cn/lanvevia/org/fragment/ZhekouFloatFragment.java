/*
 * Shows a two-wheel picker for a discount value from 1 to 100 and reports the choice through
 * OnSaveListener. newInstance puts the starting value in the arguments and keeps the listener in a
 * field. initView splits that value into a tens wheel and a ones wheel, each cycling through 0 to
 * 9. One click listener serves the root view and both buttons: commit reports the combined value,
 * and every click then pops the back stack.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.widget.time.NumericWheelAdapter;
import cn.lanvevia.org.widget.time.WheelAdapter;
import cn.lanvevia.org.widget.time.WheelView;

public class ZhekouFloatFragment extends BaseFragment {
    private WheelView zhekou1;
    private WheelView zhekou2;
    private OnSaveListener onSaveListener;
    private View.OnClickListener onclickListener;

    public interface OnSaveListener{
        void onSave(int zhekou);
    }
    /**
     * An instance built here has no listener, because the listener lives only in a field that
     * newInstance sets; commit then just closes the picker.
     */
    @Deprecated
    public ZhekouFloatFragment() {
    }

    public static ZhekouFloatFragment newInstance(int zhekou,OnSaveListener onSaveListener) {
        Bundle args = new Bundle();
        args.putInt("zhekou",zhekou);
        ZhekouFloatFragment fragment = new ZhekouFloatFragment();
        fragment.onSaveListener = onSaveListener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.zhekou_float_fragment;
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        int zhekou = 0;
        // Missing arguments or a missing key start both wheels at 0.
        if(getArguments() == null){
            zhekou = 0;
        }else{
            zhekou = getArguments().getInt("zhekou",0);
        }
        zhekou1 = (WheelView)rootView.findViewById(R.id.wv_zhekou1);
        zhekou2 = (WheelView)rootView.findViewById(R.id.wv_zhekou2);
        WheelAdapter adapter = new NumericWheelAdapter(0,9);
        int textSize = (int) getResources().getDimension(R.dimen.zhekou_item_text_size);
        zhekou1.TEXT_SIZE = textSize;
        zhekou2.TEXT_SIZE = textSize;
        zhekou1.setAdapter(adapter);
        zhekou1.setCyclic(true);
        // The tens digit goes to the first wheel and the ones digit to the second, so 85 sets 8
        // and 5.
        zhekou1.setCurrentItem(zhekou/10);
        zhekou2.setAdapter(adapter);
        zhekou2.setCyclic(true);
        zhekou2.setCurrentItem(zhekou%10);
        // Must run before the listeners below are attached, because onclickListener stays null
        // until init assigns it.
        init();
        rootView.setOnClickListener(onclickListener);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(onclickListener);
        rootView.findViewById(R.id.btn_commit).setOnClickListener(onclickListener);
    }

    private void init() {
        onclickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                switch (v.getId()){
                    case R.id.btn_commit:
                        if(onSaveListener != null){
                            // Puts the wheels back together: 8 and 5 give 85, while 0 and 0 give
                            // 0, which is reported as 100.
                            int zhekou = zhekou1.getCurrentItem()*10 + zhekou2.getCurrentItem();
                            if(zhekou == 0)zhekou = 100;
                            onSaveListener.onSave(zhekou);
                        }
                        break;
                }
                // Reached for every click, including the root view and cancel, so any tap closes
                // the picker. popBackStackImmediate completes the pop before returning.
                FragmentManager fm = getFragmentManager();
                if(fm != null){
                    fm.popBackStackImmediate();
                }
            }
        };

    }


}
