package com.vellaro.androidframework;

import android.graphics.Bitmap;

/**
 * The screen's size, bits per pixel and matching bitmap config, as getScreenInfo reads them.
 */
class ScreenInfo {
	int 			screen_width;
	int 			screen_height;
	int 			bpp;
	Bitmap.Config 	config;
}
