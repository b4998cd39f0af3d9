/*
 * Declares an empty public class with no fields and no methods of its own.
 */
package com.drarodor.chapp.Utils.jncryptor;

public class JNCryptorFactory {
}
