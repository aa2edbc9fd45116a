package cn.lanvevia.org.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.fragment.SplashActivity;

/**
 * The launcher activity. It has no layout of its own: every screen is a fragment placed in
 * android.R.id.content, starting with the splash screen. Back presses are offered first to the
 * fragment that registered itself last through setSelectedFragment. Activity results reach the
 * fragments through FragmentActivity's own onActivityResult, which is not overridden here.
 */
public class StartActivity extends FragmentActivity implements BackHandledInterface {

    /**
     * The static reference is cleared only in onDestroy. Between onCreate and onDestroy it points
     * at this activity.
     */
    private static StartActivity instance;

    private YXBaseFragment mSelectedFragment;

    /**
     * Returns the running activity (set in onCreate), for code that has no activity at hand.
     */
    public static StartActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // After a re-creation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SplashActivity()).commit();
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {
        // The last caller wins; null means back goes straight to the activity.
        this.mSelectedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment's true means it handled the press; otherwise the back stack is popped, or
        // the activity finishes when the stack is empty.
        if (mSelectedFragment == null || !mSelectedFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A re-created activity may already have set itself, so only this instance's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
    }
}
