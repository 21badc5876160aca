/*
 * The ways a track can be played; only streaming is defined.
 */
package com.mivorio.dev663676.app705449;

/** How AudioService plays a track; sent as the PLAYER_TYPE extra by its ordinal. */
public enum PlayerType {
    STREAM
}
