package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * The page shown on the first launch (SplashActivity opens it while GUIDE_IS_OPEN is not true).
 * Its 立即体验 button records that the guide has been seen and goes on to the login screen.
 */
public class GuideUIFragment extends YXBaseFragment implements View.OnClickListener {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_guide_ui, container, false);
        // There is no title bar here; the only control is the start button.
        view.findViewById(R.id.bt_guide_start).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_guide_start) {
            // SplashActivity reads this flag as a boolean and skips the guide from then on.
            SPUtils.put(YXApplication.getAppContext(), "GUIDE_IS_OPEN", true);
            // replace without addToBackStack, so back from the login screen does not return to the
            // guide.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LoginFragment(), LoginFragment.TAG).commit();
        }
    }

    @Override
    public void initTitleBar() {
    }

    @Override
    public boolean onBackPressed() {
        // The activity handles the back press.
        return false;
    }
}
