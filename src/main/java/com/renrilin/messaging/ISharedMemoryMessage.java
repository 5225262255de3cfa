/*
 * Declares a message carried in a shared memory buffer and rebuilt from a header byte buffer.
 */
package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

public interface ISharedMemoryMessage 
{
    long serialVersionUID = 6088561577153208255L;
    SharedMemoryBuffer getSharedMemoryBuffer();
    void fromBytes(ByteBuffer hdr);
}
