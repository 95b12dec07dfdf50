package com.valvatix.CJA;

import com.ideateca.core.framework.IDTKApplication;

/**
 * The static block runs at class load, so the native library exists before IDTKApplication code
 * needs it.
 */
public class Carrot_JabberApplication extends IDTKApplication{

	// Loads the native CocoonJS runtime library.
	static{
		System.loadLibrary("CocoonJSLib");
	}
}
