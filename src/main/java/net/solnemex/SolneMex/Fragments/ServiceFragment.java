/*
 * Shows a screen with one text field and one button. Each button press reads the current text,
 * saves it as the service language through the shared PreferencesManager instance, and shows a
 * long toast naming the saved value.
 */
package net.solnemex.SolneMex.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;

public class ServiceFragment extends Fragment {

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_service, container, false);

        // Final so the anonymous click listener below can capture it.
        final EditText langField = view.findViewById(R.id.langField);
        Button btnChangeLang = view.findViewById(R.id.btnChangeLang);
        btnChangeLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so each press uses whatever the field holds then.
                String lang = langField.getText().toString();

                PreferencesManager.getInstance().setServiceLang(lang);
                // The toast context is the static MainActivity.mainActivity rather than this
                // fragment's own context.
                Toast.makeText(MainActivity.mainActivity, "Language changed => " + lang, Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }
}
