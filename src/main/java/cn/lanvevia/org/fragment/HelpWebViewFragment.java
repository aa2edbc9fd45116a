package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.org.R;
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * A help or agreement page: a title bar and a WebView that loads the given url. Callers put it
 * over android.R.id.content on the back stack, so the back arrow pops it.
 */
public class HelpWebViewFragment extends YXBaseFragment implements View.OnClickListener {

    /**
     * Title and url live in the arguments, so they survive re-creation of the fragment.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private View view;

    public static HelpWebViewFragment newInstance(String title, String url) {
        HelpWebViewFragment fragment = new HelpWebViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_help_webview, container, false);
        initTitleBar();
        WebView webView = (WebView) view.findViewById(R.id.wv_help);
        // Links open inside this page instead of leaving the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loaded on every onCreateView, so coming back to this page rebuilds the WebView and loads
        // the url again.
        webView.loadUrl(getArguments().getString(EXTRA_URL));
        return view;
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText(getArguments().getString(EXTRA_TITLE));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_back) {
            // Pops the same way the back press does.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves the page even when the WebView has its own history.
        return false;
    }
}
