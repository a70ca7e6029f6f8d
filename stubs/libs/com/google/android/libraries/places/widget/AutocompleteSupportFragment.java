// Stand-in for the Places SDK 2.x widgets (the served 6.x lacks this API). Sign-in and Google's place search are
// outside services: a search field that opens AutocompleteActivity and hands its place to the listener.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private TextView field;
    private CharSequence text = "";
    private CharSequence hint = "";
    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        field = new TextView(inflater.getContext());
        field.setPadding(24, 24, 24, 24);
        field.setText(text);
        field.setHint(hint);
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields).build(getContext()), 1);
            }
        });
        return field;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer reaches the listener. Unlike the Places SDK, which reports an
        // error result through onError, this stub never calls onError.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && listener != null) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            setText(place.getName());
            listener.onPlaceSelected(place);
        }
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (field != null) field.setText(text);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (field != null) field.setHint(hint);
    }
}
