/*
 * Dialog click handler that finishes the activity it was built with; the context must be an
 * Activity, or the cast fails on click.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class AttentionDialogListener implements DialogInterface.OnClickListener {
    public Context context;

    public AttentionDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ((Activity) context).finish();
    }
}
