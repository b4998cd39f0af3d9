package tcking.github.com.giraffeplayer2;

import android.net.Uri;

/** Part of the GiraffePlayer2 stand-in: the video to play. */
public class VideoInfo {

    final Uri uri;

    public VideoInfo(Uri uri) {
        this.uri = uri;
    }
}
