// Stand-in for fr.ganfra:material-spinner (no registry serves it): a Spinner whose first row is a hint, the
// spinner's android:prompt. Positions seen by the app leave the hint out: the hint row is position -1, as the
// callers expect. A tap lists the real items alone.
package fr.ganfra.materialspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends android.widget.Spinner {

    private CharSequence hint = "";
    private SpinnerAdapter items;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
        // The hint comes from android:prompt. The library's own hint attribute is not read here,
        // and no floating label or error text is drawn.
        if (getPrompt() != null) hint = getPrompt();
    }

    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        items = adapter;
        super.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return adapter.getCount() + 1; }
            @Override public Object getItem(int position) { return position == 0 ? hint : adapter.getItem(position - 1); }
            @Override public long getItemId(int position) { return position - 1; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? hintView() : adapter.getView(position - 1, null, parent);
            }
        });
    }

    private View hintView() {
        TextView view = new TextView(getContext());
        view.setText(hint);
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    @Override
    public boolean performClick() {
        if (items == null) return false;
        // A tap opens an AlertDialog of the items without the hint, instead of the spinner's own
        // drop-down popup, which the library keeps.
        new AlertDialog.Builder(getContext()).setTitle(hint).setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.getCount(); }
            @Override public Object getItem(int position) { return items.getItem(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return items.getDropDownView(position, null, parent);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelection(which);
            }
        }).show();
        return true;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position + 1, false);
    }

    @Override
    public int getSelectedItemPosition() {
        return super.getSelectedItemPosition() - 1;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            // the position without the hint row, whoever reports the selection
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, getSelectedItemPosition(), getSelectedItemPosition());
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
