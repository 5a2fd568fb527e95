package com.ea.sdk;

/**
 * Source of the raw bytes the SDK reads by index. generic.ResourceManager implements it; the only
 * caller is SDKSoundManager, which hands it a sound index 0..15.
 */
public interface ResourceLoader
{
	/**
	 * Returns the whole resource, or null when it cannot be read.
	 */
	byte[] loadResource(int id);
}
