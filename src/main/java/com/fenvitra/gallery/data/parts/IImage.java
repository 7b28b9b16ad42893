package com.fenvitra.gallery.data.parts;

/**
 * One image of an IImageList. IImageList only hands it around, so it declares no members.
 */
public interface IImage {
}
