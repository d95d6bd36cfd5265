// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec.
package com.mojang.serialization;

public class MapCodec<T> {
}
