/*
 * Implements the S3 transfer listener interface by forwarding both of its callbacks, each with its
 * single argument, to the script method of the same name through com.tns.Runtime. The instance is
 * bound in the constructor.
 */
package com.tns.gen.com.amazonaws.mobileconnectors.s3.transfermanager.internal;

public class S3ProgressListener implements com.tns.NativeScriptHashCodeProvider, com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener
{
	public S3ProgressListener()
	{
				super();
		com.tns.Runtime.initInstance(this);
	}

	public void onPersistableTransfer(com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer arg0)
	{
				Object[] args = new Object[1];
				args[0] = arg0;
				com.tns.Runtime.callJSMethod(this, "onPersistableTransfer", void.class, args);
			
	}

	public void progressChanged(com.amazonaws.event.ProgressEvent arg0)
	{
				Object[] args = new Object[1];
				args[0] = arg0;
				com.tns.Runtime.callJSMethod(this, "progressChanged", void.class, args);
			
	}

    /**
     * Returns the superclass hash code and skips any override, as NativeScriptHashCodeProvider
     * requires.
     */
    public int hashCode__super() {
        return super.hashCode();
    }

    public boolean equals__super(java.lang.Object obj) {
        return super.equals(obj);
    }
}
