// Stand-in for the VPN engine's consent screen (the engine is not part of this project):
// asks Android's VPN consent and, once given, starts OpenVpnService with the profile's UUID extra.
package renz.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import renz.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtras(getIntent()));
        }
        finish();
    }
}
