/*
 * Declares a class with no fields or methods.
 */
package com.galtenex.am.core.privpwd;

public class ESSOApplicationTemplate {
}
