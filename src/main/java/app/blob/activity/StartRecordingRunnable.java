package app.blob.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.nimbl.eesforschools.R;

/**
 * Starts a recording on the host activity. Below API 23 the manifest grant is enough,
 * so it records at once.
 */
public class StartRecordingRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;
    public final String recordingName;

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, the name is parked in pendingRecordingName and permission is
            // requested with request code 201. Recording waits for the permission result.
            if (host.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast only adds to the request; permission is still requested
                // below.
                if (host.activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(host.activity, host.activity.getString(R.string.runtime_permission_rationale_record_audio), Toast.LENGTH_LONG).show();
                }
                // Only one name is parked: a second request before the result replaces it.
                host.activity.pendingRecordingName = recordingName;
                host.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
                return;
            }
        }
        // Reached with the permission granted, or below API 23 where no runtime check exists.
        host.activity.audioPlayer.startRecording(host.activity.files, recordingName, host.activity.audioCallbacks);
    }

    public StartRecordingRunnable(BlobHtmlActivity.BridgeHandlerImpl host, String recordingName) {
        this.host = host;
        this.recordingName = recordingName;
    }
}
