package com.taldenix.darshanravalsongs;

/**
 * How AudioService plays a track.
 */
public enum PlayerType {
    STREAM
}
