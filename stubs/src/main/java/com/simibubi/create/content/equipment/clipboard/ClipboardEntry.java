// Stand-in for Create's com.simibubi.create.content.equipment.clipboard.ClipboardEntry.
package com.simibubi.create.content.equipment.clipboard;

public class ClipboardEntry {
}
