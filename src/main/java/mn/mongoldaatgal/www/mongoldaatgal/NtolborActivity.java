/*
 * Routes the user from three buttons: one opens FragmentNohonTolbor, one opens FragmentDTohioldol,
 * and one places a phone call through Globals.call. The toolbar's up arrow acts as back.
 * onRequestPermissionsResult completes a call that had to wait for the call permission by retrying
 * the number kept in Globals.lastcall.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

public class NtolborActivity extends AppCompatActivity {
    AppCompatButton btnnohontolbor,btnclaim,btncall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ntolbor);
        Toolbar toolbar=findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#0959a7"));
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar has just installed
        // the toolbar; the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Нөхөн төлбөр");
        btnnohontolbor=findViewById(R.id.btnnumbersearch);
        btnclaim=findViewById(R.id.btnclaim);
        btncall=findViewById(R.id.btncall);
        btnnohontolbor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each target class is launched through an explicit Intent as an activity, so it
                // must be declared as an activity in the manifest for startActivity to succeed.
                startActivity(new Intent(getApplicationContext(),FragmentNohonTolbor.class));
            }
        });
        btnclaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),FragmentDTohioldol.class));
            }
        });
        btncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Globals.call may ask for the call permission. The answer comes back to
                // onRequestPermissionsResult with code Globals.CALL.
                Globals.call(NtolborActivity.this,"tel:18001990");
            }
        });
    }
    /**
     * Handles the toolbar's up arrow (android.R.id.home) by going back as the system back key
     * would; any other item falls through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Globals.CALL is the call permission's request code. After it is granted, the number
            // stored in Globals.lastcall is retried, so this retries whatever number was last
            // attempted, not only the hotline.
            case Globals.CALL:
                // Call permission response
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // grantResults is empty when the permission request is interrupted, so its
                    // length is checked before the first entry is read; only a grant leads to the
                    // retry.
                    try {
                        Globals.call(NtolborActivity.this, Globals.lastcall);
                    }catch (Exception ex){
                        // A failure of the retried call is only printed to the log; the user sees
                        // no message.
                        ex.printStackTrace();
                    }
                } else {
                    // On denial a long toast is shown and no call is attempted; request codes
                    // other than Globals.CALL pass through the switch with no effect.
                    Toast.makeText(getApplicationContext(), "Permission denied call", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
