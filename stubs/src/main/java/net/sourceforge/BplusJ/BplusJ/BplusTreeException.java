// Stand-in for the BplusJ library class of the same name (B+ tree index files); not served by any registry.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeException extends Exception {

    public BplusTreeException(String message) {
        super(message);
    }
}
