/*
 * Reads the player type from the default shared preferences under "player_type", falling back to
 * STREAM. A stored name that matches no constant makes valueOf throw.
 */
package com.dordalio.heniolala;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences
{
  static final String PLAYER_TYPE = "player_type";

  private PodcastPreferences()
  {
  }

  /** The stored player type; STREAM when none is stored. */
  public static PlayerType getPlayerType(Context context)
  {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
