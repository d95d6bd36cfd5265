// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps.
package com.mojang.serialization;

public class JsonOps {
}
