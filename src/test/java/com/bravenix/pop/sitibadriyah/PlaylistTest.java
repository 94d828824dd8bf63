/*
 * Checks how Playlist moves between three tracks, the last of them typed LIVE. With repeat OFF an
 * automatic advance stops at the end, ONE_TRACK stays put, and ALL_TRACKS wraps to the start.
 * Under shuffle, automatic advances follow shuffleOrder until its last entry.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravenix.pop.sitibadriyah.Playlist.AdvanceMode;
import com.bravenix.pop.sitibadriyah.Playlist.RepeatMode;

import org.junit.Test;

public class PlaylistTest {

  @Test
  public void advanceAndPreviousFollowRepeatAndShuffle() {
    final Playlist p = new Playlist.PlaylistBuilder("id", "name").addTracks(
        new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
        new String[] {"STREAM", "STREAM", "LIVE"}).build();
    assertEquals(StreamType.LIVE, p.getItem(2).streamType);
    p.setCurrentIndex(2);
    assertFalse(p.advance(AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = RepeatMode.ONE_TRACK;
    assertTrue(p.advance(AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = RepeatMode.ALL_TRACKS;
    assertTrue(p.advance(AdvanceMode.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    p.repeatMode = RepeatMode.OFF;
    // With repeat OFF, previous from index 0 still wraps back to 2.
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());
    // A MANUAL advance from index 2 wraps to 0 even with repeat OFF, unlike the AUTOMATIC one
    // above.
    assertTrue(p.advance(AdvanceMode.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    // Starting at shuffleOrder's first index lets the loop's two advances land on entries 1 and 2;
    // a third fails because repeat is OFF.
    p.setCurrentIndex(p.shuffleOrder.get(0));
    for (int i = 1; i < 3; i++) {
      assertTrue(p.advance(AdvanceMode.AUTOMATIC));
      assertEquals(p.shuffleOrder.get(i).intValue(), p.getCurrentIndex());
    }
    assertFalse(p.advance(AdvanceMode.AUTOMATIC));
  }
}
