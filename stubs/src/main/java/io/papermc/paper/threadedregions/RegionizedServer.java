/*
 * Stand-in for the Folia API (not the real server). Plugins probe for this class to tell a Folia
 * server; the stand-in lets a plugin find it only when started in Folia mode.
 */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
