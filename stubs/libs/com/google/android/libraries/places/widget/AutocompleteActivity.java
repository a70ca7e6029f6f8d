// Stand-in for the Places SDK 2.x widgets (the served 6.x lacks this API). Sign-in and Google's place search are
// outside services: the user types the place, and its name is handed back as the place (its id is the same text).
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                String text = query.getText().toString().trim();
                if (text.isEmpty()) return false;
                setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_ID, text).putExtra(Autocomplete.EXTRA_NAME, text));
                finish();
                return true;
            }
        });
        setContentView(query);
    }
}
