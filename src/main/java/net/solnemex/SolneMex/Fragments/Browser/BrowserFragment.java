/*
 * Shows one web page inside a WebView, with a spinner in its place until loading ends and an alert
 * dialog if the main page fails to load. onCreateView reads the page address from the "URL"
 * argument, installs a WebViewClient whose two callbacks share the anErrorOccurred flag, and
 * starts the load. onResume later compares the same address with the terms and partners routes to
 * report which screen is being viewed.
 */
package net.solnemex.SolneMex.Fragments.Browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.NetworkManager;

public class BrowserFragment extends Fragment {

    public WebView webView;
    private String url;
    /**
     * Set by onReceivedError and read by onPageFinished; it is reset to false only when
     * onCreateView runs, so after a main-frame error the WebView stays hidden for that view.
     */
    private Boolean anErrorOccurred;

    public static BrowserFragment newInstance() {

        return new BrowserFragment();

    }

    public BrowserFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        Support.notifyBugsnag("BrowserFragment", "BrowserFragment loaded");

        final ProgressBar loader = view.findViewById(R.id.browserFragmentLoader);
        webView = view.findViewById(R.id.browserFragmentWebView);

        anErrorOccurred = false;

        // An arguments bundle is required here; a missing "URL" key leaves url null, which skips
        // both the load below and the analytics in onResume.
        url = getArguments().getString("URL");

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);

                // Failed images, scripts or frames inside the page are ignored; only a failed
                // top-level document hides the page and shows the error dialog.
                if ( ! request.isForMainFrame()) { return; }

                // Hide the progress spinner
                webView.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);

                anErrorOccurred = true;

                // Show an alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.browser_error_title));
                builder.setMessage(getResources().getString(R.string.browser_error_message));

                AlertDialog alert11 = builder.create();
                alert11.show();

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished can also be called after a failed load, so this check keeps the
                // WebView from reappearing behind the error dialog.
                if ( ! anErrorOccurred) {

                    loader.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                }

            }

        });

        webView.getSettings().setJavaScriptEnabled(true);

        if ((url != null) && (url.length() > 0)) { webView.loadUrl(url); }

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (url == null) {

            return;

        }

        // Only the terms and partners routes are reported; any other address sends no analytics
        // event.
        if (url.equals(NetworkManager.getTermsRoute())) {

            Support.notifyScreenToFirebase("terms");
            Support.notifyTUNEContentView("Terms and conditions", null);

        } else if (url.equals(NetworkManager.getPartnersRoute())) {

            Support.notifyScreenToFirebase("partners");
            Support.notifyTUNEContentView("Partners", null);

        }

    }

}
