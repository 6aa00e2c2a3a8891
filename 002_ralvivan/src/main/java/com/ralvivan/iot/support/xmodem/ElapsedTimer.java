package com.ralvivan.iot.support.xmodem;

/**
 * Timer for keeping track of elapsed time.
 *
 */
class ElapsedTimer {

    /**
     * Timer start time.
     */
    private long startTime = 0;

    /**
     * Timer stop time.
     */
    private long stopTime = 0;

    /**
     * timeout.
     */
    private long timeout = 0;

    /**
     * Constructor.
     *
     * @param timeout
     *            timeout time
     */
    public ElapsedTimer(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Start timer.
     *
     * @return this.
     */
    public ElapsedTimer start() {
        // Restarting clears stopTime so isStopped reports false again.
        startTime = System.currentTimeMillis();
        stopTime = 0;
        return this;
    }

    /**
     * Stop timer.
     */
    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Check if time has expired.
     *
     * @return true if expired.
     */
    public boolean isExpired() {
        // Measured from the last start; before start it compares against epoch zero and is
        // expired.
        return System.currentTimeMillis() > (startTime + timeout);
    }

    /**
     * Get start time of the timer.
     *
     * @return start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get stop time of the timer.
     *
     * @return stop time
     */
    public long getStopTime() {
        return stopTime;
    }

    /**
     * Get the elapsed time.
     *
     * @return elapsed time
     */
    public long getElapsed() {
        // Only meaningful after stop; before that it returns a negative value.
        return stopTime - startTime;
    }

    /**
     * Get timeout.
     *
     * @return timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Set timeout.
     *
     * @param timeout
     *            timeout
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Check if timer is stopped.
     *
     * @return true if timer is stopped.
     */
    public boolean isStopped() {
        // Stopped means stop ran since the last start, since start resets stopTime to 0.
        return stopTime != 0;
    }

}
