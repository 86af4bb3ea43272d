/*
 * Holds the name of the native library that the activity loads when it initializes.
 */
package com.vellaro.androidframework;

class DEAndroidFrameworkGlobal {
	static public String module_name = "jellywars";
}
