// Stand-in for the BplusJ library class of the same name (B+ tree index files); not served by any registry.
package net.sourceforge.BplusJ.BplusJ;

public class BufferFileException extends Exception {

    public BufferFileException(String message) {
        super(message);
    }

    public BufferFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
