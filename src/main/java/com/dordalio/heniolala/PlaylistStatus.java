/*
 * Names the steps and outcomes of loading, expanding and saving a playlist. Renaming a constant
 * makes valueOf fail on stored names.
 */
package com.dordalio.heniolala;

/**
 * What a playlist manager last did with its playlist. The managers persist name() under the key
 * "STATUS" of their preference file and read it back with valueOf.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
