/*
 * Supplies City entries to a Spinner and draws both the closed selection and each dropdown row
 * through one shared method that inflates a row layout and fills in the city name. Inflation goes
 * through the static MainActivity.mainActivity rather than the constructor's context, so that
 * activity reference must be set whenever the spinner draws.
 */
package net.solnemex.SolneMex.Adapters.Locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.R;

public class LocationPickerSpinnerAdapter extends ArrayAdapter<City> {
    /**
     * Same list handed to the superclass, so the positions ArrayAdapter reports index directly
     * into it.
     */
    private List<City> cities;

    public LocationPickerSpinnerAdapter(Context ctx, int txtViewResourceId, List<City> objects) {
        super(ctx, txtViewResourceId, objects);

        this.cities = objects;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    /**
     * Each call inflates a fresh row with attachToRoot false, so the parent only supplies layout
     * parameters and the Spinner attaches the returned view itself.
     */
    private View getCustomView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();
        final View mySpinner = inflater.inflate(R.layout.location_picker_dropdown_item, parent, false);

        final TextView friend_distance = mySpinner.findViewById(R.id.txtEntry);

        final TextView statsTextView = mySpinner.findViewById(R.id.statsTextView);

        friend_distance.setText(cities.get(position).getName());

        return mySpinner;
    }
}
