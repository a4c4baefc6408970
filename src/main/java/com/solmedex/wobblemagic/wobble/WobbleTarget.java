package com.solmedex.wobblemagic.wobble;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * represents the dimensions of a target which AKA wobble widget.

 */
public class WobbleTarget implements Parcelable {

	public static final float DEFAULT_RADIUS = 100;
	public static final int DEFAULT_SLOWINGFACTOR = 75;
	public static final int DEFAULT_SENSITIVITYFACTOR = 90;

	public static final Parcelable.Creator<WobbleTarget> CREATOR = new Creator<WobbleTarget>() {

		@Override
		public WobbleTarget createFromParcel(Parcel source) {
			return new WobbleTarget(source);
		}

		@Override
		public WobbleTarget[] newArray(int size) {
			return new WobbleTarget[size];
		}
	};

	private PointF mCenter;
	private float mWidth;
	private float mHeight;
	private int mSlowingFactor;
	private int mSensitivity;

	public WobbleTarget() {
		this(DEFAULT_RADIUS, DEFAULT_RADIUS, DEFAULT_SLOWINGFACTOR,
				DEFAULT_SENSITIVITYFACTOR);
	}

	/**
	 * Copies the size and both factors only. The new target's center starts at (100, 100), not at
	 * the source's center.
	 */
	public WobbleTarget(WobbleTarget target) {
		this(target.mWidth, target.mHeight, target.mSlowingFactor,
				target.mSensitivity);
	}
	
	/**
	 * Creates a new {@link WobbleTarget} object.
	 * 
	 * @param width
	 *            of the target widget
	 * @param height
	 *            of the target widget
	 * @param slowingFactor
	 *            till where should be slowed down
	 * @param sensitivity
	 *            threshold when wobble target is hit
	 */
	public WobbleTarget(float width, float height, int slowingFactor,
			int sensitivity) {
		this.mWidth = width;
		this.mHeight = height;
		// Both coordinates use DEFAULT_RADIUS, so every new target starts at (100, 100).
		this.mCenter = new PointF(DEFAULT_RADIUS, DEFAULT_RADIUS);
		this.mSlowingFactor = slowingFactor;
		this.mSensitivity = sensitivity;
	}

	/**
	 * Create a target by reading out {@link Parcel}. This assumes that your
	 * parcel contains already created points.
	 * 
	 * @param source
	 *            the {@link Parcel} to read from
	 */
	public WobbleTarget(Parcel source) {
		// Fields are read in the exact order writeToParcel writes them: width, height, center x,
		// center y, slowing factor, sensitivity. Changing one side alone shifts every later value.
		mWidth = source.readFloat();
		mHeight = source.readFloat();
		mCenter = new PointF(source.readFloat(), source.readFloat());
		mSlowingFactor = source.readInt();
		mSensitivity = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeFloat(mCenter.x);
		dest.writeFloat(mCenter.y);
		dest.writeInt(mSlowingFactor);
		dest.writeInt(mSensitivity);
	}

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written.
		return 0;
	}

	/**
	 * Returns the live point, so callers holding it see later moveTo calls and can move the target
	 * through it.
	 */
	public PointF getCenter() {
		return mCenter;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public int getSlowingFactor() {
		return mSlowingFactor;
	}

	public int getSensitivity() {
		return mSensitivity;
	}

	public void moveTo(float newX, float newY) {
		mCenter.x = newX;
		mCenter.y = newY;
	}

	public void moveTo(PointF newPosition) {
		// Copies the coordinates, so the passed point is not kept.
		mCenter.x = newPosition.x;
		mCenter.y = newPosition.y;
	}

	public void setWidth(float width) {
		this.mWidth = width;
	}

	public void setHeight(float height) {
		this.mHeight = height;
	}

	public void setSensitivity(int sensitivity) {
		this.mSensitivity = sensitivity;
	}

	public void setSlowingFactor(int slowingTarget) {
		this.mSlowingFactor = slowingTarget;
	}

}
