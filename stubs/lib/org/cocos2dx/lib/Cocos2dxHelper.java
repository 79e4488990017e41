// Stand-in for the game engine's helper (cocos2d-x): the queue of work for the GL thread.
package org.cocos2dx.lib;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Work for the GL thread waits in a queue; the render loop takes it in order, one event at a
 * time. That loop is the engine's native renderer, which is not here, so events stay queued.
 */
public class Cocos2dxHelper {

    private static final ConcurrentLinkedQueue<Runnable> sGLEvents = new ConcurrentLinkedQueue<Runnable>();

    public static void runOnGLThread(Runnable runnable) {
        sGLEvents.add(runnable);
    }

    /** The render loop's step: the next queued event, or null when none waits. */
    public static Runnable takeGLEvent() {
        return sGLEvents.poll();
    }
}
