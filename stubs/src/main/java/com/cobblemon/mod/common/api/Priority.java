// Stand-in for Cobblemon's com.cobblemon.mod.common.api.Priority.
package com.cobblemon.mod.common.api;

public class Priority {
}
