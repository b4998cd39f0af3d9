/*
 * Declares an empty public class with no fields or methods.
 */
package com.drarodor.chapp.Utils;

public class myJNCryptorUtils {
}
