/*
 * Names the ways the player gets audio; streaming is the only one.
 */
package com.melreren;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
  STREAM
}
