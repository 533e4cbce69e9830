/*
 * Stand-in for the country picker library's CountryPicker: only the members this app calls. A
 * support DialogFragment with the given title and a ListView (built in code, id android.R.id.list)
 * of the countries of java.util.Locale.getISOCountries(), by display name in the default locale,
 * sorted by name. Tapping one tells the listener its name and two-letter code; the listener
 * dismisses the picker (it dismisses itself only when no listener is set).
 */
package com.countrypicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments() != null) {
            builder.setTitle(getArguments().getString(ARG_TITLE));
        }

        // Pairs of {name, code}, sorted by name.
        final List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[] {new Locale("", code).getDisplayCountry(), code});
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });

        // Only a list: the library's picker also has a search field that filters the countries as
        // the user types, which this stub leaves out.
        ListView list = new ListView(builder.getContext());
        list.setId(android.R.id.list);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return countries.size();
            }

            @Override
            public Object getItem(int position) {
                return countries.get(position)[0];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) convertView;
                if (row == null) {
                    row = new TextView(parent.getContext());
                    TextViewCompat.setTextAppearance(row, android.R.style.TextAppearance_Medium);
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                            parent.getResources().getDisplayMetrics());
                    row.setPadding(padding, padding / 2, padding, padding / 2);
                }
                row.setText(countries.get(position)[0]);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] country = countries.get(position);
                if (listener != null) {
                    listener.onSelectCountry(country[0], country[1]);
                } else {
                    dismiss();
                }
            }
        });

        builder.setView(list);
        return builder.create();
    }
}
