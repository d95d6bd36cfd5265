// Stand-in for DataFixerUpper's com.mojang.serialization.Codec.
package com.mojang.serialization;

public class Codec<T> {
}
