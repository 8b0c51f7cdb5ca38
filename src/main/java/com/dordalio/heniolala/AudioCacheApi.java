package com.dordalio.heniolala;

/**
 * What the download cache offers its clients; AudioCacheService implements it. The screens keep a
 * field of this type that is dropped together with the cache binding.
 */
public interface AudioCacheApi {
}
