// Stand-in for Cobblemon's com.cobblemon.mod.common.api.reactive.Observable.
package com.cobblemon.mod.common.api.reactive;

public class Observable<T> {
}
