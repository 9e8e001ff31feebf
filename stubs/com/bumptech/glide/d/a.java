package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/** Stand-in for Glide's (obfuscated) module interface: a module adjusts the builder it is handed. */
public interface a {

	void a(GlideBuilder builder);
}
