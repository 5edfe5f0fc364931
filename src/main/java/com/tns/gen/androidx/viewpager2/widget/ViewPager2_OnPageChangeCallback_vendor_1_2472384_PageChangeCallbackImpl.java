/*
 * Relays ViewPager2 page-change notifications to a script object. The constructor binds the
 * instance through com.tns.Runtime. Each callback then boxes its arguments into an array and
 * forwards them to the script method of the same name.
 */
package com.tns.gen.androidx.viewpager2.widget;

public class ViewPager2_OnPageChangeCallback_vendor_1_2472384_PageChangeCallbackImpl extends androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback implements com.tns.NativeScriptHashCodeProvider {
	public ViewPager2_OnPageChangeCallback_vendor_1_2472384_PageChangeCallbackImpl() {
		super();
		// Binding happens only after super() returns. From here on, each override can reach its
		// script counterpart.
		com.tns.Runtime.initInstance(this);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// arg1 is boxed to Float and the two ints to Integer, in parameter order.
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onPageScrolled", void.class, args);
	}

	public void onPageSelected(int arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onPageSelected", void.class, args);
	}

	public void onPageScrollStateChanged(int arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onPageScrollStateChanged", void.class, args);
	}

           public int hashCode__super() {
               return super.hashCode();
           }
       
           public boolean equals__super(java.lang.Object obj) {
               return super.equals(obj);
           }
       }
