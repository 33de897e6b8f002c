/*
 * Immutable value record for one ledger book: its id and name plus five flags for hidden,
 * initialized, selected, shared and mine. Equality covers all seven fields. The hash is computed
 * from the same seven fields in the same order, which suits hashed collections and list
 * comparisons. toString prints every field with shortened labels.
 */
package account.model;

import kotlin.jvm.internal.Intrinsics;

import util.LogUtils;

public final class BookInfo {
    public final String bookId;
    public final String bookName;
    public final boolean hidden;
    public final boolean initialized;
    public final boolean mine;
    public final boolean selected;
    public final boolean shared;

    /**
     * Callers pass id, name, hidden, initialized, selected, shared, mine, which is not the order
     * the fields are declared in, so the five booleans are easy to swap by mistake. A null id or
     * name is rejected with an exception before any field is set.
     */
    public BookInfo(String id, String name, boolean hidden, boolean initialized, boolean selected, boolean shared, boolean mine) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.bookId = id;
        this.bookName = name;
        this.hidden = hidden;
        this.initialized = initialized;
        this.selected = selected;
        this.shared = shared;
        this.mine = mine;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BookInfo)) {
            return false;
        }
        BookInfo bookInfo = (BookInfo) other;
        if (!Intrinsics.areEqual(this.bookId, bookInfo.bookId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bookName, bookInfo.bookName)) {
            return false;
        }
        if (this.hidden != bookInfo.hidden) {
            return false;
        }
        if (this.initialized != bookInfo.initialized) {
            return false;
        }
        if (this.selected != bookInfo.selected) {
            return false;
        }
        if (this.shared != bookInfo.shared) {
            return false;
        }
        return this.mine == bookInfo.mine;
    }

    @Override
    public final int hashCode() {
        // Starts from the id and name, then repeatedly multiplies the running value by 31 and adds
        // the next boolean's hash. The booleans are folded in as hidden, initialized, selected,
        // shared, then mine, matching the order equals compares them.
        return Boolean.hashCode(this.mine) + ((Boolean.hashCode(this.shared) + ((Boolean.hashCode(this.selected) + ((Boolean.hashCode(this.initialized) + ((Boolean.hashCode(this.hidden) + LogUtils.combineHash(this.bookId.hashCode() * 31, this.bookName, 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String str = this.bookId;
        String str2 = this.bookName;
        boolean z = this.hidden;
        boolean z2 = this.initialized;
        boolean z3 = this.selected;
        boolean z4 = this.shared;
        boolean z5 = this.mine;
        // The labels hide, init and share are shorter than the field names they print.
        StringBuilder sb = new StringBuilder("BookInfo(id=");
        sb.append(str);
        sb.append(", name=");
        sb.append(str2);
        sb.append(", hide=");
        sb.append(z);
        sb.append(", init=");
        sb.append(z2);
        sb.append(", selected=");
        sb.append(z3);
        sb.append(", share=");
        sb.append(z4);
        sb.append(", mine=");
        sb.append(z5);
        sb.append(")");
        return sb.toString();
    }
}
