/*
 * Drives PlaylistAdapter inside a small activity that hosts it over a two-track playlist whose
 * second track is current, then reads the laid-out rows back. The activity is also both listeners
 * the adapter takes, so a tap is recorded in selected as the row index and a context-menu choice
 * in contextItem. The test checks that rows show their text and that the current row is activated
 * and shows its now-playing view. It also checks that a tap reaches onItemSelected, and that a
 * long press shows the menu filled by populateContextMenu and hands the picked item to
 * onContextItemSelected.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen listing two tracks, the second one current, as the playlist screens list theirs. */
    public static class ListScreen extends MivorioActivityTest.Screen
            implements PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
        /**
         * Stays -1 until a row is tapped, so a tap that never arrives shows as -1 rather than as
         * row 0.
         */
        int selected = -1;
        MenuItem contextItem;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The four arrays are files, titles, descriptions and track types, one entry per
            // track: row 0 gets title "One" and description "First", and row 1 gets "Two" and
            // "Second".
            Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(
                    new String[] {"one.wav", "two.wav"}, new String[] {"One", "Two"},
                    new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
            // Index 1 makes the second row current, which the test expects to be activated with
            // its now-playing view visible.
            playlist.setCurrentIndex(1);
            RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225679));
        }

        @Override
        public void onItemSelected(int itemIndex) {
            selected = itemIndex;
        }

        @Override
        public void populateContextMenu(ContextMenu menu, int itemIndex) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The assertions check group 7 after the click to show the item came from this menu;
            // the item id is the row index, so a long press on row 0 yields id 0.
            menu.add(7, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            contextItem = item;
            return true;
        }
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndContextItems() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        // Runs posted main-thread work so the rows are bound before they are read.
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);

        assertEquals("One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_now_playing).getVisibility());

        second.performClick();
        assertEquals(1, screen.selected);

        // A long press opens the row's menu; its item reaches the screen's onContextItemSelected.
        assertTrue(first.performLongClick());
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the share entry, the only item populateContextMenu adds.
        Shadows.shadowOf(menuDialog).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(7, screen.contextItem.getGroupId());
        assertEquals(0, screen.contextItem.getItemId());
    }
}
