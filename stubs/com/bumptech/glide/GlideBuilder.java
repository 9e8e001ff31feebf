package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's GlideBuilder: holds the decode format (field g) that a Glide module sets. */
public class GlideBuilder {

	public DecodeFormat g;
}
