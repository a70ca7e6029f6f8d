/*
 * Builds one BrowserFragment, passes it the intent's "url" extra under the argument key "URL", and
 * puts it in place of the activity's content view. The back key first goes back through the
 * fragment's WebView history.
 */
package net.solnemex.SolneMex.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.solnemex.SolneMex.Fragments.Browser.BrowserFragment;

/**
 * Shows the page of the "url" extra full screen, through BrowserFragment. Back walks the page's
 * history first.
 */
public class BrowserActivity extends AppCompatActivity {

    private BrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        browserFragment = new BrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("URL", getIntent().getStringExtra("url"));
        browserFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, browserFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The webView field is read straight from the fragment and may be null, so the check lets
        // back fall through to the default behaviour instead of throwing.
        if (browserFragment.webView != null && browserFragment.webView.canGoBack()) {
            browserFragment.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
