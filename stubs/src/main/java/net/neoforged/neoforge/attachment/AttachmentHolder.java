// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: base of objects that carry attachments (chunks); extend it to get hasData/getData/setData.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    public final boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return attachments.containsKey(type.get());
    }

    /** The attached data; a default value is created and attached if there is none. */
    @SuppressWarnings("unchecked")
    public final <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) attachments.computeIfAbsent(t, k -> t.createDefault());
    }

    /** All attachments, for saving (see {@link AttachmentType#codec()}). */
    public final Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }
}
