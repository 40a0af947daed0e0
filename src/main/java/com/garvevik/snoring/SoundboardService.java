package com.garvevik.snoring;

/**
 * The soundboard's player: an AudioService answering to the soundboard's actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.garvevik.snoring.soundboard.action.";
    }
}
