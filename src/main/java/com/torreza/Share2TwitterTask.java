/*
 * Declares an empty class with no fields or methods.
 */
package com.torreza;

public class Share2TwitterTask {
}
