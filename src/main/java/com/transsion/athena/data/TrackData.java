/*
 * Two JSON objects travel together: data maps each key to its value, and fields maps a key to the
 * int given in the three-argument add overloads. Every add writes through putQuietly and returns
 * this, so calls chain. AthenaAnalytics.track stores both objects as text. Parceling sends both as
 * JSON strings in a fixed order so a TrackData can cross process boundaries.
 */
package com.transsion.athena.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of one event, with an optional int kept for each field beside them.
 */
public class TrackData implements Parcelable {
    private final JSONObject data;
    private final JSONObject fields;

    public TrackData() {
        this(new JSONObject(), new JSONObject());
    }

    private TrackData(JSONObject data, JSONObject fields) {
        this.data = data;
        this.fields = fields;
    }

    public TrackData add(String key, String value) {
        return put(key, value);
    }

    public TrackData add(String key, int value) {
        return put(key, value);
    }

    public TrackData add(String key, long value) {
        return put(key, value);
    }

    public TrackData add(String key, int value, int field) {
        // Writes the value and its int under the same key in both objects, for example
        // add("count", 1, 1) gives data {"count":1} and fields {"count":1}.
        return put(key, value).putField(key, field);
    }

    public TrackData add(String key, Bundle value, int field) {
        JSONObject json = null;
        if (value != null) {
            json = new JSONObject();
            for (String name : value.keySet()) {
                // JSONObject.wrap converts each Bundle entry to a JSON value; an entry it can't
                // wrap becomes null, and putting null drops that name.
                putQuietly(json, name, JSONObject.wrap(value.get(name)));
            }
        }
        // A null Bundle puts null, which removes the key from data, but the field int is still
        // recorded.
        return put(key, json).putField(key, field);
    }

    /**
     * @return the live values of this event
     */
    public JSONObject getData() {
        // Callers that change this object change the event itself; track adds "scode" this way.
        return data;
    }

    /**
     * @return the int kept for each field that has one
     */
    public JSONObject getFields() {
        return fields;
    }

    private TrackData put(String key, Object value) {
        putQuietly(data, key, value);
        return this;
    }

    private TrackData putField(String key, int field) {
        putQuietly(fields, key, field);
        return this;
    }

    /**
     * JSONObject.put also rejects a null key with JSONException, so such an entry is dropped as
     * well.
     */
    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a non-finite number is left out
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Data is written before fields, and createFromParcel must read them in the same order.
        dest.writeString(data.toString());
        dest.writeString(fields.toString());
    }

    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel in) {
            try {
                // Unreadable JSON yields an empty TrackData rather than an exception.
                return new TrackData(new JSONObject(in.readString()), new JSONObject(in.readString()));
            } catch (JSONException e) {
                return new TrackData();
            }
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
