package com.alvotec.amf;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressWarnings("all")
public class AmfArray extends AmfValue {
    private boolean strict = false;

    /**
     * LinkedHashSet keeps insertion order for writing and drops an item equal to one already
     * present, so duplicates are written once.
     */
    private Set<AmfValue> items = new LinkedHashSet();

    @Override
    void writeChildren(AmfWriter writer) {
        super.writeChildren(writer);
        for (AmfValue item : this.items)
            item.writeChildren(writer);
    }

    public synchronized AmfValue[] getChildren() {
        AmfValue[] amfValues = new AmfValue[getCount()];
        return (AmfValue[])this.items.toArray(amfValues);
    }

    public synchronized int getCount() {
        return this.items.size();
    }

    @Override
    void writeTo(AmfWriter writer) throws IOException {
        // Marker 12, or 11 when strict, plus the item count. Ids then follow in the same order
        // writeChildren visited the items.
        writer.writeHeader(this.strict ? 11 : 12, this.items.size());
        for (AmfValue item : this.items)
            writer.writeId(writer.getId(item));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass())
            return false;
        AmfArray other = (AmfArray)obj;

        // Set equality ignores item order.
        return (items == other.items) || ((this.items != null) && (this.items.equals(other.items)));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.items != null ? this.items.hashCode() : 0);
        return hash;
    }
}
