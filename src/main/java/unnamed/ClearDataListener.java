/*
 * On click, clears every default shared preference and deletes the saved servers.json; deleting a
 * file that is missing just returns false, which is ignored.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.io.File;

public class ClearDataListener implements DialogInterface.OnClickListener {
    public Context context;

    public ClearDataListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        new File(context.getFilesDir(), "servers.json").delete();
    }
}
