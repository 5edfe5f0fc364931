/*
 * Empty class: it declares no fields and no methods.
 */
package com.cybera.move;

public class MoveNotificaiton {
}
