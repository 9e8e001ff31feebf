package com.bumptech.glide.load;

/** Stand-in for Glide's DecodeFormat: the bitmap format Glide decodes images to. */
public enum DecodeFormat {
	PREFER_ARGB_8888
}
