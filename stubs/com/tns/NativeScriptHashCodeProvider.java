/*
 * Stand-in for the NativeScript runtime's interface, which the JavaScript engine host supplies in
 * the app. Nothing here runs JavaScript.
 */
package com.tns;

public interface NativeScriptHashCodeProvider {
    int hashCode__super();

    boolean equals__super(Object other);
}
