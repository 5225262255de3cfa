package com.renrilin.peer.message;

import java.io.ObjectInputFilter;

public abstract class SuperPeerMessage extends PeerMessage
{
    private static final long serialVersionUID = 1824348681487742472L;

    /**
     * The classes whose objects a super peer message's bytes may hold, the message it carries included: the
     * program's own, java.lang's, java.util's and its subpackages', and the File that some of the program's objects
     * hold (and arrays of these or of primitives). Any other is refused.
     */
    static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
        "com.renrilin.**;com.ixlatra.**;java.lang.*;java.util.**;java.io.File;!*");
}
