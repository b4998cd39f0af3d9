package tcking.github.com.giraffeplayer2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Stand-in for GiraffePlayer2 (not served): hands the video to the system's viewer (ACTION_VIEW). */
public class GiraffePlayer {

    /**
     * Opens the system's video viewer; GiraffePlayer2 uses its own player activity.
     */
    public static void play(Context context, VideoInfo videoInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoInfo.uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
