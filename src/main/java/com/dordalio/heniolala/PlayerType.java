/*
 * Names the ways the screens can play remote tracks; STREAM is the only one.
 */
package com.dordalio.heniolala;

/** How the screens play remote tracks. */
public enum PlayerType
{
  STREAM
}
