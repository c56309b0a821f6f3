/*
 * Stand-in for the Folia API (not the real server): a task of the Folia schedulers.
 */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
