/*
 * Stand-in for RongCloud's IM kit (see io.rong.imkit.RongIM): its user-info cache.
 */
package io.rong.imkit.cache;

import java.util.HashMap;

public class RongCache<K, V> extends HashMap<K, V> {
}
