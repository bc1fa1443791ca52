/*
 * Shows the stored server name and database name in two text fields. On Save it writes both back,
 * trimmed, to the private RestaurantServerPref preferences. It then starts MainActivity and closes
 * itself.
 */
package biz.syriro.restaurant.kds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/** Edits the server name and the database (cloud id) that the other screens read, then starts over. */
public class ServerSetting extends AppCompatActivity {
    private SharedPreferences spfServerInfo;
    private EditText svsEdtServerName, svsEdtDatabaseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
        svsEdtServerName = findViewById(R.id.svsEdtServerName);
        svsEdtDatabaseName = findViewById(R.id.svsEdtDatabaseName);
        // Missing keys show as empty fields, so a first run starts blank.
        svsEdtServerName.setText(spfServerInfo.getString("prfServerName", ""));
        svsEdtDatabaseName.setText(spfServerInfo.getString("prfDatabaseName", ""));
        Button svsButSave = findViewById(R.id.svsButSave);
        svsButSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
    }

    private void doSave() {
        SharedPreferences.Editor svrEditor = spfServerInfo.edit();
        svrEditor.putString("prfServerName", svsEdtServerName.getText().toString().trim());
        svrEditor.putString("prfDatabaseName", svsEdtDatabaseName.getText().toString().trim());
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so MainActivity started next reads them.
        svrEditor.apply();
        startActivity(new Intent(ServerSetting.this, MainActivity.class));
        // Finishing here keeps this screen from staying under MainActivity.
        finish();
    }
}
