package com.drarodor.chapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarodor.chapp.R;

/**
 * Lists countries with their dialing prefixes from two resource string arrays, where index i of
 * each array describes the same country; the row count comes from the countries array, so the
 * codes array needs at least as many entries.
 */
public class CountriesAdapter extends BaseAdapter{

    private String[] prefixes;
    private String[] countries;
    private LayoutInflater inflater;

    public CountriesAdapter(LayoutInflater inflater, Context context){
        this.inflater = inflater;
        prefixes = context.getResources().getStringArray(R.array.codes);
        countries = context.getResources().getStringArray(R.array.countries);
    }

    @Override
    public int getCount() {
        return countries.length;
    }

    @Override
    public Object getItem(int position) {
        // Joins prefix and name, e.g. prefix "12" and country "Name" give "+12 Name".
        return "+" + prefixes[position] + " " + countries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_country, null);
            holder = new Holder();

            holder.txtCountry =  (TextView) convertView.findViewById(R.id.txt_country);
            holder.txtCode = (TextView) convertView.findViewById(R.id.txt_code);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.txtCountry.setText(countries[position]);
        holder.txtCode.setText("+" + prefixes[position]);

        return convertView;
    }

    /**
     * Returns just the prefix with a leading plus for a chosen row, the same text that row's code
     * view shows.
     */
    public String getSelectedPrefix(int position){
        return "+" + prefixes[position];
    }

    static class Holder {
        TextView txtCode;
        TextView txtCountry;
    }
}
