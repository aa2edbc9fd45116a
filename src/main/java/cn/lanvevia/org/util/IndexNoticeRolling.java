/*
 * Drives an endless, auto-scrolling notice banner. Each timer run posts a message to a Handler,
 * and the Handler advances the ViewPager one page on the thread that created it. The adapter
 * builds one TextView per notice and reports Integer.MAX_VALUE pages. It maps each position to a
 * view by modulo, so scrolling never reaches an end. Tapping any notice opens the notice list with
 * every notice.
 */
package cn.lanvevia.org.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.NoticeBean;
import cn.lanvevia.org.bean.NoticeData;
import cn.lanvevia.org.fragment.NoticeListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class IndexNoticeRolling extends TimerTask {
    /**
     * Index of the next page to show; it starts at 0 and grows by one each tick.
     */
    private int smoothBy = 0;
    /**
     * Set once a run finds at most one notice; nothing resets it, so scrolling stays stopped.
     */
    private boolean isOne = false;
    private ViewPager viewPager;
    private NoticeBean mNoticeBean;
    private MyPagerAdapter mMyPagerAdapter;


    /**
     * The Handler binds to the Looper of the constructing thread, so run(), called on the timer's
     * thread, touches the pager only through this message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!isOne) {
                        // The index is used and then incremented, so ticks show pages 0, 1, 2 and
                        // so on.
                        viewPager.setCurrentItem(smoothBy, true);
                        smoothBy++;
                    }
                    break;
            }
        }
    };

    public IndexNoticeRolling(NoticeBean mNoticeBean, ViewPager viewPager, Context mContext) {

        this.viewPager = viewPager;
        this.mNoticeBean = mNoticeBean;

        // The adapter is set only when there is at least one notice, so the modulo in the adapter
        // never divides by zero.
        if (mNoticeBean.data.size()>0) {
            mMyPagerAdapter = new MyPagerAdapter(mContext, mNoticeBean.data);
            viewPager.setAdapter(mMyPagerAdapter);
        }
    }

    @Override
    public void run() {

        // Checked on every run; with a single notice the pager never moves.
        if (mNoticeBean.data.size() <= 1)
            isOne = true;

        handler.sendEmptyMessage(0);
    }


    public class MyPagerAdapter extends PagerAdapter {

        private Context context;
        private List<View> mList = new ArrayList<View>();


        public MyPagerAdapter(Context context, ArrayList<NoticeData> list) {
            this.context = context;
            setData(list);

        }

        public void setData(final ArrayList<NoticeData> list) {

            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            for (int i = 0; i < list.size(); i++) {

                TextView mTextView = new TextView(context);
                mTextView.setLayoutParams(mParams);
                // Each notice gets its own view, built once here and reused for every position
                // that maps to it.
                mTextView.setTextColor(context.getResources().getColor(R.color.text_blue));
                mTextView.setTextSize(18);

                mTextView.setText(list.get(i).title);
                mTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NoticeListActivity.class);
                        // The whole notice list is passed, not just the notice that was tapped.
                        intent.putParcelableArrayListExtra("listNotice", mNoticeBean.data);
                        context.startActivity(intent);
                    }
                });

                mList.add(mTextView);
            }

        }

        @Override
        public int getCount() {
            // The large count lets the pager keep scrolling forward; positions wrap around by
            // modulo below.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // With 3 notices, position 7 maps to view 1. With two or fewer views a view is not
            // removed here, because the same view may be needed for a neighbouring position.
            int i = position % mList.size();
            if (mList.size() > 2)
                container.removeView(mList.get(i));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int i = position % mList.size();
            // A view can have only one parent, so a view still attached for another position is
            // detached before being added again.
            if (mList.get(i).getParent() != null) {
                container.removeView(mList.get(i));
            }
            container.addView(mList.get(i));
            return mList.get(i);
        }
    }
}
