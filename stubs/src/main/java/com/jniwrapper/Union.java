// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** A native union: its members share one place as long as the largest of them. */
public class Union extends Parameter {

    private final Parameter[] members;

    public Union(Parameter[] members) {
        this.members = members.clone();
        for (Parameter member : this.members) {
            member.setContainer(this);
        }
    }

    public int getLength() {
        int length = 0;
        for (Parameter p : members) {
            length = Math.max(length, p.getLength());
        }
        return length;
    }

    protected void write(ByteBuffer buffer) {
        int start = buffer.position();
        if (members.length > 0) {
            members[0].write(buffer);
        }
        buffer.position(start + getLength());
    }

    public String toString() {
        return "Union" + Arrays.toString(members);
    }
}
