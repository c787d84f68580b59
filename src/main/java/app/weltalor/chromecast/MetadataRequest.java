package app.weltalor.chromecast;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import su.litvak.chromecast.api.v2.Request;

/**
 * Null fields are left out of the JSON, so artwork-only and metadata-only messages carry just
 * their own fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetadataRequest implements Request {
    @JsonProperty
    private final String artist;
    @JsonProperty
    private final String album;
    @JsonProperty
    private final String track;
    @JsonProperty
    private final String artwork;
    private Long requestId;

    public MetadataRequest(String artist, String album, String track, String artwork) {
        this.artist = artist;
        this.album = album;
        this.track = track;
        this.artwork = artwork;
    }

    @Override
    public Long getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }
}
