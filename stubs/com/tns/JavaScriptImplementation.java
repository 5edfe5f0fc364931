/*
 * Stand-in for the NativeScript runtime's annotation, which the JavaScript engine host supplies in
 * the app. It names the JavaScript file that implements the annotated class.
 */
package com.tns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaScriptImplementation {
    String javaScriptFile();
}
