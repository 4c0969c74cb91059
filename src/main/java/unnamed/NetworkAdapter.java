/*
 * Adds nothing to ServerAdapter; each JSON item is shown by its Name field.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class NetworkAdapter extends ServerAdapter {
    public NetworkAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, items);
    }
}
