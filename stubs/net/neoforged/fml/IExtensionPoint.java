// Stand-in for FML's IExtensionPoint (not the real interface).
package net.neoforged.fml;

public interface IExtensionPoint {
}
