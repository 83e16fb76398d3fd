/*
 * Stand-in for the cast companion library's TransientNetworkDisconnectionException, which no
 * registry serves: declared by sends that a briefly lost connection can interrupt.
 */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
