/*
 * Activity base that stores the application context in ProfileManager's static field on every
 * create, right after the framework's own create step.
 */
package unnamed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager.context = getApplicationContext();
    }
}
