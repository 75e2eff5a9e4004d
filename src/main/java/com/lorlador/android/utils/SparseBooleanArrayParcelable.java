package com.lorlador.android.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseBooleanArray that can be written to a Parcel and serialized. SparseBooleanArray itself
 * is neither, so both forms write the size followed by each key and its value.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public SparseBooleanArrayParcelable() {
		super();
	}

	public SparseBooleanArrayParcelable(Parcel from) {
		super();
		int size = from.readInt();
		for (int i = 0; i < size; i++) {
			put(from.readInt(), from.readInt() == 1);
		}
	}

	public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>() {
		@Override
		public SparseBooleanArrayParcelable createFromParcel(Parcel in) {
			return new SparseBooleanArrayParcelable(in);
		}

		@Override
		public SparseBooleanArrayParcelable[] newArray(int size) {
			return new SparseBooleanArrayParcelable[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		for (int i = 0; i < size(); i++) {
			dest.writeInt(keyAt(i));
			dest.writeInt(valueAt(i) ? 1 : 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The superclass is not Serializable, so its entries are written here. On reading, its no-arg
	 * constructor has already run and the entries are put back into the empty array.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(size());
		for (int i = 0; i < size(); i++) {
			out.writeInt(keyAt(i));
			out.writeBoolean(valueAt(i));
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			put(in.readInt(), in.readBoolean());
		}
	}
}
