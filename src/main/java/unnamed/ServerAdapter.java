/*
 * ArrayAdapter of JSON objects for spinners. Both the closed view and the dropdown rows come from
 * platform layouts whose root is a TextView, and that text is then replaced with the item's Name.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServerAdapter extends ArrayAdapter<JSONObject> {
    public ServerAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    private View showName(View view, int position) {
        ((TextView) view).setText(getItem(position).optString("Name"));
        return view;
    }
}
