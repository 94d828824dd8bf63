/*
 * Declares a package-private final class that has no members.
 */
package com.bravenix.pop.sitibadriyah;

final class CacheWatchTask {
}
