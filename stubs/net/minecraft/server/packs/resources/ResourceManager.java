// Stand-in for Minecraft's ResourceManager (not the real class): the resources on the class path.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
