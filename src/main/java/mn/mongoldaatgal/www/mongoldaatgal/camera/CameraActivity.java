package mn.mongoldaatgal.www.mongoldaatgal.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * In-app camera for incident photos. It shows the back camera's preview and, on the capture
 * button, writes the JPEG into Globals.file and returns RESULT_OK; the caller then records that
 * file. Extra "tstring" is the photo slot suffix (_S, _N, _R, _L, _B, or "" for a free photo),
 * shown as the side of the car to photograph.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    private boolean surfaceReady = false;
    private Button btncapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview and the saved picture are both turned for a portrait screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera);
        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        holder = preview.getHolder();
        holder.addCallback(this);

        TextView lblside = (TextView) findViewById(R.id.lblside);
        // Missing extras or a missing tstring count as "", the free-photo slot, which shows no
        // side name.
        String tstring = getIntent().getExtras() != null ? getIntent().getExtras().getString("tstring", "") : "";
        lblside.setText(sideName(tstring));

        btncapture = (Button) findViewById(R.id.btncapture);
        btncapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // A second press while the picture is being taken is ignored.
                    btncapture.setEnabled(false);
                    // Only a JPEG callback is given. The button stays disabled, because the
                    // activity finishes once the picture is handled.
                    camera.takePicture(null, null, jpegCallback);
                }
            }
        });
    }

    /**
     * The same side names the photo list shows for the five fixed slots.
     */
    private String sideName(String tstring) {
        if (tstring.equals("_S")) return "Урд";
        if (tstring.equals("_N")) return "Ард";
        if (tstring.equals("_R")) return "Баруун";
        if (tstring.equals("_L")) return "Зүүн";
        if (tstring.equals("_B")) return "Хажуу";
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is opened here and released in onPause, so it is held only while this
            // screen is in front. Camera.open() with no id opens the first back-facing camera.
            camera = Camera.open();
            // Turns the preview 90 degrees for the fixed portrait screen. setRotation(90) below
            // makes the saved JPEG match it.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            params.setRotation(90);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            Toast.makeText(getApplicationContext(), "Камер нээх боломжгүй байна.", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // When the surface already exists, surfaceCreated will not run again, so the preview has
        // to start here.
        if (surfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview is stopped before release. The camera must be freed so other apps and
            // the next onResume can open it.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null) return;
        try {
            // If the surface cannot be used, this throws IOException and the preview stays blank.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Set before startPreview. onResume reads it to decide whether it must start the preview
        // itself.
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (camera == null) return;
        // A change in size or format needs the preview restarted on the surface.
        camera.stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so onResume waits for surfaceCreated instead of starting a preview on a surface
        // that is gone.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // Globals.file is null when the photo folder could not be created.
            if (Globals.file == null) {
                Toast.makeText(getApplicationContext(), "Зураг хадгалах хавтас үүссэнгүй.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            try {
                // Replaces any existing content of Globals.file with the new JPEG bytes.
                FileOutputStream out = new FileOutputStream(Globals.file);
                out.write(data);
                out.close();
                Log.e("CameraActivity", "saved " + Globals.file.getPath());
                setResult(Activity.RESULT_OK);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Зураг хадгалхад алдаа гарсан байна.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
            }
            // Finishes after both a successful and a failed write. The result code tells the
            // caller which one happened.
            finish();
        }
    };
}
