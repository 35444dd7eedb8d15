/*
 * Describes one named stream source and its extraction progress: the url, referer and user agent
 * can be set after construction, while state moves through ExtractionState alongside an error
 * message. It is Parcelable so it can pass between Android components, with writeToParcel and the
 * Parcel constructor sharing one field order.
 */
package com.norrotec.rplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamSource implements Parcelable {
    private final String name;
    private final String displayName;
    private String url;
    private String referer;
    private String userAgent;
    private ExtractionState state;
    private String errorMessage;

    public enum ExtractionState {
        IDLE,
        EXTRACTING,
        SUCCESS,
        FAILED
    }

    public StreamSource(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        this.state = ExtractionState.IDLE;
    }

    public StreamSource(String name) {
        this.name = name;
        this.displayName = name;
        this.state = ExtractionState.IDLE;
    }

    /**
     * Takes a ready URL and referer, so the source starts in SUCCESS rather than IDLE; displayName
     * equals name.
     */
    public StreamSource(String name, String url, String referer) {
        this.name = name;
        this.displayName = name;
        this.url = url;
        this.referer = referer;
        this.state = ExtractionState.SUCCESS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(url);
        dest.writeString(referer);
        // A null state is written as -1 and any other as its ordinal, e.g. FAILED as 3; userAgent
        // is not written, so it is null after a round trip.
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeString(errorMessage);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; changing one side without the
     * other misaligns every later field.
     */
    protected StreamSource(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        url = in.readString();
        referer = in.readString();
        int tmpState = in.readInt();
        // An ordinal maps back by position in values(), so reordering the enum constants changes
        // what a parcelled number means.
        state = tmpState == -1 ? null : ExtractionState.values()[tmpState];
        errorMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamSource> CREATOR = new Creator<StreamSource>() {
        @Override
        public StreamSource createFromParcel(Parcel in) {
            return new StreamSource(in);
        }

        @Override
        public StreamSource[] newArray(int size) {
            return new StreamSource[size];
        }
    };

    // Getters
    public String getDisplayName() {
        return displayName;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public String getName() {
        return name;
    }
    public String getReferer() {
        return referer;
    }

    public ExtractionState getState() {
        return state;
    }
    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    // Setters
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setReferer(String referer) {
        this.referer = referer;
    }
    public void setState(ExtractionState state) {
        this.state = state;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
