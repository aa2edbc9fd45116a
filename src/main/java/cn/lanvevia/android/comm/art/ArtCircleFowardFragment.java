/*
 * Overlay for forwarding a trend with an optional comment of up to 100 characters, showing how
 * many characters are left. On commit it asks ArtApiUtil to report the forward and closes at once,
 * without waiting for the reply. When the callback later reports success with a result, it raises
 * the trend's forward count in the row's text view. It then posts a CircleEvent built from 2 and
 * the tag, carrying the returned trend, on EventBus for any subscribers.
 */
package cn.lanvevia.android.comm.art;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;

import de.greenrobot.event.EventBus;

public class ArtCircleFowardFragment extends BaseFragment implements View.OnClickListener {
    private EditText et_input;

    private TextView tv;

    private TextView tv_remainder;

    private ArtTrends artTrends;

    private String tag;

    /**
     * Used by the system when it recreates the fragment: the row's count view and trend are gone
     * then, so ArtApiUtil.report sends nothing and the overlay just closes.
     */
    public ArtCircleFowardFragment() {
    }

    /**
     * Keeps the row's count view, the trend being forwarded, and the tag that is copied into the
     * posted event.
     */
    public ArtCircleFowardFragment(TextView tv, ArtTrends artTrends, String tag) {
        this.tv = tv;
        this.artTrends = artTrends;
        this.tag = tag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_float_art_foward;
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
        et_input = (EditText) rootView.findViewById(R.id.et_input);
        et_input.addTextChangedListener(new TrendsTextWatcher());
        tv_remainder = (TextView) rootView.findViewById(R.id.tv_remainder);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_commit).setOnClickListener(this);
        // A click listener on the root makes it clickable, so taps on the overlay's background do
        // not reach views beneath it.
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            KeyBoardUtils.closeKeyboard(et_input);
            getFragmentManager().popBackStack();
        } else if (v.getId() == R.id.btn_commit) {
            // The request starts only when breakViewClick returns false; otherwise the overlay
            // stays open.
            if (!NetWorkHelper.breakViewClick(v)) {
                ArtApiUtil.getInstance().report(tv, artTrends, et_input.getText().toString().trim(), new ArtApiUtil.ResultCallback() {
                    @Override
                    public void notify(boolean isSuccess, Object t) {
                        if (isSuccess && t != null) {
                            try {
                                // A numeric count is increased, for example "4" becomes "5". A
                                // null or non-numeric count throws NumberFormatException, and then
                                // the view shows "1" but assignNum stays unchanged.
                                int fowardNum = Integer.parseInt(artTrends.assignNum);
                                artTrends.assignNum = String.valueOf(fowardNum + 1);
                                tv.setText(artTrends.assignNum);
                            } catch (NumberFormatException e) {
                                tv.setText("1");
                            }
                            CircleEvent event = new CircleEvent(2, tag);
                            event.setData((ArtTrends) t);
                            EventBus.getDefault().post(event);
                        }
                    }
                });
                //返回
                KeyBoardUtils.closeKeyboard(et_input);
                // The overlay closes right after the request is queued, so the callback runs after
                // it is gone; it then touches only the row's view and trend held since
                // construction.
                getFragmentManager().popBackStack();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            KeyBoardUtils.closeKeyboard(et_input);
            getFragmentManager().popBackStack();
        }
    }


    /**
     * Recomputes the remaining-character hint after every edit.
     */
    class TrendsTextWatcher implements TextWatcher {
        public TrendsTextWatcher() {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Remaining count is 100 minus the current length, for example 30 characters gives 70;
            // past 100 it goes negative, so 105 shows -5.
            tv_remainder.setText("还可以输入" + (100 - s.length()) + "字");
        }
    }
}
