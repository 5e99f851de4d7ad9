/*
 * Wraps an array of TimeObj lists as a Parcelable, but keeps both the array and the instance in
 * static fields, so every instance shares the last array passed in.
 */
package com.obdetia.timeobj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableTimeObjList implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}

	public static final Parcelable.Creator<ParcelableTimeObjList> CREATOR
			= new Parcelable.Creator<ParcelableTimeObjList>() {

				@Override
				public ParcelableTimeObjList createFromParcel(Parcel in) {
					// Nothing is read from the parcel: this returns the last instance constructed
					// in this process, or null if none has been constructed.
					return obj;
				}

				@Override
				public ParcelableTimeObjList[] newArray(int size) {
					return new ParcelableTimeObjList[size];
				}
			};

	private static ParcelableTimeObjList obj;

	private static ArrayList<TimeObj>[] mTimeObjList;
	
	public ParcelableTimeObjList(ArrayList<TimeObj>[] in){
		super();
		mTimeObjList = in;
		obj = this;
	}
	
	public ArrayList<TimeObj>[] getTimeObjList() {
		return mTimeObjList;
	}
}
