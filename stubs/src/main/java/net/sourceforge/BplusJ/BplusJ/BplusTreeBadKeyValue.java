// Stand-in for the BplusJ library class of the same name (B+ tree index files); not served by any registry.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeBadKeyValue extends BplusTreeException {

    public BplusTreeBadKeyValue(String message) {
        super(message);
    }
}
