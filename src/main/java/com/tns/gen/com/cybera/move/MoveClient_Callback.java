/*
 * Turns the success and failure callbacks into calls on the same-named script methods. Neither
 * callback carries data.
 */
package com.tns.gen.com.cybera.move;

public class MoveClient_Callback implements com.tns.NativeScriptHashCodeProvider, com.cybera.move.MoveClient.Callback {
	public MoveClient_Callback() {
		super();
		com.tns.Runtime.initInstance(this);
	}

	public void onSuccess() {
		// The array has length zero but is never null.
		Object[] args = new Object[0];
		com.tns.Runtime.callJSMethod(this, "onSuccess", void.class, args);
	}

	public void onFailure() {
		Object[] args = new Object[0];
		com.tns.Runtime.callJSMethod(this, "onFailure", void.class, args);
	}

           public int hashCode__super() {
               return super.hashCode();
           }
       
           /**
            * Gives the superclass equality, which compares identity.
            */
           public boolean equals__super(java.lang.Object obj) {
               return super.equals(obj);
           }
       }
