/*
 * Subclasses WebViewInterface so that its web-view event callback runs in a script object. The
 * constructor hands its string to the superclass before binding the instance. The callback
 * forwards its three strings by position to the same-named script method.
 */
package com.tns.gen.com.shripalsoni.natiescriptwebviewinterface;

public class WebViewInterface_vendor_1_8314069_ extends com.shripalsoni.natiescriptwebviewinterface.WebViewInterface implements com.tns.NativeScriptHashCodeProvider {
	public WebViewInterface_vendor_1_8314069_(java.lang.String arg0) {
		super(arg0);
		com.tns.Runtime.initInstance(this);
	}

	public void onWebViewEvent(java.lang.String arg0, java.lang.String arg1, java.lang.String arg2) {
		// The slot order must stay arg0, arg1, arg2 to match what the script expects.
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onWebViewEvent", void.class, args);
	}

           public int hashCode__super() {
               return super.hashCode();
           }
       
           public boolean equals__super(java.lang.Object obj) {
               return super.equals(obj);
           }
       }
