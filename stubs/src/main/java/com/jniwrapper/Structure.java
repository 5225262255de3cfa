// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** A native struct: its members laid out one after another in the order given to init. */
public class Structure extends Parameter {

    private Parameter[] members = new Parameter[0];

    public Structure() {
    }

    protected void init(Parameter[] members) {
        this.members = members.clone();
        for (Parameter member : this.members) {
            member.setContainer(this);
        }
    }

    int offsetOf(Parameter member) {
        int offset = 0;
        for (Parameter p : members) {
            if (p == member) {
                return offset;
            }
            offset += p.getLength();
        }
        throw new IllegalArgumentException("not a member of this structure");
    }

    public int getLength() {
        int length = 0;
        for (Parameter p : members) {
            length += p.getLength();
        }
        return length;
    }

    protected void write(ByteBuffer buffer) {
        for (Parameter p : members) {
            p.write(buffer);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(members);
    }
}
