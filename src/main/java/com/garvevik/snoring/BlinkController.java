package com.garvevik.snoring;

/**
 * Runs the blink step it was given each time it is run, so a caller can post it repeatedly.
 */
class BlinkController implements Runnable {
    private final Runnable blinkStep;

    BlinkController(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }

    @Override
    public void run() {
        blinkStep.run();
    }
}
