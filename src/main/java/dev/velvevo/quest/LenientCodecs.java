package dev.velvevo.quest;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Shared lenient codec helpers: a single unknown or garbled list element is
 * logged and skipped instead of failing the whole list.
 */
public final class LenientCodecs {

    private static final Logger LOGGER = LogUtils.getLogger();

    private LenientCodecs() {}

    /** Decodes a list element-by-element, skipping entries that do not parse. */
    public static <T> Codec<List<T>> list(Codec<T> element) {
        // Encoding uses the strict listOf. Decoding first reads each element as a raw Dynamic,
        // then parses the elements one by one.
        return Codec.of(
                element.listOf(),
                Codec.PASSTHROUGH.listOf().map(list -> list.stream()
                        .map(d -> parse(element, d))
                        .filter(Objects::nonNull)
                        .toList()));
    }

    private static <T> T parse(Codec<T> element, Dynamic<?> d) {
        // resultOrPartial logs the error but keeps a partial result if one exists. Only elements
        // with no result at all become null and are filtered out.
        return element.parse(d)
                .resultOrPartial(err -> LOGGER.warn("Velvevo: Eintrag \u00fcbersprungen: {}", err))
                .orElse(null);
    }
}
