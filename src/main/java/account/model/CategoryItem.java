/*
 * A category record with value equality, hashing and a readable toString over all eleven fields.
 * Only the selected flag can change after construction. The constructor takes a bit mask that can
 * replace the notes and ftitle arguments with defaults. equals and hashCode both include selected,
 * so toggling it changes their results.
 */
package account.model;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import util.LogUtils;

public final class CategoryItem {
	public final int codePoint;
	public final String fontFamily;
	public final String ftitle;
	public final String iconName;
	public final String id;
	public final String name;
	public final List notes;
	public final int order;
	/**
	 * The only mutable field, and it takes part in equals and hashCode.
	 */
	public boolean selected;
	public final String type;

	public final int icon;

	/**
	 * Mask bit 256 discards the notes argument and uses an empty list; bit 512 forces ftitle to null. Mask
	 * 768 does both, mask 0 keeps both arguments. iconName is always null, order always 0 and
	 * selected starts false.
	 */
	public CategoryItem(String id, String name, int icon, String type, String fontFamily, int codePoint, ArrayList notes, String ftitle, int mask) {
		List notesList = notes;
		if ((mask & 256) != 0) {
			notesList = CollectionsKt.emptyList();
		}
		// Throws when notes is null and bit 256 is clear; with bit 256 set, a null notes argument
		// is never checked.
		Intrinsics.checkNotNullParameter(notesList, "notes");
		String title = (mask & 512) != 0 ? null : ftitle;
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.selected = false;
		this.type = type;
		this.iconName = null;
		this.fontFamily = fontFamily;
		this.codePoint = codePoint;
		this.notes = notesList;
		this.ftitle = title;
		this.order = 0;
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof CategoryItem)) return false;
		CategoryItem o = (CategoryItem) other;
		if (!Intrinsics.areEqual(this.id, o.id)) return false;
		if (!Intrinsics.areEqual(this.name, o.name)) return false;
		if (this.icon != o.icon) return false;
		if (this.selected != o.selected) return false;
		if (!Intrinsics.areEqual(this.type, o.type)) return false;
		if (!Intrinsics.areEqual(this.iconName, o.iconName)) return false;
		if (!Intrinsics.areEqual(this.fontFamily, o.fontFamily)) return false;
		if (this.codePoint != o.codePoint) return false;
		if (!Intrinsics.areEqual(this.notes, o.notes)) return false;
		if (!Intrinsics.areEqual(this.ftitle, o.ftitle)) return false;
		return this.order == o.order;
	}

	public final int hashCode() {
		// Accumulates with multiplier 31 over id, name, icon, selected, type, iconName,
		// fontFamily, codePoint, notes, ftitle and order, in that order. id and notes are hashed
		// directly, so a null id or notes throws here. iconName and ftitle may be null and then
		// contribute 0.
		int hash = (LogUtils.addHash(this.id.hashCode() * 31, this.name, 31) + Integer.hashCode(this.icon)) * 31;
		int h = LogUtils.addHash((Boolean.hashCode(this.selected) + hash) * 31, this.type, 31);
		String str = this.iconName;
		int h1 = LogUtils.addHash((h + (str == null ? 0 : str.hashCode())) * 31, this.fontFamily, 31);
		int h2 = (this.notes.hashCode() + ((Integer.hashCode(this.codePoint) + h1) * 31)) * 31;
		String str1 = this.ftitle;
		return Integer.hashCode(this.order) + ((h2 + (str1 != null ? str1.hashCode() : 0)) * 31);
	}

	public final String toString() {
		String str = this.id;
		String str1 = this.name;
		boolean z = this.selected;
		int i = this.codePoint;
		String str2 = this.ftitle;
		int i2 = this.order;
		StringBuilder sb = new StringBuilder();
		// Labels the selected field as isSelected.
		sb.append("CategoryItem(id=");
		sb.append(str);
		sb.append(", name=");
		sb.append(str1);
		sb.append(", icon=");
		sb.append(this.icon);
		sb.append(", isSelected=");
		sb.append(z);
		sb.append(", type=");
		sb.append(this.type);
		sb.append(", iconName=");
		sb.append(this.iconName);
		sb.append(", fontFamily=");
		sb.append(this.fontFamily);
		sb.append(", codePoint=");
		sb.append(i);
		sb.append(", notes=");
		sb.append(this.notes);
		sb.append(", ftitle=");
		sb.append(str2);
		sb.append(", order=");
		sb.append(i2);
		sb.append(")");
		return sb.toString();
	}
}
