/*
 * Carries the settings for one frame-processing step: the paths of the input video, overlay and
 * output video, plus size and offset integers. All values are set in the constructor, and only
 * getters are provided.
 */
package com.fenvitra.callsnap.op;

public class ProcessFrameData {
	int mSize;
	int mOffset;
	String mInVideoFile, mInOverlayFile, mOutVideoFile;

	public ProcessFrameData(String inVideoFile, String inOverlayFile, int size, int offset, String outVideoFile) {
		this.mInVideoFile = inVideoFile;
		this.mInOverlayFile = inOverlayFile;
		this.mOutVideoFile = outVideoFile;
		this.mSize = size;
		this.mOffset = offset;
	}
	
	public String getInOverlayFile() {
		return mInOverlayFile;
	}

	public String getInVideoFile() {
		return mInVideoFile;
	}
	
	public String getOutVideoFile() {
		return mOutVideoFile;
	}
	public int getSize() {
		return mSize;
	}
	public int getOffset() {
		return mOffset;
	}
}
