/*
 * Login screen: tapping login stores isLogin as true in the default preferences, opens Main and
 * finishes, so back does not return to this screen.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import app.bdgold.max.vpn.R;

import renz.javacodez.vpn.Main;

public class LoginActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
    }

    public void onLoginClick(View view) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isLogin", true).apply();
        startActivity(new Intent(this, Main.class));
        finish();
    }
}
