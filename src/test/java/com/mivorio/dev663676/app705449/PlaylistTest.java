/*
 * Checks Playlist's play-order rules on a three-track playlist: how advance and previous behave at
 * both ends under each repeat mode, and that shuffle visits every track once, starting from the
 * current one. three builds the playlist from parallel file, title, description and type arrays
 * and sets the repeat mode directly on the field.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The play-order rules AudioService and the screens rest on: next, previous and shuffle at the ends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist three(Playlist.RepeatMode repeatMode) {
        // The storage key "Folder/list" gives the folder "Folder", which the shuffle test asserts
        // at its end.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Folder/list")
                .expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        // A fresh playlist advances onto index 0.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat off, advancing from the last track fails for either reason and leaves the
        // index at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL advance still moves on, here from 1 to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each advance must land on a track not yet played, and advance returns false once all
        // three have played.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // The shuffled order starts at 1 and holds two other tracks, so two steps back from the
        // last track return to 1.
        for (int i = 0; i < 2; i++) {
            playlist.previous();
        }
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Folder", playlist.folder);
    }
}
