// Stand-in for the sign-in service SDK: years for a spinner, this year in row 0 and one year earlier each row down.
package co.midalor.sdk.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class GGYearSpinnerAdapter extends BaseAdapter {
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    private final int mFirstYear;

    public GGYearSpinnerAdapter(int firstYear) {
        mFirstYear = firstYear;
    }

    @Override
    public int getCount() {
        return mCurrentYear - mFirstYear + 1;
    }

    @Override
    public Object getItem(int position) {
        return mCurrentYear - position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
