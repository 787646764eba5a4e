package com.mivorio.dev459376.app855359;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Custom GlideModule used to set global defaults in Glide applications.
 **/
public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 costs four bytes per pixel: a 1000x1000 image needs about 4 MB.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
