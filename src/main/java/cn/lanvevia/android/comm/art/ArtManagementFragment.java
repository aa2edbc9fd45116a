/*
 * Hosts three tabs: trends, followed users and fans. Each is a child fragment added once to
 * fl_content and switched by hiding and showing. Tapping a count label moves the indicator line
 * under it, colors that label main_color and the other two black, and shows the matching fragment.
 * The children report their totals through updateNumber and updateTrendsNumber, which rewrite the
 * label texts. The camera button btn_action_next opens ReleaseTrendsFragment full screen.
 */
package cn.lanvevia.android.comm.art;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.utils.NetWorkHelper;

/**
 * 艺术圈管理
 */
public class ArtManagementFragment extends BaseFragment implements View.OnClickListener, ArtManagementContentBaseFragment.FansFollowNumberUpdateInterface, ArtManagementTrendsFragment.TrendsNumberUpdateInterface {
    private TextView devNumberTextView;
    private TextView followNumberTextView;
    private TextView fansNumberTextView;

    private View indicatorLine;

    private ArtManagementContentBaseFragment fansFragment;
    private ArtManagementContentBaseFragment followFragment;
    private ArtManagementTrendsFragment trendsFragment;
    /**
     * Used only to delay the first sizing of the indicator line until layout has run.
     */
    private Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.art_fragment_management;
    }

    @Override
    protected void initView(View rootView) {
        btn_action_next.setBackgroundResource(R.drawable.camera);
        ViewGroup.LayoutParams layoutParams = btn_action_next.getLayoutParams();
        // Density plus 0.5, truncated to int, gives a pixels-per-dp factor. E.g. density 2.0 gives
        // 2 and a 46 by 38 px button; density 3.0 gives 3 and 69 by 57 px.
        double scale = mContext.getResources().getDisplayMetrics().density + 0.5d;
        int i = (int) (1 * scale);

        layoutParams.width = 23 * i;
        layoutParams.height = 19 * i;
        btn_action_next.setLayoutParams(layoutParams);

        btn_action_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWorkHelper.breakViewClick(v)) {
                    return;
                }
                Fragment fragment = new ReleaseTrendsFragment();
                // The entry named "ArtManagementFragment" lets Back return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(Constants.FULL_SCREEN_ID, fragment).addToBackStack("ArtManagementFragment").commit();
            }
        });

        devNumberTextView = (TextView) rootView.findViewById(R.id.tv_dev_number);
        followNumberTextView = (TextView) rootView.findViewById(R.id.tv_follow_number);
        fansNumberTextView = (TextView) rootView.findViewById(R.id.tv_fans_number);


        indicatorLine = rootView.findViewById(R.id.v_indicator_line);

        initEvent();


        // Delayed 100 ms so the labels are laid out first; before layout, getMeasuredWidth and
        // getLeft return 0. The line takes the trends label's width and left edge, matching the
        // tab shown first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(devNumberTextView.getMeasuredWidth(), indicatorLine.getMeasuredHeight()); //创建一个RelativeLayout的布局
                linearParams.setMargins(devNumberTextView.getLeft(), 0, 0, 0);
                indicatorLine.setLayoutParams(linearParams);
            }
        }, 100);

        trendsFragment = new ArtManagementTrendsFragment();
        // "1" and "2" are ArtManagementContentBaseFragment.ACTION_TYPE_FOLLOW and
        // ACTION_TYPE_FANS.
        followFragment = ArtManagementContentBaseFragment.newInstance("1");
        fansFragment = ArtManagementContentBaseFragment.newInstance("2");

        // Listeners are set before the children are added, so their first loads can already report
        // totals.
        trendsFragment.setTrendsNumberUpdateInterface(this);
        followFragment.setFansFollowNumberUpdateInterface(this);
        fansFragment.setFansFollowNumberUpdateInterface(this);
        // All three stay attached. Switching tabs only hides and shows them, so each keeps its
        // loaded rows.
        getFragmentManager().beginTransaction()
                .add(R.id.fl_content, trendsFragment)
                .add(R.id.fl_content, followFragment)
                .add(R.id.fl_content, fansFragment)
                .hide(followFragment)
                .hide(fansFragment)
                .show(trendsFragment)
                .commit();

    }

    @Override
    protected void onRightButtonClicked() {

    }

    /**
     * 设置各种监听
     */
    private void initEvent() {
        devNumberTextView.setOnClickListener(this);
        followNumberTextView.setOnClickListener(this);
        fansNumberTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        Fragment fragment = null;

        int id = v.getId();
        // Each branch moves the line to the tapped label's left edge, highlights that label and
        // picks its fragment.
        if (id == R.id.tv_dev_number) {
                moveIndicatorLine(v.getLeft());
                fragment = trendsFragment;
                devNumberTextView.setTextColor(getResources().getColor(R.color.main_color));
                followNumberTextView.setTextColor(getResources().getColor(R.color.black));
                fansNumberTextView.setTextColor(getResources().getColor(R.color.black));

        } else if (id == R.id.tv_follow_number) {
                moveIndicatorLine(v.getLeft());
                fragment = followFragment;
                followNumberTextView.setTextColor(getResources().getColor(R.color.main_color));
                devNumberTextView.setTextColor(getResources().getColor(R.color.black));
                fansNumberTextView.setTextColor(getResources().getColor(R.color.black));

        } else if (id == R.id.tv_fans_number) {
                moveIndicatorLine(v.getLeft());
                fragment = fansFragment;
                fansNumberTextView.setTextColor(getResources().getColor(R.color.main_color));
                devNumberTextView.setTextColor(getResources().getColor(R.color.black));
                followNumberTextView.setTextColor(getResources().getColor(R.color.black));

        }
        // Returns when initView has not yet created the children.
        if (fansFragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Hides all three, then shows the chosen one, in a single transaction.
        for (Fragment f : new Fragment[]{trendsFragment, followFragment, fansFragment}) {
            fragmentTransaction.hide(f);
        }

        fragmentTransaction.show(fragment).commit();

    }

    /**
     * Changes only the left margin. The width set by the delayed runnable in initView stays in
     * place.
     */
    private void moveIndicatorLine(int x) {
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) indicatorLine.getLayoutParams();
        linearParams.setMargins(x, 0, 0, 0);
        indicatorLine.setLayoutParams(linearParams);
    }


    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "艺术圈管理";
    }

    @Override
    protected boolean showRightButton() {
        return true;
    }

    @Override
    public void updateNumber(String type, int number) {
        // Type "1" updates the follow label and "2" the fans label. Zero or less shows just the
        // word, e.g. 3 gives "关注 3" and 0 gives "关注".
        if ("1".equals(type)) {
            if (number <= 0) {
                followNumberTextView.setText("关注");
            } else {
                followNumberTextView.setText("关注 " + number);
            }
        } else if ("2".equals(type)) {
            if (number <= 0) {
                fansNumberTextView.setText("粉丝");
            } else {
                fansNumberTextView.setText("粉丝 " + number);
            }
        }
    }

    @Override
    public void updateTrendsNumber(int number) {
        // Same rule for the trends label, e.g. 5 gives "动态 5" and 0 gives "动态".
        if (number <= 0) {
            devNumberTextView.setText("动态");
        } else {
            devNumberTextView.setText("动态 " + number);
        }
    }
}
