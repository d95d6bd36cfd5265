// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType.
package net.neoforged.neoforge.attachment;

public class AttachmentType {
}
