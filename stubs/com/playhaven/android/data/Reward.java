package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a PlayHaven reward (an ad service that can't be had here): a tag and a quantity,
 * carried in a Bundle.
 */
public class Reward implements Parcelable {

	private final String m_tag;
	private final double m_quantity;

	public Reward(String tag, double quantity) {
		m_tag = tag;
		m_quantity = quantity;
	}

	public String getTag() {
		return m_tag;
	}

	public double getQuantity() {
		return m_quantity;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_tag);
		out.writeDouble(m_quantity);
	}

	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
		public Reward createFromParcel(Parcel in) {
			return new Reward(in.readString(), in.readDouble());
		}

		public Reward[] newArray(int size) {
			return new Reward[size];
		}
	};
}
