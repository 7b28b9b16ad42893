package com.fenvitra.gallery.data.parts;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {
	public int getCount();
    public boolean isEmpty();
    /**
     * i is a position from 0 to getCount()-1.
     */
    public IImage getImageAt(int i);
    public IImage getImageForUri(Uri uri);
    int getImageIndex(IImage image);
    public boolean removeImageAt(int i);
    /**
     * Maps bucket ids to names, as strings.
     */
    public HashMap<String, String> getBucketIds();

    /** Returns true if we allow drag&drop on this image list. */
    public boolean canDrag();

    /** Initiates a drag starting at the image at pos. */
    void onDrag(int pos, int absoluteY);
    void close();
	/**
	 * Returns whether the image was removed.
	 */
	boolean removeImage(IImage currentImage);
}
