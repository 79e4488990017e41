package com.telvator.bfglib;

/**
 * Told when the first nested bfgManager.pauseApp() pauses the game and when the last
 * resumeApp() resumes it.
 */
public interface bfgManagerPauseResumeDelegate {

    void bfgManagerShouldPauseGame();

    /**
     * Comes only after the last nested resumeApp(), paired with a single
     * bfgManagerShouldPauseGame().
     */
    void bfgManagerShouldResumeGame();
}
