package com.garvevik.snoring;

/**
 * How the player reaches a sound: STREAM plays it from its source.
 */
enum PlayerType {
    STREAM
}
