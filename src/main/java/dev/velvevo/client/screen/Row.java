package dev.velvevo.client.screen;

import dev.velvevo.client.LootPreview;

import org.jetbrains.annotations.Nullable;

/** A flattened row of the loot section: pool header (if present) or loot line. */
record Row(@Nullable LootPreview.Pool header, int index, @Nullable LootPreview.Line line) {}
