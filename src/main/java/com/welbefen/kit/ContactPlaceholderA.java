/*
 * Declares an empty public class in the kit package, without members.
 */
package com.welbefen.kit;

public class ContactPlaceholderA {

}
