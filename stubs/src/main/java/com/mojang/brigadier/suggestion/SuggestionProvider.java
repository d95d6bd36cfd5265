// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionProvider.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
