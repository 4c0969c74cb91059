/*
 * Starts Main under Robolectric with native graphics, waits until the server spinner has more than
 * one entry and a dialog is showing, prints the text of the window's views and of the dialog's
 * message, then draws the whole window into a bitmap and saves it as target/main.png.
 */
package renz.javacodez.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The README's start: prints Main's screen and draws it to target/main.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Hosted {
    @Test
    public void showMain() throws Exception {
        Main main = start();
        // Both conditions are awaited because the dialog is read again below and would be null
        // before it appears.
        until(() -> main.serverSpinner.getCount() > 1 && ShadowDialog.getLatestDialog() != null);
        View root = main.getWindow().getDecorView();
        print(root);
        print(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        // The bitmap takes the decor view's laid-out size, and Android's createBitmap throws if
        // either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Spinner is checked before ViewGroup so that a spinner prints its entry names instead of
     * being walked. Hidden text views print nothing.
     */
    public void print(View view) {
        if (view instanceof Spinner) {
            System.out.println("Spinner: " + MainScreenTest.names((Spinner) view));
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // For example, an EditText with empty text and hint "Username" prints "EditText:
            // [Username]".
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
