// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic.
package com.mojang.serialization;

public class Dynamic<T> {
}
