package tvcontract;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Tables of the TV provider that the launcher rows of this app are written to.
 */
public final class TvProviderContract {

    public static final class PreviewProgramTable {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
    }

    public static final class WatchNextProgramTable {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    }
}
