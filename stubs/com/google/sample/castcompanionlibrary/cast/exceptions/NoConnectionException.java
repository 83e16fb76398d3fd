/*
 * Stand-in for the cast companion library's NoConnectionException, which no registry serves:
 * thrown when a message is sent while no cast device is connected.
 */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
