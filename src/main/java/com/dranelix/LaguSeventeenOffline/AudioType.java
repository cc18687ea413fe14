package com.dranelix.LaguSeventeenOffline;

/**
 * Where a track's audio comes from, named in the track type arrays as "asset", "file" or "stream".
 */
enum AudioType {
    ASSET("asset"),
    REMOTE_FILE("file"),
    LIVE_STREAM("stream");

    final String typeName;

    AudioType(String typeName) {
        this.typeName = typeName;
    }

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * The type a track type string names; an unknown or missing name means an asset.
     */
    static AudioType fromName(String name) {
        for (AudioType type : values()) {
            // Case is ignored, so "Stream" also names a live stream. A null name matches nothing
            // and falls through to ASSET.
            if (type.typeName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ASSET;
    }
}
