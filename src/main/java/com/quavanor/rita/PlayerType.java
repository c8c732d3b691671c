/*
 * Lists the ways the player can take its audio; streaming is the only one.
 */
package com.quavanor.rita;

/**
 * How the player takes its data.
 */
public enum PlayerType {
    STREAM
}
