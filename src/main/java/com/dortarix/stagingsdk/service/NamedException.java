package com.dortarix.stagingsdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for an exception with an added identifier for the context of the exception.
 */
public class NamedException implements Parcelable {
    String name;
    Exception exception;

	/**
	 * Create new NamedException
	 * @param name Identifier for exception
	 * @param exception Actual exception
	 */
    public NamedException(String name, Exception exception) {
        this.name = name;
        this.exception = exception;
    }

	public NamedException(Parcel parcel) {
    	readFromParcel(parcel);
	}

	/**
	 * Get identifier
	 * @return identifier
	 */
    public String getName() {
        return name;
    }

	/**
	 * Get exception
	 * @return exception
	 */
    public Exception getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
        out.writeSerializable(exception);
    }

	public void readFromParcel(Parcel in) {
    	name = in.readString();
    	exception = (Exception)in.readSerializable();
	}

    public static final Creator<NamedException> CREATOR = new Parcelable.Creator<NamedException>() {
        @Override
        public NamedException createFromParcel(Parcel in) {
			return new NamedException(in);
        }

        @Override
        public NamedException[] newArray(int size) {
            return new NamedException[size];
        }
    };
}
